/*
 * Gson serializer that writes a CrewTypeGroup as an object holding its timestamp and a data object
 * whose crew_groups array holds each crew type. The elements are serialized through the context,
 * so any adapter registered for CrewType on the same Gson applies.
 */
package ru.zenrenix.taxophone.crewtypes.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypeGroup;

public class CrewTypesSerializer implements JsonSerializer<CrewTypeGroup> {
    @Override
    public JsonElement serialize(CrewTypeGroup crewTypeGroup, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("timestamp", crewTypeGroup.getTimestamp());

        final JsonArray crewTypesArray = new JsonArray();
        for (CrewType crewType : crewTypeGroup.getCrewTypes()) {
            // Items stay in the group's list order, and an empty group yields an empty crew_groups
            // array rather than a missing key.
            crewTypesArray.add(context.serialize(crewType));
        }

        final JsonObject dataObject = new JsonObject();
        dataObject.add("crew_groups", crewTypesArray);

        jsonObject.add("data", dataObject);

        return jsonObject;
    }
}

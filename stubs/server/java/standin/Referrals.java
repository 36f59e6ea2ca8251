/* Part of the stand-in server (see StandInServer): invitations. A client's invitation link is the link of the
 * promotion the config gives them (https://taxophone.example/invite/<code>, the code being TX and the last four digits
 * of the phone, as Config makes it). An app opened from such a link hands it over (apply_referral_link) and the
 * server tells how it took it: REF_NOT_AUTH without a signed-in client, REF_ALREADY_USED when the client has taken an
 * invitation before, else REF_OKAY with the inviter's code and what their invitation brings to the order. */
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Referrals {
    public static final int UNKNOWN_LINK = 2;
    public static final int OWN_LINK = 3;

    private static final String LINK = "https://taxophone.example/invite/";

    /** The invitation each phone took: the inviting phone. */
    public final Map<String, String> taken = new HashMap<>();
    /** What an inviter's invitation brings to the order: "destination" and "stop" {address, lat, lon}, "crew_type_id". */
    public final Map<String, JsonObject> offers = new HashMap<>();

    private Accounts accounts;
    private Clients clients;

    void register(StandInServer server) {
        accounts = server.accounts;
        clients = server.clients;
        server.on("apply_referral_link", this::apply);
    }

    private JsonObject apply(Map<String, String> form) {
        String link = form.get("link");
        String inviter = link != null && link.startsWith(LINK) ? inviterOf(link.substring(LINK.length())) : null;
        if (inviter == null) {
            return StandInServer.error(UNKNOWN_LINK, "unknown link");
        }
        String phone = form.containsKey("auth_token") ? accounts.phoneOf(form.get("auth_token")) : null;
        JsonObject data = new JsonObject();
        if (phone == null) {
            data.addProperty("status", "REF_NOT_AUTH");
        } else if (phone.equals(inviter)) {
            return StandInServer.error(OWN_LINK, "own link");
        } else if (taken.containsKey(phone)) {
            data.addProperty("status", "REF_ALREADY_USED");
            data.addProperty("referrer_name", nameOf(taken.get(phone)));
        } else {
            taken.put(phone, inviter);
            data.addProperty("status", "REF_OKAY");
            data.addProperty("referrer_name", nameOf(inviter));
            data.addProperty("referral_code", codeOf(inviter));
            JsonObject offer = offers.get(inviter);
            if (offer != null) {
                for (String name : offer.keySet()) {
                    data.add(name, offer.get(name).deepCopy());
                }
            }
        }
        return StandInServer.ok(data);
    }

    /** The client whose code this is. */
    private String inviterOf(String code) {
        for (String phone : clients.clients.keySet()) {
            if (codeOf(phone).equals(code)) {
                return phone;
            }
        }
        return null;
    }

    private static String codeOf(String phone) {
        String digits = phone.replaceAll("\\D", "");
        return "TX" + digits.substring(Math.max(0, digits.length() - 4));
    }

    private String nameOf(String phone) {
        List<JsonObject> persons = clients.clientsOf(phone);
        return persons.get(0).get("name").getAsString();
    }
}

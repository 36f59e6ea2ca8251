/*
 * Holds an order stop deserialized with Gson: one packed address string, coordinates and stop
 * timing, and turns it into display text. The packed string comes from the server, a copy, or an
 * AddressBeforeCreating. In that last case formatTitle joins street, a ' /district/' section, the
 * number and a '*' details part. buildFullAddress and buildDisplayTitle split it back apart.
 * getBaseTitle takes the text before the first '*', findGroupName matches it against groups from
 * VtmGroupProvider, AddressGroups and the string's own slash section, and the matched group part
 * is cut out before details are added back. getStarSuffix hands the details part to
 * AddressBeforeCreating when converting the other way.
 */
package ru.zenrenix.taxophone.address;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.domain.address.utils.AddressGroups;
import ru.zenrenix.taxophone.domain.address.utils.AddressTextUtils;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.order_flow.OrderManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.City;
import ru.zenrenix.taxophone.utils.NumberUtils;

public class AddressAfterCreating extends AddressBase implements Serializable {
    /**
     * Сколько времени клиент простоял на этом адресе
     */
    @SerializedName("stop_duration")
    private int stopDuration;
    /**
     * Время окончания простоя клиента на адресе.
     */
    @SerializedName("stop_time_iso8601")
    private String stopTime;
    /**
     * Packed text that may hold a ' /district/' section, a '*' followed by details, and a trailing
     * ' * (region)' part that stripRegionSuffix and buildFullAddress remove.
     */
    @SerializedName("address")
    @Expose
    private String address;
    /**
     * A value of 0 in both lat and lon means no location for hasCoordinates and isBlank; equals
     * and equalsRounded compare by position only when all four values are non-zero.
     */
    @SerializedName("lat")
    @Expose
    private double lat;
    @SerializedName("lon")
    @Expose
    private double lon;

    /**
     * Taken from AddressBeforeCreating; buildFullAddress appends it to DEPARTURE titles only when
     * the packed text has no '*' part of its own.
     */
    private String entrance;
    /**
     * Captures the text after the first '/' up to the next '/', at least two characters long; e.g.
     * 'Lenina 5 /Center/, 3' gives 'Center'.
     */
    private static final Pattern subAreaPattern = Pattern.compile("^[^/]+/([^/]{2,}).*", Pattern.CASE_INSENSITIVE);
    /**
     * Splits at the first whitespace followed by a digit: group 1 is the lazy street part ending
     * in that whitespace, group 2 the number and the rest; e.g. 'Lenina, 12a' gives 'Lenina, ' and
     * '12a'.
     */
    public static final Pattern streetNumberPattern = Pattern.compile("^(.+?)(?<=\\s)(\\d+.*)$");

    public AddressAfterCreating() {
        address = "";
    }

    /**
     * Copies only the address and coordinates; stop timing and entrance keep their defaults.
     */
    public AddressAfterCreating(AddressAfterCreating other) {
        address = other.address;

        lat = other.lat;
        lon = other.lon;
    }

    /**
     * Prefers the rebuilt title from formatTitle and falls back to the source's originalAddress
     * when that is ''. With a null argument the address stays null and both coordinates stay 0.
     */
    public AddressAfterCreating(AddressBeforeCreating addressBeforeCreating) {

        if (!TextUtils.isEmpty(formatTitle(addressBeforeCreating))) {
            address = formatTitle(addressBeforeCreating);
        } else if (addressBeforeCreating != null) {
            address = addressBeforeCreating.getOriginalAddress();
        }

        if (addressBeforeCreating != null) {
            lon = addressBeforeCreating.getLon();
            lat = addressBeforeCreating.getLat();
            entrance = addressBeforeCreating.getEntrance();
        }
    }

    /**
     * Uses buildFullAddress and falls back only when it returns '': the formatted title with the
     * group name cut out case-insensitively and a trailing '()' dropped. E.g. 'Lenina 5 (Center)'
     * with group 'Center' becomes 'Lenina 5 ()' and then 'Lenina 5'.
     */
    public static String buildDisplayTitle(AddressAfterCreating addressAfterCreating, AddressAfterCreating.Direction addressType, String starSuffix) {
        String displayTitle = addressAfterCreating.buildFullAddress(addressType, starSuffix);

        String groupName = addressAfterCreating.findGroupName();

        if (displayTitle.isEmpty()) {

            String title = addressAfterCreating.getTitle();

            if (title != null && groupName != null && title.toLowerCase().contains(groupName.toLowerCase())) {
                // Pattern.quote makes any regex characters in the group name match literally.
                title = Pattern.compile(Pattern.quote(groupName), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                        .matcher(title).replaceAll("");
                title = title.trim();
            }

            if (title != null && title.endsWith("()")) {
                displayTitle = title.substring(0, title.length() - 2);
                displayTitle = displayTitle.trim();
            } else {
                displayTitle = title;
            }
        }

        return displayTitle;
    }

    /**
     * Case-insensitive name check that getAllGroups uses to avoid adding a group whose name is
     * already listed.
     */
    private boolean containsGroupName(List<City> groups, String addressGroupName) {
        for (City city : groups) {
            if (city.getName().equalsIgnoreCase(addressGroupName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns '' for null, empty or one-character input, otherwise drops the last character when
     * the trimmed text ends with ','. The cut uses the untrimmed length, so the input must already
     * be trimmed, as buildFullAddress passes it.
     */
    private String trimTrailingComma(String address) {

        if (TextUtils.isEmpty(address) || address.length() == 1) {
            return "";
        } else if (address.trim().endsWith(",")) {
            address = address.substring(0, address.length() - 1).trim();
        }

        return address;
    }

    /**
     * Three tests in turn, each able to return true. First, equal trimmed lengths and equal text
     * ignoring case once whitespace and '.,/-' are removed. Second, a whitespace token of the
     * address, after deleting ',()/', that equals the group name ignoring case. Third, a
     * case-insensitive substring match, so group 'Center' matches 'Lenina 5 (Center)'.
     */
    public static boolean matchesAddress(String fullAddress, String groupName) {

        if (fullAddress != null && groupName != null
                && fullAddress.trim().length() == groupName.trim().length()) {

            String adressWithoutSpaces = fullAddress.replaceAll("[\\s .,/-]", "");
            String groupNameWithoutSpaces = groupName.replaceAll("[\\s .,/-]", "");

            if (!adressWithoutSpaces.equals("")
                    && !groupNameWithoutSpaces.equals("")
                    && adressWithoutSpaces.equalsIgnoreCase(groupNameWithoutSpaces)) {
                return true;
            }
        }

        if (!TextUtils.isEmpty(fullAddress) && !TextUtils.isEmpty(groupName)) {

            if (fullAddress != null) {
                String filteredAddress = fullAddress.replaceAll("[,()/]", "");
                StringTokenizer tokens = new StringTokenizer(filteredAddress);
                while (tokens.hasMoreElements()) {
                    String token = tokens.nextToken().trim();
                    if (token.equalsIgnoreCase(groupName)) {
                        return true;
                    }
                }
            }

            if (fullAddress != null && groupName != null)
                if (fullAddress.toLowerCase().contains(groupName.toLowerCase())) {
                    return true;
                }

        }

        return false;
    }

    /**
     * Rebuilds a title as street, district section, ', ' and number, then the details suffix; e.g.
     * title 'Lenina, 12' with district 'Center' gives 'Lenina /Center/, 12'. With no number found,
     * the trimmed title is followed directly by the district section. A null source or empty title
     * gives ''.
     */
    private String formatTitle(AddressBeforeCreating addressBeforeCreating) {
        if (addressBeforeCreating == null || addressBeforeCreating.getTitle() == null || addressBeforeCreating.getTitle().isEmpty()) {
            return "";
        }

        Matcher matcher = streetNumberPattern.matcher(addressBeforeCreating.getTitle());
        StringBuilder builder = new StringBuilder();

        if (matcher.find() && matcher.group(1) != null && matcher.group(2) != null) {

            String street = matcher.group(1) != null ? matcher.group(1).replaceAll(",", "").trim() : "";
            String number = matcher.group(2) != null ? matcher.group(2).trim() : "";

            builder
                    .append(street)
                    .append(formatDistrict(addressBeforeCreating));

            if (!TextUtils.isEmpty(number)) {
                builder.append(", ");
                builder.append(number);
            }
        } else if (!TextUtils.isEmpty(addressBeforeCreating.getTitle())) {

            if (addressBeforeCreating.getTitle() != null) {
                builder.append(addressBeforeCreating.getTitle().trim());
            }

            String district = formatDistrict(addressBeforeCreating);
            builder
                    .append(district);

        } else {
            return "";
        }

        // The details go after the number, so the '*' part always ends the packed string.
        builder.append(buildEntranceSuffix(addressBeforeCreating));

        return builder.toString();
    }

    /**
     * Deletes every character outside \p{Alnum}, whitespace and '.,/-'. It then collapses
     * whitespace runs and strips whitespace before ',' and '.' and around '-', e.g. 'Lenina  5 , k
     * - 2' gives 'Lenina 5, k-2'. Any '*' in the text is deleted here too.
     */
    private String normalize(String str) {
        if (TextUtils.isEmpty(str)) return "";


        str = str.replaceAll("[^\\p{Alnum}\\s.,/-]", "");
        str = str.replaceAll("\\s{2,}", " ");
        str = str.replaceAll("\\s+,", ",");
        str = str.replaceAll("\\s+\\.", ".");
        str = str.replaceAll("\\s+-\\s+", "-");

        return str;
    }

    /**
     * Whole-string match: non-'(' text, one parenthesised part and at least one more character
     * after it. 'Lenina 5 (Center) k2' matches, 'Lenina 5 (Center)' does not.
     */
    private static boolean hasParenthesizedPart(String address) {

        return Pattern
                .compile("[^(]+\\([^()]+?\\).+", Pattern.CASE_INSENSITIVE)
                .matcher(address)
                .matches();

    }

    /**
     * Needs non-empty text before the first '/' and between the first two slashes, as in 'Lenina
     * /Center/, 12'; 'a//b' does not match.
     */
    private static boolean hasTwoSlashes(String address) {

        return Pattern
                .compile("^[^/]+/[^/]+?/.*", Pattern.CASE_INSENSITIVE)
                .matcher(address)
                .matches();

    }

    /**
     * Turns each ' *' into ', ', collapses whitespace runs and trims, so 'Lenina 5 *entr. 2' shows
     * as 'Lenina 5, entr. 2'; null gives ''.
     */
    private String cleanAddress(String address) {
        if (address != null) {
            address = address.replace(" *", ", ");
            address = address.replaceAll("\\s{2,}", " ");
            return address.trim();
        }
        return "";
    }

    /**
     * Produces ' /Center/' for district 'Center', the form that subAreaPattern and hasTwoSlashes
     * detect later; the caller must pass a non-null object.
     */
    private String formatDistrict(AddressBeforeCreating addressBeforeCreating) {

        if (!TextUtils.isEmpty(addressBeforeCreating.getDistrict())) {
            return " /" + addressBeforeCreating.getDistrict() + "/";
        }

        return "";
    }

    public String getStopTime() {
        return stopTime;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Blank needs both coordinates at zero and an empty title, while hasData needs both
     * coordinates non-zero. So a stop with one non-zero coordinate and no title is neither blank
     * nor has data.
     */
    public boolean isBlank() {
        return lat == 0d && lon == 0d && (getTitle() == null || getTitle().isEmpty());
    }

    public boolean hasData() {
        return (lat != 0d && lon != 0d) || (getTitle() != null && !getTitle().isEmpty());
    }

    /**
     * Removes a trailing ' * (…)' part made only of letters and spaces, e.g. 'Lenina 5 * (Moscow
     * region)' becomes 'Lenina 5'. The end-anchored pattern only gates the step; replaceAll then
     * removes every match of the inner pattern. The address must be non-null.
     */
    public void stripRegionSuffix() {
        String addressNoRegion;
        Pattern regionWithSeparatorPattern;
        Pattern regionPattern;

        addressNoRegion = address.trim();
        regionPattern = Pattern.compile("\\s\\*\\s\\([\\p{L}\\s]+\\)", Pattern.UNICODE_CASE);
        regionWithSeparatorPattern = Pattern.compile("^.*" + regionPattern + "$", Pattern.UNICODE_CASE);

        if (regionWithSeparatorPattern.matcher(addressNoRegion).matches()) {
            addressNoRegion = addressNoRegion.replaceAll(regionPattern.toString(), "");
        }

        address = addressNoRegion;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The address text (street and house, with any details after "*").
     */
    public String getStreet() {
        return getAddress();
    }

    public void setStreet(String street) {
        setAddress(street);
    }

    /**
     * The address was found on the map: it has coordinates.
     */
    public boolean isRecognized() {
        return hasCoordinates();
    }

    public boolean isEmpty() {
        return isBlank();
    }

    @Override
    public double getLon() {
        return lon;
    }

    @Override
    public boolean hasCoordinates() {
        // Either coordinate being non-zero is enough here.
        return lat != 0d || lon != 0d;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public void setLat(double lat) {
        this.lat = lat;
    }

    @Override
    public String getDistrict() {
        // Always null; the district lives inside the packed string as its slash section and is
        // read by findGroupFromAddress.
        return null;
    }

    @Override
    public void setLon(double lon) {
        this.lon = lon;
    }

    @Override
    public String getTitle() {
        // The title is the cleaned string, so ' *' separators read as ', '.
        return getFormattedAddress();
    }

    public int getStopDuration() {
        return stopDuration;
    }

    /**
     * The client has left this stop: the server gave the time their stop there ended.
     */
    public boolean isPassed() {
        return !TextUtils.isEmpty(stopTime);
    }

    /**
     * Matches equals except that positions are compared after NumberUtils.round to 5 decimals,
     * when all four coordinates are non-zero. Otherwise it compares address text, and a null
     * address never matches here, not even another null.
     */
    public boolean equalsRounded(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != AddressAfterCreating.class) return false;

        AddressAfterCreating other = (AddressAfterCreating) o;

        if (lat != 0 && lon != 0 && other.lat != 0 && other.lon != 0) {
            if (Double.compare(NumberUtils.round(other.lat, 5), NumberUtils.round(lat, 5)) != 0)
                return false;
            return Double.compare(NumberUtils.round(other.lon, 5), NumberUtils.round(lon, 5)) == 0;
        }

        if (address != null) {
            return address.equals(other.address);
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != AddressAfterCreating.class) return false;

        AddressAfterCreating other = (AddressAfterCreating) o;

        // With full positions on both sides only the coordinates decide, so two different texts at
        // the same point are equal.
        if (lat != 0 && lon != 0 && other.lat != 0 && other.lon != 0) {
            if (Double.compare(other.lat, lat) != 0) return false;
            return Double.compare(other.lon, lon) == 0;
        }

        return address != null ? address.equals(other.address) : other.address == null;
    }

    public String getFormattedAddress() {
        return cleanAddress(address);
    }

    /**
     * Walks the group list in order and stops at the first name that matchesAddress accepts for
     * the formatted text; '' when the text is empty or nothing matches. On a match it returns the
     * address's own trimmed, un-normalized slash section when there is one, even if a different
     * group matched.
     */
    public String findGroupName() {

        String fullAddress = getFormattedAddress();

        if (TextUtils.isEmpty(fullAddress))
            return "";

        for (City city : getAllGroups()) {

            String groupName = city.getName();

            if (matchesAddress(fullAddress, groupName)) {
                City cityFromAddress = findGroupFromAddress(false);

                // Если в title есть подрайон, вернуть его, иначе вернуть groupName
                if (cityFromAddress != null && cityFromAddress.getName() != null && !cityFromAddress.getName().isEmpty()) {
                    return cityFromAddress.getName().trim();
                } else {
                    return groupName;
                }
            }

        }

        return "";
    }

    /**
     * Starts from VtmGroupProvider's cities and adds each AddressGroups name that provider list
     * lacks, then the normalized slash section of this address if no listed group shares its name
     * case-insensitively. The additions are made on the list getCities returned.
     */
    private List<City> getAllGroups() {

        List<City> cities = VtmGroupProvider.getInstance().getCities(true);

        ArrayList<String> addressGroups = AddressGroups.getGroupNames();

        if (addressGroups == null || addressGroups.isEmpty()) {
            City groupFromAddress = findGroupFromAddress(true);

            if (groupFromAddress != null && !containsGroupName(cities, groupFromAddress.getName())) {
                cities.add(groupFromAddress);
            }
        } else {
            List<City> addressCities = new ArrayList<>();
            for (String groupName : addressGroups) {
                if (!containsGroupName(cities, groupName)) {
                    City city = new City();
                    city.setName(groupName);
                    addressCities.add(city);
                }
            }

            cities.addAll(addressCities);

            City groupFromAddress = findGroupFromAddress(true);

            if (groupFromAddress != null && !containsGroupName(cities, groupFromAddress.getName())) {
                cities.add(groupFromAddress);
            }
        }

        return cities;
    }

    /**
     * Wraps the subAreaPattern capture in a new City. getAllGroups asks for the
     * AddressTextUtils-normalized form, and findGroupName asks for the plain trimmed text it
     * returns. Null for an empty address or one without such a section.
     */
    private City findGroupFromAddress(boolean normalize) {
        if (address == null || address.isEmpty()) {
            return null;
        }

        Matcher matcherForNextSection = subAreaPattern.matcher(address);

        if (matcherForNextSection.matches() && matcherForNextSection.group(1) != null) {
            String nextSection = matcherForNextSection.group(1);
            if (nextSection != null && !nextSection.isEmpty()) {

                City city = new City();

                if (normalize) {
                    nextSection = AddressTextUtils.normalize(nextSection).trim();
                } else {
                    nextSection = nextSection.trim();
                }

                city.setName(nextSection);
                return city;
            }
        }

        return null;
    }

    /**
     * Builds the short display form: drops the trailing region part, takes the base title before
     * '*' and, when a group name is found, cuts the group part out before adding details back
     * after starSuffix. For DEPARTURE the details are the packed '*' part or, failing that, the
     * entrance field; ARRIVAL gets none. An empty base title gives the empty-address string
     * resource. starSuffix must be non-null.
     */
    public String buildFullAddress(Direction addressType, String starSuffix) {
        String tmpAddress = "";

        if (this.address != null) {
            tmpAddress = this.address.replaceAll("(\\s?\\*\\s\\([^)]+\\))$", "");
        }

        String entrance = null;
        // Everything from the first '*' on, star included, becomes the details; e.g. 'Lenina 5
        // *entr. 2' gives '*entr. 2', and the star is removed below.
        if (!TextUtils.isEmpty(tmpAddress) && addressType == Direction.DEPARTURE) {
            if (tmpAddress.contains("*")) {
                int starIndex = tmpAddress.indexOf("*");
                if (starIndex != -1) {
                    entrance = tmpAddress.substring(starIndex).trim();
                }
            }
        }

        // The base title is taken from the packed address, not from tmpAddress.
        String street = getBaseTitle();

        if (TextUtils.isEmpty(street)) {
            return TaxophoneApplication.instance().getString(R.string.orders_activity_empty_address);
        }

        String groupName = findGroupName();
        if (!TextUtils.isEmpty(groupName)) {
            String finalAddress = "";

            if (hasParenthesizedPart(street)) {
                if (street != null) {
                    // E.g. 'Lenina 5 (Center) k2' becomes 'Lenina 5  k2'; normalize later
                    // collapses the double space.
                    finalAddress = street.replaceAll("\\([^()]+\\)", "");
                    finalAddress = finalAddress.trim();
                }
            } else if (hasTwoSlashes(street)) {
                if (street != null) {
                    // E.g. 'Lenina /Center/, 12' becomes 'Lenina  12', which normalize later turns
                    // into 'Lenina 12'.
                    finalAddress = street.replaceAll("/[^/]+/,?", "");
                    finalAddress = finalAddress.trim();
                }
            } else if (street.contains(groupName)) {
                // Not at the start: keep the text before the group, e.g. 'Lenina 5, Center' gives
                // 'Lenina 5,' and trimTrailingComma later removes the comma. At the start: keep
                // what lies between the first and last commas, or the text after a single comma.
                // With no comma, or a group name differing only in case, finalAddress stays ''.
                int indexOfGroupName = street.indexOf(groupName);
                if (indexOfGroupName != 0) {
                    finalAddress = street.substring(0, indexOfGroupName).trim();
                } else if (street.lastIndexOf(",") != street.indexOf(",")) {
                    String tmp = street.substring(street.indexOf(",") + 1, street.lastIndexOf(","));
                    finalAddress = tmp.trim();
                } else if (street.indexOf(",") != -1) {
                    finalAddress = street.substring(street.indexOf(",") + 1).trim();
                }
            }

            if (!TextUtils.isEmpty(entrance)) {
                if (entrance != null && entrance.contains("*")) {
                    entrance = entrance.replaceAll("\\*", "");
                }

                // Adds starSuffix unless the text already ends with its trimmed form, in which
                // case only its whitespace is added. With starSuffix ' ' the trimmed form is '',
                // so just a space is added.
                if (!finalAddress.endsWith(starSuffix.trim())) {
                    finalAddress += starSuffix;
                } else {
                    finalAddress += starSuffix.replace(starSuffix.trim(), "");
                }

                finalAddress += entrance;

            } else if (!TextUtils.isEmpty(this.entrance) && addressType == Direction.DEPARTURE) {

                // Removes this.entrance from the end only when it stands apart, so it is not
                // doubled: 'Lenina 5 2' with entrance '2' becomes 'Lenina 5', while 'Lenina 52' is
                // kept.
                int entranceStart = finalAddress.length() - this.entrance.length();
                if (finalAddress.endsWith(this.entrance) && (entranceStart == 0 || !Character.isLetterOrDigit(finalAddress.charAt(entranceStart - 1)))) {
                    finalAddress = finalAddress.substring(0, entranceStart).trim();
                }

                if (!finalAddress.endsWith(starSuffix.trim())) {
                    finalAddress += starSuffix;
                } else {
                    finalAddress += starSuffix.replace(starSuffix.trim(), "");
                }

                finalAddress += this.entrance;
            }

            // Only this group-name path is passed through trimTrailingComma and normalize; the
            // path below returns the base title unnormalized.
            finalAddress = normalize(trimTrailingComma(finalAddress.trim()));
            return finalAddress;
        }

        // No group name: the details go straight after the base title using the same starSuffix
        // rule.
        if (!TextUtils.isEmpty(entrance)) {
            if (entrance != null && entrance.contains("*")) {
                entrance = entrance.replaceAll("\\*", "");
            }

            if (!street.endsWith(starSuffix.trim())) {
                street += starSuffix + entrance;
            } else if (entrance != null) {
                String tmpEntrance = entrance.replace("*", "");
                street += starSuffix.replace(starSuffix.trim(), "");
                street += tmpEntrance;
            }
        }

        return street;
    }

    /**
     * Inverse of cleanAddress: each ', ' becomes ' *', so details joined with ', ' stay behind
     * star separators in the packed string.
     */
    private String toStarSeparated(String address) {
        return address.replace(", ", " *");
    }

    /**
     * The substring keeps the star so the '\*$' replace can drop it. 'Lenina 5*x' gives 'Lenina
     * 5', but 'Lenina 5 *x' gives 'Lenina 5,' because cleanAddress first turns ' *' into ', '.
     * Without a star the whole cleaned string is returned.
     */
    private String getBaseTitle() {
        if (address != null) {
            int starIndex = address.indexOf("*");
            if (starIndex == -1) {
                return getFormattedAddress();
            } else {
                return cleanAddress(address.substring(0, starIndex + 1)).replaceAll("\\*$", "").trim();
            }
        } else {
            return getFormattedAddress();
        }

    }

    /**
     * Builds the '*' details part from the source's entrance, apartment and comment, choosing
     * fields by OrderManager settings. Map route with favourites uses all three, favourites alone
     * entrance and comment, map route alone apartment and comment. Pieces are formatted with
     * string resources, joined by spaces, then passed through toStarSeparated. '' when neither
     * setting is on or no field is set.
     */
    private String buildEntranceSuffix(AddressBeforeCreating addressBeforeCreating) {
        boolean isMapRouteEnabled = OrderManager.getInstance().isMapRouteEnabled();
        boolean isFavouriteAllowed = OrderManager.getInstance().isFavouriteAllowed();

        StringBuilder builder = new StringBuilder();

        Resources resources = TaxophoneApplication.instance().getResources();

        if (addressBeforeCreating != null && (isMapRouteEnabled || isFavouriteAllowed)) {

            String apartment = "";
            if (addressBeforeCreating.getApartment() != null) {
                apartment = addressBeforeCreating.getApartment();
            }

            String entrance = "";
            if (addressBeforeCreating.getEntrance() != null) {
                entrance = addressBeforeCreating.getEntrance();
            }

            String comment = "";
            if (addressBeforeCreating.getComment() != null) {
                comment = addressBeforeCreating.getComment();
            }

            // Formatting the entrance resource with '' yields its fixed text; an entrance already
            // containing it is taken as formatted and returned alone, without apartment or
            // comment.
            if (entrance.contains(String.format(resources.getString(R.string.entrance_internal_format), ""))) {
                return toStarSeparated(entrance);
            }

            if (!(TextUtils.isEmpty(apartment) && TextUtils.isEmpty(entrance) && TextUtils.isEmpty(comment))) {
                builder.append("*");

                if (isMapRouteEnabled && isFavouriteAllowed) {
                    String entranceFormat = resources.getString(R.string.entrance_internal_format);

                    if (!TextUtils.isEmpty(entrance)) {

                        if (!entrance.contains(String.format(entranceFormat, ""))) {
                            builder.append(String.format(entranceFormat, entrance));
                            if (!TextUtils.isEmpty(apartment) || !TextUtils.isEmpty(comment)) {
                                builder.append(" ");
                            }
                        }

                    }

                    if (!TextUtils.isEmpty(apartment)) {
                        builder.append(String.format(resources.getString(R.string.apartment_internal_format), apartment));
                        if (!TextUtils.isEmpty(comment)) {
                            builder.append(" ");
                        }
                    }

                    if (!TextUtils.isEmpty(comment)) {
                        builder.append(comment);
                    }
                } else if (isFavouriteAllowed) {
                    if (!TextUtils.isEmpty(entrance)) {
                        builder.append(String.format(resources.getString(R.string.entrance_internal_format), entrance));
                        if (!TextUtils.isEmpty(comment)) {
                            builder.append(" ");
                        }
                    }

                    if (!TextUtils.isEmpty(comment)) {
                        builder.append(comment);
                    }
                } else {
                    if (!TextUtils.isEmpty(apartment)) {
                        builder.append(String.format(resources.getString(R.string.apartment_internal_format), apartment));
                        if (!TextUtils.isEmpty(comment)) {
                            builder.append(" ");
                        }
                    }

                    if (!TextUtils.isEmpty(comment)) {
                        builder.append(comment);
                    }
                }

                // Length 1 means only the star was added, e.g. map route alone with only an
                // entrance set, and then '' is returned.
                if (builder.length() > 1) {
                    return toStarSeparated(builder.toString());
                }
            }
        }
        return "";
    }

    @Override
    public String toString() {
        return "AddressAfterCreating{" +
                "tmAddress='" + address + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                '}';
    }

    /**
     * Text after the first ' *', skipping both characters, else after the first '*'; e.g. 'Lenina
     * 5 *entr. 2' gives 'entr. 2', and no star gives ''.
     */
    String getStarSuffix() {
        if (this.address != null) {
            if (this.address.contains(" *")) {
                return this.address.substring(this.address.indexOf(" *") + 2);
            } else if (this.address.contains("*")) {
                return this.address.substring(this.address.indexOf("*") + 1);
            }
        }

        return "";
    }

    /**
     * Only DEPARTURE titles get details appended by buildFullAddress.
     */
    public enum Direction {DEPARTURE, ARRIVAL}
}

/*
 * Converts order and server times between compact yyyyMMddHHmmss strings, ISO strings with a
 * ±HH:MM offset, Date and Calendar values, and display texts built from string resources. The
 * parsers log a malformed non-null string and fall back to the current time, or to a zero offset
 * for parseUtcOffset. Order texts chain parseDate, a ServerClock conversion to the order's offset
 * or DefaultValues.DEFAULT, and then formatShortDateTime. The formatters work in the device's
 * default time zone, so a Date is printed as local clock time.
 */
package ru.zenrenix.taxophone.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.locale.LocaleManager;
import ru.zenrenix.taxophone.logging.AppLogger;
import ru.zenrenix.taxophone.domain.time.ServerClock;
import ru.zenrenix.taxophone.core.time.model.DefaultValues;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderModel;

public class OrderDateUtils {

    /**
     * Parses the compact 14-digit form in the default time zone. A string that does not parse is
     * logged and replaced by the current time. SimpleDateFormat is lenient by default, so
     * out-of-range fields roll over instead of failing.
     */
    public static Date parseDateOrNow(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        try {
            Date parsedDate = dateFormat.parse(date);
            if (parsedDate != null) {
                return parsedDate;
            }
        } catch (ParseException e) {
            AppLogger.getInstance().logCaughtError(e);
        }

        return new Date();
    }

    /**
     * Formats the date as dd.MM.yy and the time as HH:mm. In table mode the
     * prior_order_time_prefix resource is the format pattern, with the date as its first argument
     * and the time as its second. Otherwise the two are joined by one space.
     */
    private static String formatShortDateTime(Date date, boolean forOrderTable) {
        SimpleDateFormat datePart = new SimpleDateFormat("dd.MM.yy");
        SimpleDateFormat timePart = new SimpleDateFormat("HH:mm");

        return String.format(
                forOrderTable ? TaxophoneApplication.instance().getString(R.string.prior_order_time_prefix) : "%1$s %2$s",
                datePart.format(date),
                timePart.format(date)
        );
    }

    /**
     * Reads the first run of digits as a minute count and returns the current time plus that many
     * minutes. The pattern allows at most one non-digit before the digits, and it needs a
     * non-digit and at least one more character after them. So "15 min" gives now + 15 minutes,
     * while "15", "15m" and "ab15 min" give plain now.
     */
    public static Date parseDateAfterMinutes(String input) {
        Pattern pattern = Pattern.compile("^\\D?(\\d+)\\D.+");
        Matcher matcher = pattern.matcher(input);

        if (!matcher.matches() || matcher.groupCount() == 0) {
            return new Date();
        }

        String minutesStr = matcher.group(1);
        if (minutesStr == null || minutesStr.isEmpty()) {
            return new Date();
        }

        // A digit run too large for an int makes parseInt throw, which is logged and yields the
        // current time. Negative counts cannot occur because the group holds digits only.
        try {
            int minutes = Integer.parseInt(minutesStr);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, minutes);
            return calendar.getTime();
        } catch (Exception e) {
            AppLogger.getInstance().logCaughtError(e);
            return new Date();
        }
    }

    /**
     * Uses the same compact format as parseDateOrNow but returns the parser's result directly. A
     * ParseException is logged and gives the current time.
     */
    public static Date parseDate(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            return format.parse(dateString);
        } catch (ParseException e) {
            AppLogger.getInstance().logCaughtError(e);
            return new Date();
        }
    }

    // The time zone part of the string is not applied to the result.
    public static Calendar parseIsoCalendar(String isoDate) {
        // Starts from the current time, so an empty or unmatched string returns the current
        // moment. After a match, the milliseconds still hold the current time's value.
        Calendar calendar = Calendar.getInstance();

        if (TextUtils.isEmpty(isoDate)) {
            return calendar;
        }

        Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})([+-])(\\d{2}):(\\d{2})$");
        Matcher matcher = pattern.matcher(isoDate);

        if (matcher.matches() && matcher.groupCount() == 9) {
            try {
                int year = Integer.parseInt(matcher.group(1));
                // Calendar months are zero-based, so a text month of 01 becomes 0.
                int month = Integer.parseInt(matcher.group(2)) - 1;
                int day = Integer.parseInt(matcher.group(3));
                int hour = Integer.parseInt(matcher.group(4));
                int minute = Integer.parseInt(matcher.group(5));
                int second = Integer.parseInt(matcher.group(6));

                // Strings that differ only in their tail, such as +05:00 and -03:00, give the same
                // Calendar.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);

            } catch (NumberFormatException | NullPointerException e) {
                AppLogger.getInstance().logCaughtError(e);
            }
        }

        return calendar;
    }

    // Server time moved back by 90 seconds.
    public static Date getAdjustedServerTime() {
        Date serverDate = ServerClock.getInstance().toServerTime(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(serverDate);
        calendar.add(Calendar.SECOND, -90);
        return calendar.getTime();
    }

    /**
     * Keeps the parsed day but zeroes the time of day, milliseconds included. An empty or
     * unmatched string therefore gives midnight at the start of today in the device zone.
     */
    public static Calendar parseIsoStartOfDay(String isoDate) {
        Calendar calendar = parseIsoCalendar(isoDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Builds yyyy-MM-ddTHH:mm:ss from the date's fields in the device's default zone and appends
     * the offset from values, not the offset of that zone. An offset of 180 gives +03:00. An
     * offset of -330 gives -05:30, because -330 / 60 is -5 and -330 % 60 is -30 before Math.abs.
     */
    public static String formatIsoDateTime(Date date, DefaultValues values) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Pads each field to two digits, so 7 becomes 07.
        DecimalFormat df = new DecimalFormat("00");

        int year = calendar.get(Calendar.YEAR);
        String month = df.format(calendar.get(Calendar.MONTH) + 1);
        String day = df.format(calendar.get(Calendar.DAY_OF_MONTH));
        String hour = df.format(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = df.format(calendar.get(Calendar.MINUTE));
        String second = df.format(calendar.get(Calendar.SECOND));
        // Only a positive offset gets "+", so an offset of 0 prints as -00:00, which
        // parseUtcOffset still reads back as 0.
        String tzSign = values.getOffsetMinutes() > 0 ? "+" : "-";
        String tzHour = df.format(Math.abs(values.getOffsetMinutes() / 60));
        String tzMinute = df.format(Math.abs(values.getOffsetMinutes() % 60));

        return String.format(Locale.ENGLISH, "%1$s-%2$s-%3$sT%4$s:%5$s:%6$s%7$s%8$s:%9$s", year, month, day, hour, minute, second, tzSign, tzHour, tzMinute);
    }

    /**
     * A null or empty time text gives an empty string. Otherwise the text becomes the format
     * argument of the tech-work message resource.
     */
    public static String formatTechWorkMessage(String workTime) {
        if (TextUtils.isEmpty(workTime)) {
            return "";
        }

        return String.format(
                TaxophoneApplication.instance().getResources().getString(R.string.special_transport_create_order_tech_work_time_msg),
                workTime
        );
    }

    /**
     * A null date stands for now, and dates are formatted in the app's chosen locale. In the past
     * case the duration pattern is chosen and gets the duration as a third argument after the
     * dd.MM.yyyy date and HH:mm time. Otherwise only the date and time are passed.
     */
    public static String formatTechWorkTime(Date date, int duration, boolean isInPast) {
        if (date == null) {
            date = new Date();
        }

        String pattern = TaxophoneApplication.instance()
                .getResources()
                .getString(R.string.special_transport_create_order_tech_work_time);

        if (isInPast) {
            pattern = TaxophoneApplication.instance()
                    .getResources()
                    .getString(R.string.special_transport_create_order_tech_work_time_duration);
        }

        Locale locale = LocaleManager.getInstance().getLocale();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);

        String formattedDate = dateFormat.format(date);
        String formattedTime = timeFormat.format(date);

        if (isInPast) {
            return String.format(pattern, formattedDate, formattedTime, duration);
        } else {
            return String.format(pattern, formattedDate, formattedTime);
        }
    }

    /**
     * Formats as dd.MM.yyyy/HH:mm in the app's chosen locale. A null date prints the current time.
     */
    public static String formatDateSlashTime(Date date) {
        Locale locale = LocaleManager.getInstance().getLocale();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy/HH:mm", locale);
        return date != null ? format.format(date) : format.format(new Date());
    }

    /**
     * Returns null only for a null order. The order's compact date is parsed, falling back to now.
     * ServerClock then converts it to the order's own offset, or to DefaultValues.DEFAULT when the
     * order has none.
     */
    private static Date getOrderDateTime(Order order) {
        if (order == null) {
            return null;
        }

        Date orderDate = parseDate(order.getDate());
        if (order.getTimeZoneOffset() != null) {
            return ServerClock.getInstance().convertToTimeZone(orderDate, order.getTimeZoneOffset());
        } else {
            return ServerClock.getInstance().convertToTimeZone(orderDate, DefaultValues.DEFAULT);
        }
    }

    /**
     * Follows the same steps as getOrderDateTime, applied to an OrderModel.
     */
    private static Date getPriorOrderDateTime(OrderModel orderModel) {
        if (orderModel == null) {
            return null;
        }

        Date priorDate = parseDate(orderModel.getDate());
        if (orderModel.getTimeZoneOffset() != null) {
            return ServerClock.getInstance().convertToTimeZone(priorDate, orderModel.getTimeZoneOffset());
        } else {
            return ServerClock.getInstance().convertToTimeZone(priorDate, DefaultValues.DEFAULT);
        }
    }

    /**
     * Returns null when the order is null. Otherwise it returns the short date and time, and in
     * table mode it appends the taxi_time_zone_msg text in parentheses after a space.
     */
    public static String getOrderTimeText(Order order, boolean forOrderTable) {
        Date orderDateTime = getOrderDateTime(order);
        if (orderDateTime != null) {
            String timeText = formatShortDateTime(orderDateTime, forOrderTable);
            String timeZoneSuffix = forOrderTable ? " (" + TaxophoneApplication.instance().getString(R.string.taxi_time_zone_msg) + ")" : "";
            return timeText + timeZoneSuffix;
        }
        return null;
    }

    /**
     * Builds the same text as getOrderTimeText, read from an OrderModel.
     */
    public static String getPriorOrderTimeText(OrderModel order, boolean forOrderTable) {
        Date priorDateTime = getPriorOrderDateTime(order);
        if (priorDateTime != null) {
            String timeText = formatShortDateTime(priorDateTime, forOrderTable);
            String timeZoneSuffix = forOrderTable ? " (" + TaxophoneApplication.instance().getString(R.string.taxi_time_zone_msg) + ")" : "";
            return timeText + timeZoneSuffix;
        }
        return null;
    }

    /**
     * Turns the ±HH:MM tail of an ISO string into signed total minutes, matching the suffix that
     * formatIsoDateTime writes: +05:30 gives 330 and -03:00 gives -180. A string that fails the
     * full pattern leaves the sign null and both parts 0, so the result holds 0 minutes.
     */
    public static DefaultValues parseUtcOffset(String isoDate) {
        Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})([+-])(\\d{2}):(\\d{2})$");
        Matcher matcher = pattern.matcher(isoDate);

        String sign = null;
        int hours = 0;
        int minutes = 0;

        if (matcher.matches() && matcher.groupCount() == 9) {
            sign = matcher.group(7);
            hours = Integer.parseInt(matcher.group(8));
            minutes = Integer.parseInt(matcher.group(9));
        }

        int totalMinutes = (hours * 60) + minutes;
        if (TextUtils.equals(sign, "-")) {
            totalMinutes *= -1;
        }

        return new DefaultValues(totalMinutes);
    }

    /**
     * Gives the same text as formatHourMinute, including the empty string for null.
     */
    public static String formatTime(Calendar calendar) {
        return formatHourMinute(calendar);
    }

    /**
     * The date and time, as formatDateSlashTime gives them.
     */
    public static String formatDate(Date date) {
        return formatDateSlashTime(date);
    }

    /**
     * Gives the same output as formatDate.
     */
    public static String formatDateTime(Date date) {
        return formatDateSlashTime(date);
    }

    /**
     * Gives the same result as parseIsoCalendar, empty input included.
     */
    public static Calendar parseIsoDate(String isoDate) {
        return parseIsoCalendar(isoDate);
    }

    /**
     * A null calendar gives an empty string. Otherwise it prints HH:mm of the calendar's instant
     * in the device's default zone, not in the calendar's own zone.
     */
    public static String formatHourMinute(Calendar calendar) {
        if (calendar != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
            return dateFormat.format(calendar.getTime());
        } else {
            return "";
        }
    }

    /**
     * Writes the yyyyMMddHHmmss form that parseDate and parseDateOrNow read, in the device's
     * default zone.
     */
    public static String formatCompactDateTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return format.format(date);
    }

    /**
     * Both bounds are exclusive, so a check equal to begin or end counts as outside. A null end
     * leaves the range open above, and a null check or begin gives false.
     */
    public static boolean isInRange(Date check, Date begin, Date end) {
        if (check == null || begin == null) {
            return false;
        }
        if (end == null) {
            return check.after(begin);
        }
        return check.after(begin) && check.before(end);
    }
}

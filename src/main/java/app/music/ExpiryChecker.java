/*
 * isAllowed answers from a fixed cutoff date and two preference values. Past the cutoff it returns
 * true. Otherwise, a set getEndOfSupportAnnounce flag gives false and no stored date gives true.
 * If neither applies, it returns true only when the stored date is at least seven days before
 * today or later than today. isExpired compares the current time with the cutoff, which is parsed
 * in the default time zone.
 */
package app.music;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExpiryChecker {
    /**
     * These statics are overwritten on each isAllowed call and are read only within it.
     */
    private static String lastCheckedDate;
    private static String todayString;
    private static PlayerPreferences settings;

    public static boolean isAllowed(PlayerPreferences prefs) {
        settings = prefs;
        lastCheckedDate = settings.getDateShowedEndOfSupportAnnounce("noDate");
        if (isExpired()) {
            return true;
        }
        if (settings.getEndOfSupportAnnounce(false)) {
            return false;
        }
        // The noDate default passed above marks that no date has been stored.
        if (lastCheckedDate.equals("noDate")) {
            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
        // Formatting and then reparsing today truncates it to midnight, so both values count whole
        // days. A parse failure leaves both at 0, which gives a difference of 0 and a result of
        // false.
        todayString =  sdf.format(new Date(System.currentTimeMillis()));
        Date dateToday = null;
        Date dateLast = null;
        long todayMilis = 0L;
        long lastMilis = 0L;
        try {
            dateToday = sdf.parse(todayString);
            dateLast = sdf.parse(lastCheckedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (!(dateLast == null || dateToday == null)) {
            lastMilis = dateLast.getTime();
            todayMilis = dateToday.getTime();
        }
        long milisDiff = todayMilis - lastMilis;
        // Example: a stored date ten days before today gives 864000000 ms, which is 10 days, so
        // the result is true.
        long daysDiff = milisDiff / 86400000;
        long weeksDiff = milisDiff / 86400000;
        // Allowed again once at least seven days have passed since the last date
        boolean b = 0 > daysDiff || weeksDiff >= 7;
        return b;
    }

    public static boolean isExpired() {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        long unsupportedDate = 0;
        try {
            // If parsing fails, the cutoff stays 0, so the current time is past it and the result
            // is true.
            unsupportedDate = dateFormat.parse("20250901").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            if (System.currentTimeMillis() >= unsupportedDate) {
                return true;
            }
            return false;
        }
        boolean b;
        if (System.currentTimeMillis() >= unsupportedDate) {
            b = true;
        } else {
            b = false;
        }
        return b;
    }
}

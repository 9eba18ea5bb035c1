package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BirthdayUtil {

    /**
     * Age in whole years today. A birthday in the future gives a negative age, e.g. tomorrow
     * gives -1; a birthday of today gives 0.
     */
    public static int ageOf(Date birthday) {
        return DateUtils.getAge(birthday);
    }

    public static String format(Date birthday) {
        // A new formatter is made on each call, because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday);
    }
}

package util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具.
 */
public class DateUtils {

    /**
     * Full years from birthday to today; negative for a date in the future.
     */
    public static int getAge(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // The year difference is one too high until this year's month and day are reached.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * The birthday of someone who turns age today.
     */
    public static Date getDateOfAge(int age) {
        Calendar calendar = Calendar.getInstance();
        // Keeps today's month, day and time; from 29 February in a leap year, the result falls on
        // 28 February when the target year is not a leap year.
        calendar.add(Calendar.YEAR, -age);
        return calendar.getTime();
    }
}

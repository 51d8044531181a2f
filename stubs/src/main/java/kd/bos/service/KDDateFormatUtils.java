// Stand-in for the host platform's date formats of the user's and the system's time zone; users
// here work in the system's zone.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class KDDateFormatUtils {

    private KDDateFormatUtils() {
    }

    public static DateFormat getUserZoneDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static DateFormat getSystemTimeZoneDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}

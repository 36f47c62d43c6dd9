/*
 * Keeps the display format of operator users in log texts: one for all users, and one for each
 * user type.
 */
package kd.bos.log.service.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserFormatCache {
    private static final String ALL_USERS = "";
    private static final Map<String, String> FORMATS = new ConcurrentHashMap<>();

    public static void modifyUserFormat(String format) {
        FORMATS.put(ALL_USERS, format);
    }

    public static void modifyUserFormat(String format, String userType) {
        FORMATS.put(userType, format);
    }

    public static String getUserFormat() {
        return FORMATS.get(ALL_USERS);
    }

    public static String getUserFormat(String userType) {
        return FORMATS.get(userType);
    }
}

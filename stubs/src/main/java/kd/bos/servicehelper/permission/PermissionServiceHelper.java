// Stand-in for the host platform: the permission service; this stand-in keeps no permissions.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static String getAdminType(long userId) {
        return null;
    }
}

// Stand-in for the host platform: a database route; all routes lead to the one H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute log = new DBRoute();
}

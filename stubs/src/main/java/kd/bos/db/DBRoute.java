// Stand-in for the host platform's database route; every route reaches the one in-memory database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute workflow = new DBRoute("workflow");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}

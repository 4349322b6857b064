// Stand-in for the platform's DBRoute: names a database route (all routes reach host.Sql's database).
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}

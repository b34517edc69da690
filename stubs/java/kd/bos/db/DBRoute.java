// Stand-in for the platform's database route of an application.
package kd.bos.db;

public class DBRoute {
    private final String route;

    public DBRoute(String route) {
        this.route = route;
    }
}

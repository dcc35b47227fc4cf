/*
 * Stands in for the host platform's database route: only a name here, since every route of the
 * stand-in DB goes to the one H2 database of -Ddb.url.
 */
package kd.bos.db;

public final class DBRoute {

    public static final DBRoute base = of("base");
    public static final DBRoute basedata = of("basedata");
    public static final DBRoute meta = of("meta");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}

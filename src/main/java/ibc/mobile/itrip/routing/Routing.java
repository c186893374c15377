/*
 * Shared constants: a NAV_TO_POINT string key, routing-type codes where -1 means no routing, and
 * ascending or descending direction codes.
 */
package ibc.mobile.itrip.routing;

public class Routing {
    public final static String NAV_TO_POINT = "NavToPoint";

    public final static int TYPE_NO_ROUTING = -1;
    public final static int TYPE_ROUTE = 0;
    public final static int TYPE_POINT = 1;

    public final static int DIRECTION_ASC = 0;
    public final static int DIRECTION_DESC = 1;
}

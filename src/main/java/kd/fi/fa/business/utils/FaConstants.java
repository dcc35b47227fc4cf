/*
 * Constants shared by the fixed-asset module.
 */
package kd.fi.fa.business.utils;

import kd.bos.db.DBRoute;

public class FaConstants {

    /**
     * fa业务库路由
     */
    public static final DBRoute faDBRoute = DBRoute.of("fa");

    /**
     * fendperiodid of the latest version of a fin card
     */
    public static final long END_PERIOD_LATEST = 99999999999L;
}

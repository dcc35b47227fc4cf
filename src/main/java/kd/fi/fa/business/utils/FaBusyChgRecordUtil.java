/*
 * Business change records: an asset book without a start period for its change records starts them
 * at its current period.
 */
package kd.fi.fa.business.utils;

import kd.bos.db.DB;

public class FaBusyChgRecordUtil {

    public static void upgradeStartBusyRecordPeriodByDB() {
        DB.execute(FaConstants.faDBRoute, "update t_fa_assetbook set fstartbusyrecordperiodid = fcurrentperiodid"
                + " where fstartbusyrecordperiodid = ?", new Object[]{0L});
    }
}

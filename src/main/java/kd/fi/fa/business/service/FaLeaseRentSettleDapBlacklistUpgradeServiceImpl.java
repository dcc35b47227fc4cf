/*
 * Keeps the rent settlement bill off the voucher platform: execute(false) puts the bill type on the
 * platform's blacklist (t_dap_blacklist, route fi) unless it is there already; execute(true) takes
 * it off again.
 */
package kd.fi.fa.business.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FaLeaseRentSettleDapBlacklistUpgradeServiceImpl {

    private static final DBRoute FI = DBRoute.of("fi");

    private static final String ENTITY_NUMBER = "fa_lease_rent_settle";

    public void execute(boolean enable) {
        if (enable) {
            DB.execute(FI, "delete from t_dap_blacklist where fentitynumber = ?", new Object[]{ENTITY_NUMBER});
            return;
        }
        boolean exists = DB.query(FI, "select fid from t_dap_blacklist where fentitynumber = ?",
                new Object[]{ENTITY_NUMBER}, rs -> rs.next());
        if (!exists) {
            DB.execute(FI, "insert into t_dap_blacklist (fid, fentitynumber) values (?, ?)",
                    new Object[]{DB.genLongId("t_dap_blacklist"), ENTITY_NUMBER});
        }
    }
}

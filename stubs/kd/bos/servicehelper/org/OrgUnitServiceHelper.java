/*
 * Stands in for the host platform's organization service: reads the root organization, the
 * t_org_org row whose fparentid is 0, from the stand-in database.
 */
package kd.bos.servicehelper.org;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        return DB.query(DBRoute.base, "select fid from t_org_org where fparentid = ?", new Object[]{0L}, rs -> {
            if (!rs.next()) {
                throw new IllegalStateException("no root organization in t_org_org");
            }
            return rs.getLong(1);
        });
    }
}

/*
 * Stands in for the host platform's permission upgrade service: works on the role permission
 * table t_perm_roleperm of the stand-in database instead of the platform's permission service.
 */
package kd.bos.ext.permission.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionUpgradeServiceImpl {

    private static final String INSERT = "insert into t_perm_roleperm (froleid, fbizappid, fentitytypeid, fpermitemid)"
            + " select distinct r.froleid, ?, ?, ? from t_perm_roleperm r"
            + " where r.fpermitemid = ? and r.fentitytypeid = ? and r.fbizappid = ?"
            + " and not exists (select 1 from t_perm_roleperm n where n.froleid = r.froleid"
            + " and n.fpermitemid = ? and n.fentitytypeid = ? and n.fbizappid = ?)";

    /**
     * Every role that holds the existing item on the existing entity and app gets each new item on
     * the new entity and app that it does not hold yet.
     */
    public void addPermItemsByExistPermItem(String existPermItemId, String existEntityTypeId, String existAppId,
                                            String newEntityTypeId, String newAppId, List<String> newPermItemIds) {
        List<Object[]> params = new ArrayList<>(newPermItemIds.size());
        for (String newPermItemId : newPermItemIds) {
            params.add(new Object[]{newAppId, newEntityTypeId, newPermItemId, existPermItemId, existEntityTypeId,
                    existAppId, newPermItemId, newEntityTypeId, newAppId});
        }
        DB.executeBatch(DBRoute.of("sys"), INSERT, params);
    }
}

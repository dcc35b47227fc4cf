/*
 * Fills the finance entry of the real card (t_fa_card_real_finentry): each latest fin card whose
 * real card and depreciation use have no entry yet gets one, with a generated entry id.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;

public class FaInitAssetFinEntryDataUpService {

    public void executeUpgradeService() {
        String querySql = "select f.frealcardid, f.fdepreuseid, f.fid from t_fa_card_fin f"
                + " inner join t_fa_card_real r on f.frealcardid = r.fid where f.fendperiodid = ?"
                + " and not exists (select 1 from t_fa_card_real_finentry e where e.fid = f.frealcardid and e.fdepreuseid = f.fdepreuseid)";
        // 0 frealcardid, 1 fdepreuseid, 2 ffincardid; one row per real card and depreciation use
        List<Object[]> rows = DB.query(FaConstants.faDBRoute, querySql, new Object[]{FaConstants.END_PERIOD_LATEST}, rs -> {
            List<Object[]> list = new ArrayList<>(64);
            Set<String> keys = new HashSet<>(64);
            while (rs.next()) {
                if (keys.add(rs.getLong(1) + "_" + rs.getLong(2))) {
                    list.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getLong(3)});
                }
            }
            return list;
        });
        if (rows.isEmpty()) {
            return;
        }
        long[] entryIds = DB.genLongIds("t_fa_card_real_finentry", rows.size());
        List<Object[]> params = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            params.add(new Object[]{row[0], entryIds[i], row[1], row[2]});
        }
        DB.executeBatch(FaConstants.faDBRoute,
                "insert into t_fa_card_real_finentry (fid, fentryid, fdepreuseid, ffincardid) values (?, ?, ?, ?)", params);
    }
}

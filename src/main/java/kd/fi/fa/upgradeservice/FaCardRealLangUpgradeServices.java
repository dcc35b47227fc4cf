/*
 * Before the upgrade SQL runs, creates multilingual name rows for physical asset cards that have
 * none yet. It reads the cards absent from T_FA_CARD_REAL_L and keeps those with non-blank names.
 * It then allocates two string keys per card and batch-inserts a zh_CN row and a converted zh_TW
 * row for each. The whole step runs in a new transaction that rolls back on failure.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.STConverter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FaCardRealLangUpgradeServices implements IUpgradeService {

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DBRoute fa = DBRoute.of("fa");
                // NOT IN compares by FID only, so a card with a language row for any locale is
                // skipped entirely.
                String querySql = "SELECT FASSETNAME,FID FROM T_FA_CARD_REAL WHERE FID NOT IN (SELECT FID FROM T_FA_CARD_REAL_L)";
                // The map is keyed by card id, so each card appears once. Blank or null names
                // never enter it and therefore get no rows.
                Map<Long, String> queryResult = DB.query(fa, querySql, (rs) -> {
                    Map<Long, String> resultMap = new HashMap<>(8);
                    while (rs.next()) {
                        // 跳过名称为空的卡片
                        String name = rs.getString("fassetname");
                        if (StringUtils.isNotBlank(name)) {
                            resultMap.put(rs.getLong("fid"), name);
                        }
                    }
                    return resultMap;
                });
                // Each card needs two rows, so three cards give size 6: six keys are generated and
                // pkIndex runs from 0 to 5 across the loop.
                int size = queryResult.size() * 2;
                if (size > 0) {
                    int pkIndex = 0;
                    // All keys are fetched in one call. Their number must match the two add calls
                    // per entry, or pks would be overrun.
                    String[] pks = DB.genStringIds("T_FA_CARD_REAL_L", size);
                    List<Object[]> params = new ArrayList<>(size);
                    for (Map.Entry<Long, String> idToName : queryResult.entrySet()) {
                        // 每张卡片写入简体名称和转换后的繁体名称
                        String name = idToName.getValue();
                        params.add(new Object[]{pks[pkIndex++], "zh_CN", idToName.getKey(), name});
                        params.add(new Object[]{pks[pkIndex++], "zh_TW", idToName.getKey(), STConverter.sc2tc(name)});
                    }
                    String sql = "INSERT INTO T_FA_CARD_REAL_L(FPKID,FLOCALEID,FID,FASSETNAME) VALUES (?,?,?,?)";
                    // The logged count is the length of the returned array, not a sum of affected
                    // rows.
                    int[] executeBatch = DB.executeBatch(fa, sql, params);
                    upgradeResult.setLog("fa lang update success count" + executeBatch.length);
                    upgradeResult.setSuccess(true);
                } else {
                    upgradeResult.setLog("fa lang do not need update");
                    upgradeResult.setSuccess(true);
                }
                handle.commit();
            } catch (Exception e) {
                upgradeResult.setSuccess(false);
                upgradeResult.setErrorInfo(e.getMessage());
                upgradeResult.setLog("fa lang update faild :" + e.getMessage());
                handle.markRollback();
            }
        }
        return upgradeResult;
    }
}

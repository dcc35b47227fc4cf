/*
 * Adds a cost center change item entry to each asset change type that already holds the
 * department-usage change item of the real card topic. It first resolves that item's id, then
 * finds the change types that contain it, then reads each type's highest entry sequence. It then
 * inserts one new entry per type, with the next sequence and a newly generated entry id, all in a
 * new transaction. If the department item or any matching type is missing, it returns early and
 * writes nothing. An exception marks the transaction for rollback and is reported in the result.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FaChangeType4CostCenterUpgradeService implements IUpgradeService {

    // 成本中心变动项id
    private static final Long COST_CENTER_CHANGE_ITEM_ID = 1576166596370823168L;
    private static final DBRoute FA = DBRoute.of("fa");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try (TXHandle handle = TX.requiresNew()) {
            try {
                Long deptChangeItemId = DB.query(FA, "select fid from t_fa_change_item where fnumber = 'headusedept' and ftopic = 'fa_card_real'",
                        resultSet -> {
                            // -1 means that no change item matched, and it is checked right after
                            // the query.
                            long id = -1L;
                            if (resultSet.next()) {
                                id = resultSet.getLong("fid");
                            }
                            return id;
                        });
                // Returning here leaves the new transaction uncommitted, so nothing is written.
                if (deptChangeItemId.longValue() == -1L) {
                    return result;
                }
                // 查询变动类型
                SqlBuilder queryChangeTypeSql = new SqlBuilder();
                queryChangeTypeSql.append("select a.fid from t_fa_changetype a inner join t_fa_changetype_entry b on a.fid = b.fid");
                // The id is a long, so concatenating it into the SQL text gives a plain numeric
                // literal. Types already holding the cost center item are left out.
                queryChangeTypeSql.append(" where b.fchangeitemid = " + deptChangeItemId);
                queryChangeTypeSql.append(" and not exists (select 1 from t_fa_changetype_entry c where c.fid = a.fid and c.fchangeitemid = ?)", COST_CENTER_CHANGE_ITEM_ID);
                // The join returns one row per matching entry, so a type id can repeat if that
                // type has more than one such entry.
                List<Object> changeTypeList = DB.query(FA, queryChangeTypeSql, resultSet -> {
                    List<Object> changeTypes = new ArrayList<>(4);
                    while (resultSet.next()) {
                        changeTypes.add(resultSet.getObject("fid"));
                    }
                    return changeTypes;
                });
                if (changeTypeList.isEmpty()) {
                    return result;
                }
                // 查询变动类型的最大分录号
                SqlBuilder queryChangeTypeEntrySql = new SqlBuilder();
                // appendIn expands the list into an IN clause. Grouping by fid yields one row per
                // change type with its highest fseq, so any repeated ids collapse here.
                queryChangeTypeEntrySql.appendIn("select fid, max(fseq) as fseq from t_fa_changetype_entry where fid ", changeTypeList);
                queryChangeTypeEntrySql.append(" group by fid");
                Map<Long, Integer> id2Seq = DB.query(FA, queryChangeTypeEntrySql, resultSet -> {
                    Map<Long, Integer> id2SeqMap = new HashMap<>(changeTypeList.size());
                    while (resultSet.next()) {
                        id2SeqMap.put(resultSet.getLong("fid"), resultSet.getInt("fseq"));
                    }
                    return id2SeqMap;
                });
                // 生成分录id
                long[] entryIds = DB.genLongIds("t_fa_changetype_entry", changeTypeList.size());
                // 插入成本中心变动项
                List<Object[]> params = new ArrayList<>(changeTypeList.size());
                int i = 0;
                for (Map.Entry<Long, Integer> entry : id2Seq.entrySet()) {
                    // The new entry takes the next sequence. For example, a type whose highest
                    // fseq is 3 gets an entry with fseq 4 that points at the cost center item.
                    params.add(new Object[]{entry.getKey(), entryIds[i], entry.getValue() + 1, COST_CENTER_CHANGE_ITEM_ID});
                    i++;
                }
                String insertSql = "insert into t_fa_changetype_entry (fid, fentryid, fseq, fchangeitemid) values (?, ?, ?, ?)";
                DB.executeBatch(FA, insertSql, params);
                handle.commit();
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                result.setLog(e.getMessage());
                handle.markRollback();
            }
        }
        return result;
    }
}

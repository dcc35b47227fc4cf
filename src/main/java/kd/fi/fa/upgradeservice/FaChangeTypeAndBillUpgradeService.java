/*
 * Upgrades fixed-asset change types and change bills so that each change recorded on the
 * physical-card fields for asset category, capitalization date, use status and cost center also
 * exists on the matching financial-card fields. afterExecuteSqlWithResult runs every step inside
 * one new transaction. It reads or records a base time, extends the change types, collects the
 * bills of those types and fills their main-book columns. It then adds field entries once per bill
 * for single-book orgs or once per non-tax financial card for multi-book orgs, writes side-book
 * entries, completes the bill change items and adds value-change report rows for financial
 * asset-category changes. The steps share no instance state and hand data on only through the FA
 * database, so each step reads rows written by earlier ones and the call order matters. Every step
 * checks what already exists before it inserts or updates, so a rerun adds only what is still
 * missing.
 */
package kd.fi.fa.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 变更类型及变更单升级服务
 *
 * <p>需求说明：</p>
 * <ul>
 *   <li>调整资产类别(财务) = 调整资产类别</li>
 *   <li>资本化日期(财务) = 调整资本化日期</li>
 *   <li>计提折旧(财务) = 调整计提折旧</li>
 *   <li>成本中心(财务) = 调整成本中心</li>
 * </ul>
 *
 * <h3>场景设计</h3>
 * <ul>
 *   <li>场景一：当前调整资产类别 → 需同步记录到"资产类别(财务)"字段</li>
 *   <li>场景二：当前调整资本化日期 → 需同步记录到"资本化日期(财务)"字段</li>
 *   <li>场景三：当前调整计提折旧 → 需同步记录到"计提折旧(财务)"字段</li>
 *   <li>场景四：当前调整成本中心 → 需同步记录到"成本中心(财务)"字段</li>
 * </ul>
 *
 * <h3>影响表</h3>
 * <ul>
 *   <li>t_fa_changetype_entry（变更类型分录）</li>
 *   <li>t_fa_changebillmainentry（主账簿分录）</li>
 *   <li>t_fa_changefieldentry（字段分录）</li>
 *   <li>t_fa_changebillotherentry（副账簿分录）</li>
 *   <li>t_fa_changebill_chgitem（变更单变更项）</li>
 *   <li>t_fa_rpt_mediate（价值变动中间表）</li>
 * </ul>
 */
public class FaChangeTypeAndBillUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(FaChangeTypeAndBillUpgradeService.class);

    /**
     * FA 表数据源
     */
    private static final DBRoute FA = DBRoute.of("fa");

    // --- 变更项ID常量 ---
    static final long FIN_ASSETCAT_ITEM_ID = 2463858242087075840L;         // fa_card_fin.assetcat → 2463858242087075840
    /**
     * These change-item IDs are the values that upgradeAllChangeTypes appends to change types and
     * upgradeBillChangeItems appends to bills. Each one is paired with its field in the maps built
     * inside those methods, so a new field pairing needs an entry in both maps.
     */
    static final long CAPIT_DATE_ITEM_ID = 2453685788945585152L;           // fa_card_fin.capitdate → 2453685788945585152
    static final long IS_DEPRE_ITEM_ID = 2453684702083977216L;             // fa_card_fin.isdepre → 2453684702083977216
    static final long FIN_COST_CENTER_ITEM_ID = 2493840085460789248L;      // fa_card_fin.fincostcenter → 2493840085460789248

    /**
     * 期间ID上限（用于查询最新财务卡片）
     */
    private static final long END_PERIOD_LATEST = 99999999999L;

    /**
     * 批量插入大小
     */
    private static final int BATCH_SIZE = 2000;

    /**
     * 新增的财务字段列表（需要从实物字段升级而来）
     */
    private static final String[] TARGET_FIN_FIELDS = {
        "fa_card_fin.assetcat",             // 资产类别(财务)
        "fa_card_fin.capitdate",            // 资本化日期(财务)
        "fa_card_fin.isdepre",              // 计提折旧(财务)
        "fa_card_fin.fincostcenter"         // 成本中心(财务)
    };

    /**
     * 对应的实物字段列表
     */
    private static final String[] SOURCE_REAL_FIELDS = {
        "fa_card_real.assetcat",            // 资产类别(实物)
        "fa_card_real.realaccountdate",     // 资本化日期(实物)
        "fa_card_real.usestatus",           // 使用状态(实物) - 影响计提折旧
        "fa_card_real.costcentrer"          // 成本中心(实物)
    };

    /**
     * Entry point called by the upgrade framework; the version, iteration, db key and SQL file
     * name are never read. The result reports success only after every step has finished and
     * commit was called. Any exception is caught, its message is put into the error info, it is
     * logged and the transaction is marked for rollback.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration,
                                                    String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // All steps share the new transaction opened here; try-with-resources closes the handle
        // after either commit or markRollback.
        try (TXHandle tx = TX.requiresNew()) {
            // The base time is null on the very first run, which switches off every creation-time
            // filter below. On later runs only change types and bills created no later than the
            // recorded time are considered.
            try {
                // 步骤0: 使用标识表记录/获取升级标识时间
                Date upgradeBaseTime = getOrCreateUpgradeLog();

                // 步骤A: 变更类型升级（fa_changetype + fa_changetype_entry）
                Set<Long> upgradedTypeIds = upgradeAllChangeTypes(upgradeBaseTime);

                // 根据变更类型查询所有变更单ID → 组织映射（用于判断是否多账簿）
                // 只查询创建时间不晚于基准时间的单据
                Map<Long, Long> billOrgMap = queryBillOrgMapByTypeIds(upgradedTypeIds, upgradeBaseTime);

                // An empty map means that no change type qualified or that no bill of a qualifying
                // type exists. Committing here still keeps the upgrade-log row and any change-type
                // entries written above.
                if (billOrgMap.isEmpty()) {
                    // 无变更单数据，标记升级成功
                    log.info("资产变更单没有数据，直接标记升级成功。");
                    result.setSuccess(true);
                    tx.commit();
                    return result;
                }

                // 查询哪些组织是多账簿（非税务折旧）
                Set<Long> orgIds = new HashSet<>(billOrgMap.values());
                // Orgs are classified once for all bills, so each bill lands in exactly one of the
                // two sets below. A bill whose org is null, or whose org has no matching non-main
                // book, goes to the single-book set.
                Set<Long> multiBookOrgIds = queryMultiBookOrgIds(orgIds);

                // 区分单账簿单据和多账簿单据
                Set<Long> singleBookBillIds = new HashSet<>();
                Set<Long> multiBookBillIds = new HashSet<>();
                for (Map.Entry<Long, Long> entry : billOrgMap.entrySet()) {
                    Long billId = entry.getKey();
                    Long orgId = entry.getValue();
                    if (orgId != null && multiBookOrgIds.contains(orgId)) {
                        multiBookBillIds.add(billId);
                    } else {
                        singleBookBillIds.add(billId);
                    }
                }

                // 步骤B: 主账簿升级（全部场景：assetcat/capitdate/isdepre/costcenter，包含多账簿主账簿）
                upgradeMainEntries(billOrgMap.keySet());

                // 步骤C: 单账簿分录升级
                if (!singleBookBillIds.isEmpty()) {
                    // Single-book bills get one financial field entry per physical one, reusing
                    // that entry's depreciation use and financial card unchanged.
                    upgradeFieldEntries(result, singleBookBillIds);
                }

                // 步骤D: 多账簿升级
                if (!multiBookBillIds.isEmpty()) {
                    // Multi-book bills get one financial field entry per current non-tax financial
                    // card of the asset, so every book of the asset carries its own change row.
                    upgradeMultiBookFieldEntries(multiBookBillIds);
                    // This must follow upgradeMainEntries because it copies the financial columns
                    // that step filled on the main-book entries into the side-book entries.
                    upgradeMultiBookOtherEntries(multiBookBillIds);
                }

                // 步骤E: 变更单的变更项补全（变更单头 → 变更项 Tab）
                upgradeBillChangeItems();

                // 步骤F: 资产类别(财务)的变更价值变动记录补全
                upgradeFinAssetCatRptMediate();

                // Steps E and F run last because they read the financial field entries inserted by
                // steps C and D. Unlike the earlier steps they scan all bills in the table, not
                // only those in billOrgMap, and apply no base-time filter.
                result.setSuccess(true);
                tx.commit();
            } catch (Exception e) {
                // On failure the result carries only the exception message; the stack trace goes
                // to the log.
                result.setSuccess(false);
                result.setErrorInfo(e.getMessage());
                log.error("升级异常", e);
                tx.markRollback();
            }
        }
        return result;
    }

    // ==================== 变更类型升级 ====================

    /**
     * 升级所有变更类型的分录（单次查询 + 批量插入，消除 N+1）
     *
     * <p>历史同步方案（不回写实物表）：</p>
     * <ul>
     *   <li>当变更类型包含"调整资产类别"时，自动补加"资产类别(财务)"</li>
     *   <li>当变更类型包含"调整资本化日期"时，自动补加"资本化日期(财务)"</li>
     *   <li>当变更类型包含"调整计提折旧"时，自动补加"计提折旧(财务)"</li>
     *   <li>当变更类型包含"调整成本中心"时，自动补加"成本中心(财务)"</li>
     * </ul>
     *
     * @param upgradeBaseTime 基准时间，创建时间 > upgradeBaseTime 的视为自定义数据跳过
     */
    Set<Long> upgradeAllChangeTypes(Date upgradeBaseTime) {
        // 查询所有变更项，构建 fchangeitemid → ftopic+fnumber 映射
        String itemSql = "SELECT fid, ftopic, fnumber FROM t_fa_change_item";
        // Builds a "topic.number" key for every change item, so that change-type entries, which
        // store only item IDs, can be matched against the physical field names in rules below.
        // Example: an item with topic fa_card_real and number assetcat yields the key
        // fa_card_real.assetcat.
        Map<Long, String> itemIdToKey = DB.query(FA, itemSql, rs -> {
            Map<Long, String> m = new HashMap<>(64);
            while (rs.next()) {
                long itemId = rs.getLong(1);
                String topic = rs.getString(2);
                String number = rs.getString(3);
                m.put(itemId, topic + "." + number);
            }
            return m;
        });
        // With no change items nothing can match, so no type qualifies and the caller finds no
        // bills to upgrade.
        if (itemIdToKey == null || itemIdToKey.isEmpty()) {
            return Collections.emptySet();
        }

        SqlBuilder entrySb = new SqlBuilder();
        entrySb.append("SELECT e.fid, e.fchangeitemid, e.fseq FROM t_fa_changetype_entry e");
        // The join and the creation-time filter are added only when a base time exists; on the
        // first run every change-type entry is read.
        if (upgradeBaseTime != null) {
            entrySb.append(" INNER JOIN t_fa_changetype t ON e.fid = t.fid WHERE t.fcreatetime <= ?", upgradeBaseTime);
        }
        // Each entry comes back as {type ID, item ID, fseq}.
        List<Object[]> allEntries = DB.query(FA, entrySb, rs -> {
            List<Object[]> l = new ArrayList<>(64);
            while (rs.next()) {
                l.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getInt(3)});
            }
            return l;
        });
        // Without any change-type entries no type can qualify.
        if (allEntries == null || allEntries.isEmpty()) {
            return Collections.emptySet();
        }

        // Per-type aggregates: the item keys the type holds (for matching against rules), its raw
        // item IDs (to see whether a financial item is already present) and its highest fseq (so
        // that appended entries follow the existing ones).
        Map<Long, Set<String>> typeToKeys = new HashMap<>();
        Map<Long, Set<Long>> typeToItemIds = new HashMap<>();
        Map<Long, Integer> typeToMaxSeq = new HashMap<>();

        for (Object[] entry : allEntries) {
            long typeId = (Long) entry[0];
            long itemId = (Long) entry[1];
            int seq = (Integer) entry[2];
            // Both sets are created even when the item ID has no key, so every type is visited by
            // the loop below.
            typeToKeys.computeIfAbsent(typeId, k -> new HashSet<>());
            typeToItemIds.computeIfAbsent(typeId, k -> new HashSet<>());
            String key = itemIdToKey.get(itemId);
            if (key != null) {
                typeToKeys.get(typeId).add(key);
            }
            typeToItemIds.get(typeId).add(itemId);
            // Keeps the largest fseq per type; entries with fseq 1, 3 and 2 leave 3.
            typeToMaxSeq.merge(typeId, seq, Math::max);
        }

        // Maps each physical field key to the financial item that must accompany it. The
        // use-status key maps to the depreciation item because a use-status change can change the
        // depreciation flag.
        Map<String, Long> rules = new HashMap<>();
        rules.put("fa_card_real.assetcat", FIN_ASSETCAT_ITEM_ID);
        rules.put("fa_card_real.realaccountdate", CAPIT_DATE_ITEM_ID);
        rules.put("fa_card_real.usestatus", IS_DEPRE_ITEM_ID);
        rules.put("fa_card_real.costcentrer", FIN_COST_CENTER_ITEM_ID);

        Set<Long> qualifiedTypeIds = new HashSet<>();
        List<Object[]> toInsert = new ArrayList<>();
        // A type qualifies as soon as it holds any of the four physical items, even when the
        // financial item is already there. Qualified types are returned so their bills are
        // processed later, while only the missing financial items are queued for insertion.
        for (Map.Entry<Long, Set<String>> e : typeToKeys.entrySet()) {
            long typeId = e.getKey();
            Set<Long> existingItemIds = typeToItemIds.get(typeId);
            boolean qualified = false;
            for (String sourceKey : e.getValue()) {
                if (!rules.containsKey(sourceKey)) continue;
                qualified = true;
                if (!existingItemIds.contains(rules.get(sourceKey))) {
                    toInsert.add(new Object[]{typeId, rules.get(sourceKey)});
                }
            }
            if (qualified) {
                qualifiedTypeIds.add(typeId);
            }
        }

        // The qualified set is returned even when nothing is inserted, so bills of types upgraded
        // by an earlier run are still processed in the later steps.
        if (toInsert.isEmpty()) {
            log.info("变更类型升级：无需升级");
            return qualifiedTypeIds;
        }

        String insertSql = "INSERT INTO t_fa_changetype_entry (fentryid, fid, fchangeitemid, fseq) VALUES (?, ?, ?, ?)";
        // One ID per new entry is generated up front; pks[i] belongs to toInsert[i].
        long[] pks = DB.genLongIds("t_fa_changetype_entry", toInsert.size());
        List<Object[]> params = new ArrayList<>(toInsert.size());
        Map<Long, Integer> seqCounter = new HashMap<>();
        for (int i = 0; i < toInsert.size(); i++) {
            long changeTypeId = (Long) toInsert.get(i)[0];
            long targetItemId = (Long) toInsert.get(i)[1];
            // New entries are numbered after the type's highest fseq, and seqCounter counts how
            // many entries have been added to the same type so far. Example: a highest fseq of 5
            // and two missing items give fseq 6 and 7.
            int baseSeq = typeToMaxSeq.getOrDefault(changeTypeId, 1);
            int offset = seqCounter.merge(changeTypeId, 1, Integer::sum);
            params.add(new Object[]{pks[i], changeTypeId, targetItemId, baseSeq + offset});
        }
        DB.executeBatch(FA, insertSql, params);

        log.info("变更类型升级完成，共 " + toInsert.size() + " 条");
        return qualifiedTypeIds;
    }

    /**
     * 根据变更类型ID查询变更单ID → 组织映射（只查询创建时间 <= 基准时间的数据）
     */
    Map<Long, Long> queryBillOrgMapByTypeIds(Set<Long> typeIds, Date upgradeBaseTime) {
        // No qualifying type means no bill to upgrade; the empty map makes the caller commit
        // early.
        if (typeIds == null || typeIds.isEmpty()) {
            return Collections.emptyMap();
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT fid, forgid FROM t_fa_changebill WHERE ");
        // Bills are matched only through the change type stored in fnewchangetype.
        sb.appendIn("fnewchangetype", typeIds.toArray(new Long[0]));
        if (upgradeBaseTime != null) {
            sb.append(" AND fcreatetime <= ?", upgradeBaseTime);
        }
        Map<Long, Long> map = DB.query(FA, sb, rs -> {
            Map<Long, Long> m = new HashMap<>(64);
            while (rs.next()) {
                // Each bill ID appears once. Its org ID is used later to decide whether the bill
                // is single-book or multi-book.
                m.put(rs.getLong(1), rs.getLong(2));
            }
            return m;
        });
        return map != null ? map : Collections.emptyMap();
    }

    // ==================== 多账簿判断 ====================

    /**
     * 查询哪些组织是多账簿
     *
     * <p>判断逻辑：某组织在 t_fa_assetbook 中存在未删除的非主账簿，且其折旧用途 ftaxdepre = '0' → 是多账簿</p>
     *
     * @param orgIds 组织ID集合（来自变更单）
     * @return 多账簿组织ID集合
     */
    Set<Long> queryMultiBookOrgIds(Set<Long> orgIds) {
        // Empty input returns an empty set without querying, so no query with an empty IN list is
        // ever built.
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptySet();
        }
        SqlBuilder sb = new SqlBuilder();
        // An org counts as multi-book when it has at least one non-main book that is not in status
        // 'D' and whose depreciation use has ftaxdepre '0'. DISTINCT returns each org once,
        // however many such books it has.
        sb.append("SELECT DISTINCT a.forgid FROM t_fa_assetbook a");
        sb.append(" INNER JOIN t_fa_depreuse d ON a.fdepreuse = d.fid");
        sb.append(" WHERE a.fismainbook = '0'");
        sb.append(" AND a.fstatus <> 'D'");
        sb.append(" AND d.ftaxdepre = '0'");
        sb.append(" AND ");
        sb.appendIn("a.forgid", orgIds.toArray(new Long[0]));

        Set<Long> result = DB.query(FA, sb, rs -> {
            Set<Long> s = new HashSet<>(orgIds.size());
            while (rs.next()) {
                s.add(rs.getLong(1));
            }
            return s;
        });
        return result != null ? result : Collections.emptySet();
    }

    // ==================== 分录升级 ====================

    /**
     * 分录升级（单账簿）
     */
    void upgradeFieldEntries(UpgradeResult result, Set<Long> billIds) {
        // The direct-copy fields and the use-status field are handled apart because the
        // depreciation flag has to be derived from use-status IDs instead of copied.
        upgradeDirectCopyFieldEntry(billIds);
        upgradeIsDepreFieldEntry(billIds);
    }

    /**
     * 场景A/B/D: 资产类别/资本化日期/成本中心 字段分录升级
     * 旧实物字段直接复制到新财务字段（值不变）
     */
    private void upgradeDirectCopyFieldEntry(Set<Long> billIds) {
        // 建立字段映射：旧实物字段 → 新财务字段
        Map<String, String> sourceToTarget = new HashMap<>(4);
        // Use status is not in this map; upgradeIsDepreFieldEntry converts it separately.
        sourceToTarget.put("fa_card_real.assetcat", "fa_card_fin.assetcat");
        sourceToTarget.put("fa_card_real.realaccountdate", "fa_card_fin.capitdate");
        sourceToTarget.put("fa_card_real.costcentrer", "fa_card_fin.fincostcenter");

        // 一次查询同时获取所有目标字段的已有Key，避免重复扫描
        // queryAllExistingFieldEntryKeys 已按 billIds 过滤
        String[] targetFields = sourceToTarget.values().toArray(new String[0]);
        // Existing target entries of these bills are loaded in one query and grouped by financial
        // field name.
        Map<String, Set<String>> existingKeysMap = queryAllExistingFieldEntryKeys(targetFields, billIds);

        // 每个目标字段的已有Key集合（用于增量去重）
        Map<String, Set<String>> targetExistKeys = new HashMap<>(targetFields.length);
        for (String targetField : targetFields) {
            // getOrDefault supplies a mutable empty set for a field with no rows yet, because
            // add() below records every newly queued key in it.
            targetExistKeys.put(targetField, existingKeysMap.getOrDefault(targetField, new HashSet<>()));
        }

        // 单条 SQL 查询所有源字段的分录数据
        String[] sourceFields = sourceToTarget.keySet().toArray(new String[0]);
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT a.ffield, a.fid, a.fentryid, a.fbeforevalue, a.faftervalue,");
        sb.append(" a.frealcardid, a.frealcardmasterid, a.fassetnumber,");
        sb.append(" a.fdepreuseid, a.fcurrencyid, a.fbasecurrencyid, a.ffincardid,");
        sb.append(" a.freason, a.fisadjustdepre, a.fbizdate, a.fchangemode, a.fdeletemode, a.faddmode");
        sb.append(" FROM t_fa_changefieldentry a");
        sb.append(" WHERE ");
        // Only rows of the three source fields for the given bills are read. The row built below
        // drops ffield, so the target field is decided from column 1 before the row is built.
        sb.appendIn("a.ffield", sourceFields);
        sb.append(" AND ");
        sb.appendIn("a.fid", billIds.toArray(new Long[0]));

        // 每个目标字段独立的批量缓冲区（避免跨目标字段混插）
        DB.query(FA, sb, rs -> {
            // Rows are buffered per target field because insertFieldEntryRecords writes a single
            // ffield value for a whole batch.
            Map<String, List<Object[]>> targetBatches = new HashMap<>(targetFields.length);
            for (String field : targetFields) {
                targetBatches.put(field, new ArrayList<>(BATCH_SIZE));
            }
            while (rs.next()) {
                String ffield = rs.getString(1);
                String targetField = sourceToTarget.get(ffield);
                if (targetField == null) continue;

                // Row layout: 0 fid, 1 fentryid, 2 before value, 3 after value, 4 frealcardid, 5
                // frealcardmasterid, 6 fassetnumber, 7 fdepreuseid, 8 currency, 9 base currency,
                // 10 ffincardid, 11 reason, 12 isadjustdepre, 13 bizdate, 14 changemode, 15
                // deletemode, 16 addmode. insertFieldEntryRecords relies on these positions.
                Object[] row = new Object[]{
                        rs.getLong(2), rs.getLong(3), rs.getString(4), rs.getString(5),
                        rs.getLong(6), rs.getLong(7), rs.getString(8), rs.getLong(9),
                        rs.getLong(10), rs.getLong(11), rs.getLong(12), rs.getString(13),
                        rs.getString(14), rs.getObject(15), rs.getLong(16), rs.getLong(17),
                        rs.getLong(18)
                };
                // 增量去重：基于内存集合判断，避免重复查询
                String key = row[0] + "_" + row[5] + "_" + row[7];
                // add() returns false when the bill, master card and depreciation-use key already
                // exists, whether from an earlier run or from an earlier row in this scan, so at
                // most one target entry per key is inserted. Example: two assetcat rows for bill
                // 10, master 20 and use 30 yield one fa_card_fin.assetcat row.
                if (targetExistKeys.get(targetField).add(key)) {
                    List<Object[]> batch = targetBatches.get(targetField);
                    batch.add(row);
                    // A full buffer is written and cleared, which keeps each target field's buffer
                    // at no more than BATCH_SIZE rows.
                    if (batch.size() >= BATCH_SIZE) {
                        insertFieldEntryRecords(batch, targetField);
                        batch.clear();
                    }
                }
            }
            // 刷新剩余缓冲区
            for (Map.Entry<String, List<Object[]>> e : targetBatches.entrySet()) {
                // Partly filled buffers are written once the cursor is exhausted; without this
                // step the last rows of each field would never be inserted.
                if (!e.getValue().isEmpty()) {
                    insertFieldEntryRecords(e.getValue(), e.getKey());
                }
            }
            return null;
        });
    }

    /**
     * 场景C: 是否计提折旧字段分录升级
     * 使用状态(usestatus) → 是否计提折旧(isdepre) 的转换
     */
    private void upgradeIsDepreFieldEntry(Set<Long> billIds) {
        // 增量去重：查询 fa_card_fin.isdepre 已存在的记录
        // queryExistingFieldEntryKeys 已按 billIds 过滤
        Set<String> existingKeys = queryExistingFieldEntryKeys("fa_card_fin.isdepre", billIds);

        // 预加载全表使用状态的是否折旧标识
        String allUseStatusSql = "SELECT fid, fisdepre FROM t_fa_usestatus";
        // The whole use-status table is loaded because the before and after values of the source
        // rows are use-status IDs stored as strings, and each must be turned into its depreciation
        // flag.
        Map<Long, String> isDepreMap = DB.query(FA, allUseStatusSql, rs -> {
            Map<Long, String> m = new HashMap<>(64);
            while (rs.next()) {
                m.put(rs.getLong(1), rs.getString(2));
            }
            return m;
        });
        if (isDepreMap == null) {
            isDepreMap = Collections.emptyMap();
        }
        // Effectively final copy so that the lambda below can read the map.
        final Map<Long, String> finalIsDepreMap = isDepreMap;

        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT a.fid, a.fentryid, a.fbeforevalue, a.faftervalue,");
        sb.append(" a.frealcardid, a.frealcardmasterid, a.fassetnumber,");
        sb.append(" a.fdepreuseid, a.fcurrencyid, a.fbasecurrencyid, a.ffincardid,");
        sb.append(" a.freason, a.fisadjustdepre, a.fbizdate, a.fchangemode, a.fdeletemode, a.faddmode");
        sb.append(" FROM t_fa_changefieldentry a");
        // The row layout matches upgradeDirectCopyFieldEntry without ffield, so
        // insertFieldEntryWithCustomValues can use the same positions.
        sb.append(" WHERE a.ffield = 'fa_card_real.usestatus'");
        sb.append(" AND ");
        sb.appendIn("a.fid", billIds.toArray(new Long[0]));

        DB.query(FA, sb, rs -> {
            List<Object[]> batch = new ArrayList<>(BATCH_SIZE);
            List<String[]> depreValsBatch = new ArrayList<>(BATCH_SIZE);
            while (rs.next()) {
                Object[] row = new Object[]{
                        rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4),
                        rs.getLong(5), rs.getLong(6), rs.getString(7), rs.getLong(8),
                        rs.getLong(9), rs.getLong(10), rs.getLong(11), rs.getString(12),
                        rs.getString(13), rs.getObject(14), rs.getLong(15), rs.getLong(16),
                        rs.getLong(17)
                };
                long fid = (Long) row[0];
                long realcardmasterid = (Long) row[5];
                long mainDepreuse = (Long) row[7];
                // getIsDepre yields "0" for an empty, non-numeric or unknown use-status ID, so
                // such a value counts as not depreciating.
                String befDepre = getIsDepre((String) row[2], finalIsDepreMap);
                String aftDepre = getIsDepre((String) row[3], finalIsDepreMap);
                // A depreciation entry is added only when the flag actually changes. Example: two
                // use statuses that both have fisdepre "1" produce nothing, while "1" to "0"
                // produces a row with before "1" and after "0".
                if (!Objects.equals(befDepre, aftDepre)) {
                    // 增量去重：基于内存集合判断，避免重复查询
                    String key = fid + "_" + realcardmasterid + "_" + mainDepreuse;
                    // The flag pair is queued in depreValsBatch at the same index as its row,
                    // because the insert matches records and custom values by position. Both lists
                    // must therefore always be cleared together.
                    if (existingKeys.add(key)) {
                        batch.add(row);
                        depreValsBatch.add(new String[]{befDepre, aftDepre});
                    }
                }
                // The size check runs for every row, but the batch grows only when a row was
                // added, so a write still happens exactly when BATCH_SIZE rows are waiting.
                if (batch.size() >= BATCH_SIZE) {
                    insertFieldEntryWithCustomValues(batch, "fa_card_fin.isdepre", depreValsBatch);
                    batch.clear();
                    depreValsBatch.clear();
                }
            }
            if (!batch.isEmpty()) {
                insertFieldEntryWithCustomValues(batch, "fa_card_fin.isdepre", depreValsBatch);
            }
            return null;
        });
    }

    // ==================== 主账簿升级 ====================

    /**
     * 主账簿分录升级（全部场景：assetcat/capitdate/isdepre/costcenter，包含多账簿主账簿）
     */
    void upgradeMainEntries(Set<Long> billIds) {
        // Fills the main-book columns for all bills, single-book and multi-book alike. Each update
        // touches only entries whose financial column is still unfilled, so a rerun leaves entries
        // filled earlier unchanged.
        upgradeAssetcatAndCapitDateMainEntry(billIds);
        upgradeIsDepreMainEntry(billIds);
        upgradeCostCenterMainEntry(billIds);
    }

    /**
     * 场景D: 成本中心(财务)主账簿分录补全
     *
     * <p>变更字段 fa_card_real.costcentrer 影响主账簿的
     * fbefcostcentrerid/faftcostcentrerid ↔ fbeffincostcenterid/faftfincostcenterid</p>
     *
     * <p>成本中心（真实字段）和成本中心（财务）的值相同（均为 long ID），
     * 直接复制即可。</p>
     */
    private void upgradeCostCenterMainEntry(Set<Long> billIds) {
        // 查询当前与成本中心(真实)相关的单据ID（成本中心分录已按 billIds 过滤）
        SqlBuilder costCenterSb = new SqlBuilder();
        // Only bills that contain a physical cost-center change are updated; main-book entries of
        // the other bills keep their current financial cost center.
        costCenterSb.append("SELECT DISTINCT fid FROM t_fa_changefieldentry WHERE ffield = 'fa_card_real.costcentrer' AND ");
        costCenterSb.appendIn("fid", billIds.toArray(new Long[0]));
        Set<Long> costCenterBillIds = DB.query(FA, costCenterSb, rs -> {
            Set<Long> s = new HashSet<>(billIds.size());
            while (rs.next()) {
                s.add(rs.getLong(1));
            }
            return s;
        });
        if (costCenterBillIds == null || costCenterBillIds.isEmpty()) {
            return;
        }

        SqlBuilder sb = new SqlBuilder();
        sb.append("UPDATE t_fa_changebillmainentry");
        sb.append(" SET fbeffincostcenterid = fbefcostcentrerid, faftfincostcenterid = faftcostcentrerid");
        // Entries whose financial before-value is still 0 are treated as unfilled. Entries with a
        // non-zero value are skipped, which also keeps a rerun from overwriting them.
        sb.append(" WHERE fbeffincostcenterid = 0");
        sb.append(" AND ");
        sb.appendIn("fid", costCenterBillIds.toArray(new Long[0]));
        DB.execute(FA, sb);

        log.info("场景四：升级主账簿分录完成（成本中心（财务）），共 " + costCenterBillIds.size() + " 张变更单");
    }

    /**
     * 场景A + B: 主账簿分录补全
     *
     * <p>变更字段：fa_card_real.assetcat → fa_card_fin.assetcat（资产类别旧字段→新字段）
     * <p>变更字段：fa_card_real.realaccountdate → fa_card_fin.capitdate（资本化日期）</p>
     *
     * <p>主账簿分录字段映射：</p>
     * <ul>
     *   <li>资产类别(实物): fbefassetcatid/faftassetcatid ↔ 资产类别(财务): fbeffinassetcatid/faftfinassetcatid</li>
     *   <li>资本化日期(实物): fbefrealaccountdate/faftrealaccountdate ↔ 资本化日期(财务): fbefcapitdate/faftcapitdate</li>
     * </ul>
     * <p>由于两字段性质一致（旧实物 → 新财务），因此直接复制到新财务字段。</p>
     */
    private void upgradeAssetcatAndCapitDateMainEntry(Set<Long> billIds) {
        // 资产类别(实物→财务)
        SqlBuilder assetcatSb = new SqlBuilder();
        // Same pattern as the cost-center step: find the bills with a physical asset-category
        // change, then copy the physical columns into the financial ones only where the financial
        // before-value is still 0.
        assetcatSb.append("SELECT DISTINCT fid FROM t_fa_changefieldentry WHERE ffield = 'fa_card_real.assetcat' AND ");
        assetcatSb.appendIn("fid", billIds.toArray(new Long[0]));
        Set<Long> assetcatBillIds = DB.query(FA, assetcatSb, rs -> {
            Set<Long> s = new HashSet<>(billIds.size());
            while (rs.next()) {
                s.add(rs.getLong(1));
            }
            return s;
        });
        if (assetcatBillIds != null && !assetcatBillIds.isEmpty()) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("UPDATE t_fa_changebillmainentry");
            sb.append(" SET fbeffinassetcatid = fbefassetcatid, faftfinassetcatid = faftassetcatid");
            sb.append(" WHERE fbeffinassetcatid = 0");
            sb.append(" AND ");
            sb.appendIn("fid", assetcatBillIds.toArray(new Long[0]));
            DB.execute(FA, sb);
            log.info("场景一：升级主账簿分录完成（资产类别（财务）），共 " + assetcatBillIds.size() + " 张变更单");
        }

        // 资本化日期
        SqlBuilder capitDateSb = new SqlBuilder();
        // The capitalization-date columns are dates, so an unfilled entry is recognised by IS NULL
        // instead of 0.
        capitDateSb.append("SELECT DISTINCT fid FROM t_fa_changefieldentry WHERE ffield = 'fa_card_real.realaccountdate' AND ");
        capitDateSb.appendIn("fid", billIds.toArray(new Long[0]));
        Set<Long> capitDateBillIds = DB.query(FA, capitDateSb, rs -> {
            Set<Long> s = new HashSet<>(billIds.size());
            while (rs.next()) {
                s.add(rs.getLong(1));
            }
            return s;
        });
        if (capitDateBillIds != null && !capitDateBillIds.isEmpty()) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("UPDATE t_fa_changebillmainentry");
            sb.append(" SET fbefcapitdate = fbefrealaccountdate, faftcapitdate = faftrealaccountdate");
            sb.append(" WHERE fbefcapitdate IS NULL");
            sb.append(" AND ");
            sb.appendIn("fid", capitDateBillIds.toArray(new Long[0]));
            DB.execute(FA, sb);
            log.info("场景二：升级主账簿分录完成（资本化日期），共 " + capitDateBillIds.size() + " 张变更单");
        }
    }

    /**
     * 场景C: 是否计提折旧(财务)主账簿分录补全
     *
     * <p>变更字段：fa_card_real.usestatus → fa_card_fin.isdepre</p>
     *
     * <p>主账簿分录的 fbefisdepre 为 NULL 时，
     * 根据变更字段分录中的 fbeforevalue/faftervalue（使用状态ID）转换为是否计提折旧标识写入。</p>
     */
    private void upgradeIsDepreMainEntry(Set<Long> billIds) {
        SqlBuilder sb = new SqlBuilder();
        // Joins each main-book entry to the use-status field entry of the same bill and physical
        // card. Entries whose fbefisdepre is already set are excluded, so only unfilled ones are
        // converted.
        sb.append("SELECT m.fentryid, f.fbeforevalue, f.faftervalue");
        sb.append(" FROM t_fa_changebillmainentry m");
        sb.append(" INNER JOIN t_fa_changefieldentry f ON m.fid = f.fid AND m.frealcardid = f.frealcardid");
        sb.append(" WHERE f.ffield = 'fa_card_real.usestatus'");
        sb.append(" AND (m.fbefisdepre IS NULL)");
        sb.append(" AND ");
        sb.appendIn("m.fid", billIds.toArray(new Long[0]));

        List<Object[]> entries = DB.query(FA, sb, rs -> {
            List<Object[]> l = new ArrayList<>(64);
            while (rs.next()) {
                l.add(new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3)});
            }
            return l;
        });
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // Collects all use-status IDs from the before and after strings. Unparsable strings are
        // logged and skipped here, and getIsDepre later reads them as "0".
        Set<Long> ids = new HashSet<>();
        for (Object[] e : entries) {
            parseLongSafe(ids, (String) e[1]);
            parseLongSafe(ids, (String) e[2]);
        }
        // Only the referenced use statuses are queried here, unlike the field-entry steps, which
        // load the whole table.
        Map<Long, String> map = queryUseStatusIsDepre(ids);

        String updateSql = "UPDATE t_fa_changebillmainentry SET fbefisdepre=?,faftisdepre=? WHERE fentryid=?";
        List<Object[]> params = new ArrayList<>(entries.size());
        for (Object[] e : entries) {
            // getIsDepre turns each use-status ID into its flag ("0" when unknown), and
            // parseValOrNull writes an empty flag as NULL.
            params.add(new Object[]{
                    parseValOrNull(getIsDepre((String) e[1], map)),
                    parseValOrNull(getIsDepre((String) e[2], map)),
                    e[0]
            });
        }
        DB.executeBatch(FA, updateSql, params);

        log.info("场景三：升级主账簿分录完成，共 " + entries.size() + " 条");
    }

    // ==================== 多账簿升级 ====================

    /**
     * 多账簿分录升级 - 补全各非税务折旧账簿的财务字段分录
     *
     * <p>通过字段分录的 frealcardmasterid 查出对应的所有非税务折旧账簿的最新财务卡片，
     * 为每张财务卡片补充对应的财务字段分录。</p>
     *
     * @param billIds 多账簿变更单ID集合
     */
    void upgradeMultiBookFieldEntries(Set<Long> billIds) {
        // 一次性获取所有目标字段已有的分录Key（避免逐条查重）
        // queryAllExistingFieldEntryKeys 已按 billIds 过滤
        Map<String, Set<String>> existingKeysMap = queryAllExistingFieldEntryKeys(TARGET_FIN_FIELDS, billIds);
        // The four key sets are mutable and shared by all batches, so a key queued in one batch is
        // never queued again in a later one.
        Set<String> existAssetcatKeys = existingKeysMap.getOrDefault("fa_card_fin.assetcat", new HashSet<>());
        Set<String> existCapitDateKeys = existingKeysMap.getOrDefault("fa_card_fin.capitdate", new HashSet<>());
        Set<String> existIsDepreKeys = existingKeysMap.getOrDefault("fa_card_fin.isdepre", new HashSet<>());
        Set<String> existCostCenterKeys = existingKeysMap.getOrDefault("fa_card_fin.fincostcenter", new HashSet<>());

        // Without any non-tax depreciation use no financial card can match, so nothing is added.
        Set<Long> nonTaxDepreUseIds = queryNonTaxDepreUseIds();
        if (nonTaxDepreUseIds.isEmpty()) {
            return;
        }

        // 预加载使用状态（全表）
        String allUseStatusSql = "SELECT fid, fisdepre FROM t_fa_usestatus";
        // Loaded once for all batches and passed down, so processMultiBookFieldBatch can convert
        // use-status IDs without a query per row.
        Map<Long, String> isDepreMap = DB.query(FA, allUseStatusSql, rs -> {
            Map<Long, String> m = new HashMap<>(64);
            while (rs.next()) {
                m.put(rs.getLong(1), rs.getString(2));
            }
            return m;
        });
        if (isDepreMap == null) {
            isDepreMap = Collections.emptyMap();
        }
        final Map<Long, String> finalIsDepreMap = isDepreMap;

        // 升级所有四个场景：直接扫描旧实物字段分录
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT a.ffield, a.fid, a.fentryid, a.fbeforevalue, a.faftervalue,");
        sb.append(" a.frealcardid, a.frealcardmasterid, a.fassetnumber,");
        sb.append(" a.fdepreuseid, a.fcurrencyid, a.fbasecurrencyid, a.ffincardid,");
        sb.append(" a.freason, a.fisadjustdepre, a.fbizdate, a.fchangemode, a.fdeletemode, a.faddmode");
        sb.append(" FROM t_fa_changefieldentry a");
        sb.append(" WHERE ");
        // All four physical fields are read in one scan. The row keeps ffield at index 0, which
        // shifts every other column one place to the right compared with the single-book layout.
        sb.appendIn("a.ffield", SOURCE_REAL_FIELDS);
        sb.append(" AND ");
        sb.appendIn("a.fid", billIds.toArray(new Long[0]));

        DB.query(FA, sb, rs -> {
            List<Object[]> batch = new ArrayList<>(BATCH_SIZE);
            while (rs.next()) {
                String ffield = rs.getString(1);
                Object[] row = new Object[]{
                        ffield, rs.getLong(2), rs.getLong(3), rs.getString(4),
                        rs.getString(5), rs.getLong(6), rs.getLong(7), rs.getString(8),
                        rs.getLong(9), rs.getLong(10), rs.getLong(11), rs.getLong(12),
                        rs.getString(13), rs.getString(14), rs.getObject(15), rs.getLong(16),
                        rs.getLong(17), rs.getLong(18)
                };
                batch.add(row);
                // Rows are handed on in batches of BATCH_SIZE, so the financial-card lookup in
                // processMultiBookFieldBatch needs one IN query per batch.
                if (batch.size() >= BATCH_SIZE) {
                    processMultiBookFieldBatch(batch, existAssetcatKeys, existCapitDateKeys, existIsDepreKeys, existCostCenterKeys, nonTaxDepreUseIds, finalIsDepreMap);
                    batch.clear();
                }
            }
            if (!batch.isEmpty()) {
                processMultiBookFieldBatch(batch, existAssetcatKeys, existCapitDateKeys, existIsDepreKeys, existCostCenterKeys, nonTaxDepreUseIds, finalIsDepreMap);
            }
            return null;
        });
    }

    /**
     * 多账簿字段分录批量处理：按每个账簿的财务卡片补充对应的财务字段分录
     */
    private void processMultiBookFieldBatch(List<Object[]> batch, Set<String> existAssetcatKeys,
                                            Set<String> existCapitDateKeys, Set<String> existIsDepreKeys,
                                            Set<String> existCostCenterKeys, Set<Long> nonTaxDepreUseIds,
                                            Map<Long, String> isDepreMap) {
        // 收集当前批次的实物卡片主卡ID
        Set<Long> batchRealCardMasterIds = new HashSet<>(batch.size());
        // Index 6 is frealcardmasterid in this layout. All master IDs of the batch are resolved to
        // their current non-tax financial cards in one query.
        for (Object[] row : batch) {
            batchRealCardMasterIds.add((Long) row[6]);
        }
        if (batchRealCardMasterIds.isEmpty()) {
            return;
        }
        // Each list element is {depreuse, fincard, currency}.
        Map<Long, List<long[]>> masterToAllFinCards = queryFinCardInfoByIds(batchRealCardMasterIds, nonTaxDepreUseIds);

        // 行结构：[fid, ffield, fbeforevalue, faftervalue, frealcardid, frealcardmasterid, fassetnumber,
        //          fdepreuseid, fcurrencyid, fbasecurrencyid, ffincardid, freason, fisadjustdepre,
        //          fbizdate, fchangemode, fdeletemode, faddmode]
        List<Object[]> insertParams = new ArrayList<>(batch.size());
        for (Object[] row : batch) {
            String ffield = (String) row[0];
            long fid = (Long) row[1];
            long realcardmasterid = (Long) row[6];
            List<long[]> finCards = masterToAllFinCards.get(realcardmasterid);
            // A master card without a current non-tax financial card yields no entries.
            if (finCards == null) {
                continue;
            }

            // For each physical field one financial entry per book is queued. It copies the source
            // values but uses that book's depreciation use and financial card. Example: a card
            // with two non-tax books gives two fa_card_fin.assetcat rows for one physical change.
            if ("fa_card_real.assetcat".equals(ffield)) {
                // 场景一：资产类别(财务)
                for (long[] card : finCards) {
                    long depreuse = card[0];
                    long fincardId = card[1];
                    String fieldKey = fid + "_" + realcardmasterid + "_" + depreuse;
                    if (existAssetcatKeys.add(fieldKey)) {
                        // Queued positions: fid, ffield, before, after, frealcardid, master,
                        // assetnumber, depreuse, currency, base currency, fincard, reason,
                        // isadjustdepre, bizdate, changemode, deletemode, addmode. The source
                        // fentryid at row index 2 is not copied.
                        insertParams.add(new Object[]{
                                row[1], "fa_card_fin.assetcat", row[3], row[4], row[5], row[6],
                                row[7], depreuse, row[9], row[10], fincardId, row[12],
                                row[13], row[14], row[15], row[16], row[17]
                        });
                    }
                }
            } else if ("fa_card_real.realaccountdate".equals(ffield)) {
                // 场景二：资本化日期(财务)
                for (long[] card : finCards) {
                    long depreuse = card[0];
                    long fincardId = card[1];
                    String fieldKey = fid + "_" + realcardmasterid + "_" + depreuse;
                    if (existCapitDateKeys.add(fieldKey)) {
                        insertParams.add(new Object[]{
                                row[1], "fa_card_fin.capitdate", row[3], row[4], row[5], row[6],
                                row[7], depreuse, row[9], row[10], fincardId, row[12],
                                row[13], row[14], row[15], row[16], row[17]
                        });
                    }
                }
            } else if ("fa_card_real.usestatus".equals(ffield)) {
                // 场景三：计提折旧(财务)，仅在是否计提折旧发生变化时补充
                String befDepre = getIsDepre((String) row[3], isDepreMap);
                String aftDepre = getIsDepre((String) row[4], isDepreMap);
                if (Objects.equals(befDepre, aftDepre)) {
                    continue;
                }
                for (long[] card : finCards) {
                    long depreuse = card[0];
                    long fincardId = card[1];
                    String fieldKey = fid + "_" + realcardmasterid + "_" + depreuse;
                    if (existIsDepreKeys.add(fieldKey)) {
                        insertParams.add(new Object[]{
                                row[1], "fa_card_fin.isdepre", befDepre, aftDepre, row[5], row[6],
                                row[7], depreuse, row[9], row[10], fincardId, row[12],
                                row[13], row[14], row[15], row[16], row[17]
                        });
                    }
                }
            } else if ("fa_card_real.costcentrer".equals(ffield)) {
                // 场景四：成本中心(财务)
                for (long[] card : finCards) {
                    long depreuse = card[0];
                    long fincardId = card[1];
                    String fieldKey = fid + "_" + realcardmasterid + "_" + depreuse;
                    if (existCostCenterKeys.add(fieldKey)) {
                        insertParams.add(new Object[]{
                                row[1], "fa_card_fin.fincostcenter", row[3], row[4], row[5], row[6],
                                row[7], depreuse, row[9], row[10], fincardId, row[12],
                                row[13], row[14], row[15], row[16], row[17]
                        });
                    }
                }
            }
        }

        if (!insertParams.isEmpty()) {
            String sql = "INSERT INTO t_fa_changefieldentry ("
                    + "fentryid, fid, ffield, fbeforevalue, faftervalue,"
                    + " frealcardid, frealcardmasterid, fassetnumber,"
                    + " fdepreuseid, fcurrencyid, fbasecurrencyid, ffincardid,"
                    + " freason, fisadjustdepre, fbizdate, fchangemode, fdeletemode, faddmode"
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // IDs are generated per batch, and pks[i] is placed in front of insertParams[i] to
            // give the 18 values of the statement.
            long[] pks = DB.genLongIds("t_fa_changefieldentry", insertParams.size());
            List<Object[]> finalParams = new ArrayList<>(insertParams.size());
            for (int i = 0; i < insertParams.size(); i++) {
                Object[] p = insertParams.get(i);
                finalParams.add(new Object[]{
                        pks[i], p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8],
                        p[9], p[10], p[11], p[12], p[13], p[14], p[15], p[16]
                });
            }
            DB.executeBatch(FA, sql, finalParams);
            log.info("多账簿：补全字段分录一批完成，共 " + insertParams.size() + " 条");
        }
    }

    /**
     * 通过实物卡片主卡ID查询其所有非税务折旧（多账簿）的最新财务卡片信息
     *
     * @param realCardMasterIds 实物卡片主卡ID集合
     * @param nonTaxDepreUseIds 非税务折旧账簿ID集合
     * @return 实物卡片主卡ID → List[fdepreuseId, fincardId, currencyId]
     */
    private Map<Long, List<long[]>> queryFinCardInfoByIds(Set<Long> realCardMasterIds, Set<Long> nonTaxDepreUseIds) {
        // Empty input returns an empty map. Both callers return early when nonTaxDepreUseIds is
        // empty, so the second IN list always has values.
        if (realCardMasterIds == null || realCardMasterIds.isEmpty()) {
            return Collections.emptyMap();
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT fid, frealcardmasterid, fdepreuseid, fcurrencyid FROM t_fa_card_fin WHERE ");
        sb.appendIn("frealcardmasterid", realCardMasterIds.toArray(new Long[0]));
        // Only the card version whose fendperiodid equals END_PERIOD_LATEST is read, so each book
        // contributes its current financial card.
        sb.append(" AND fendperiodid = ").append(String.valueOf(END_PERIOD_LATEST));
        sb.append(" AND ");
        sb.appendIn("fdepreuseid", nonTaxDepreUseIds.toArray(new Long[0]));
        Map<Long, List<long[]>> result = DB.query(FA, sb, rs -> {
            Map<Long, List<long[]>> m = new HashMap<>(realCardMasterIds.size());
            while (rs.next()) {
                long fincardId = rs.getLong(1);
                long masterid = rs.getLong(2);
                long depreuse = rs.getLong(3);
                long currency = rs.getLong(4);
                // Grouped by master card; each book of the asset adds one {depreuse, fincard,
                // currency} element.
                m.computeIfAbsent(masterid, k -> new ArrayList<>()).add(new long[]{depreuse, fincardId, currency});
            }
            return m;
        });
        return result != null ? result : Collections.emptyMap();
    }

    /**
     * 多账簿副账簿分录升级
     *
     * <p>根据主账簿分录中的财务字段值，更新已存在的副账簿分录，并为缺失的副账簿新增分录。</p>
     *
     * <p>处理逻辑：</p>
     * <ol>
     *   <li>查询变更单主账簿分录（t_fa_changebillmainentry）</li>
     *   <li>查询对应的 t_fa_card_real，获取 fmasterid，确定所有副账簿</li>
     *   <li>更新已存在的副账簿分录</li>
     *   <li>新增不存在的副账簿分录</li>
     * </ol>
     */
    void upgradeMultiBookOtherEntries(Set<Long> billIds) {
        Set<Long> nonTaxDepreUseIds = queryNonTaxDepreUseIds();
        if (nonTaxDepreUseIds.isEmpty()) {
            return;
        }

        // 主账簿（fdefault='1'）的账簿ID，用于区分副账簿
        String mainBookSql = "SELECT fid FROM t_fa_depreuse WHERE fdefault = '1'";
        // Books with fdefault '1' count as main books. Their cards are removed from the per-asset
        // book lists, so only side books receive entries.
        Set<Long> mainBookDepreUseIds = DB.query(FA, mainBookSql, rs -> {
            Set<Long> s = new HashSet<>(8);
            while (rs.next()) {
                s.add(rs.getLong(1));
            }
            return s;
        });
        if (mainBookDepreUseIds == null) {
            mainBookDepreUseIds = Collections.emptySet();
        }
        final Set<Long> finalMainBookDepreUseIds = mainBookDepreUseIds;

        // 查询变更单主账簿分录，获取需要的值
        SqlBuilder mainSb = new SqlBuilder();
        // The financial columns read here were filled by upgradeMainEntries, which the caller runs
        // first. Row layout: 0 fid, 1 frealcardid, 2 isadjustdepre, 3 bizdate, 4 deletemode, 5
        // addmode, then before/after pairs for asset category (6–7), capitalization date (8–9),
        // depreciation flag (10–11) and cost center (12–13).
        mainSb.append("SELECT fid, frealcardid, fisadjustdepre, fbizdate, fdeletemodeid, faddmodeid,");
        mainSb.append(" fbeffinassetcatid, faftfinassetcatid, fbefcapitdate, faftcapitdate, fbefisdepre, faftisdepre,");
        mainSb.append(" fbeffincostcenterid, faftfincostcenterid");
        mainSb.append(" FROM t_fa_changebillmainentry WHERE ");
        mainSb.appendIn("fid", billIds.toArray(new Long[0]));

        DB.query(FA, mainSb, rs -> {
            List<Object[]> batch = new ArrayList<>(BATCH_SIZE);
            while (rs.next()) {
                Object[] row = new Object[]{
                        rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getObject(4),
                        rs.getLong(5), rs.getLong(6), rs.getLong(7), rs.getLong(8),
                        rs.getObject(9), rs.getObject(10), rs.getString(11), rs.getString(12),
                        rs.getLong(13), rs.getLong(14)
                };
                batch.add(row);
                // Batches of BATCH_SIZE let processMultiBookOtherBatch resolve cards and existing
                // entries with one query each per batch.
                if (batch.size() >= BATCH_SIZE) {
                    processMultiBookOtherBatch(batch, nonTaxDepreUseIds, finalMainBookDepreUseIds);
                    batch.clear();
                }
            }
            if (!batch.isEmpty()) {
                processMultiBookOtherBatch(batch, nonTaxDepreUseIds, finalMainBookDepreUseIds);
            }
            return null;
        });
    }

    /**
     * 多账簿副账簿分录升级（批量处理）
     */
    private void processMultiBookOtherBatch(List<Object[]> batch, Set<Long> nonTaxDepreUseIds, Set<Long> mainBookDepreUseIds) {
        // 收集当前批次中所有实物卡片ID和单据ID
        Set<Long> batchRealCardIds = new HashSet<>(batch.size());
        Set<Long> batchBillIds = new HashSet<>(batch.size());
        for (Object[] row : batch) {
            batchRealCardIds.add((Long) row[1]);
            batchBillIds.add((Long) row[0]);
        }

        // 批量查询 realcardid → fmasterid
        SqlBuilder realSb = new SqlBuilder();
        // Main-book entries reference the physical card, while financial cards are grouped by
        // master card, so each card is first mapped to its fmasterid.
        realSb.append("SELECT fid, fmasterid FROM t_fa_card_real WHERE ");
        realSb.appendIn("fid", batchRealCardIds.toArray(new Long[0]));
        Map<Long, Long> realcardToMaster = DB.query(FA, realSb, rs -> {
            Map<Long, Long> m = new HashMap<>(batchRealCardIds.size());
            while (rs.next()) {
                m.put(rs.getLong(1), rs.getLong(2));
            }
            return m;
        });
        if (realcardToMaster == null) {
            realcardToMaster = Collections.emptyMap();
        }

        // 按 realcardmasterid 查询非税务折旧财务卡片，剔除主账簿后即为副账簿
        Set<Long> masterIds = new HashSet<>(realcardToMaster.values());
        Map<Long, List<long[]>> masterToOtherBooks = new HashMap<>();
        if (!masterIds.isEmpty()) {
            // queryFinCardInfoByIds returns all current non-tax books, the main one included.
            // Dropping cards whose depreciation use is a main book leaves only the side books, and
            // an asset with only a main book gets no entry in masterToOtherBooks.
            Map<Long, List<long[]>> allFinCards = queryFinCardInfoByIds(masterIds, nonTaxDepreUseIds);
            for (Map.Entry<Long, List<long[]>> entry : allFinCards.entrySet()) {
                List<long[]> otherBooks = new ArrayList<>();
                for (long[] card : entry.getValue()) {
                    if (!mainBookDepreUseIds.contains(card[0])) {
                        otherBooks.add(card);
                    }
                }
                if (!otherBooks.isEmpty()) {
                    masterToOtherBooks.put(entry.getKey(), otherBooks);
                }
            }
        }

        // 批量查询现有副账簿分录
        SqlBuilder otherSb = new SqlBuilder();
        // Existing side-book entries are keyed fid_frealcardid_fdepreuseid. The highest fseq per
        // bill is kept so that new entries are numbered after it.
        otherSb.append("SELECT fentryid, fid, frealcardid, fdepreuseid, fseq FROM t_fa_changebillotherentry WHERE ");
        otherSb.appendIn("fid", batchBillIds.toArray(new Long[0]));
        Map<String, Long> existingOtherMap = new HashMap<>();
        Map<Long, Integer> billSeqMap = new HashMap<>();
        DB.query(FA, otherSb, rs -> {
            while (rs.next()) {
                long entryId = rs.getLong(1);
                long fid = rs.getLong(2);
                long realcardid = rs.getLong(3);
                long depreuseid = rs.getLong(4);
                int seq = rs.getInt(5);
                String key = fid + "_" + realcardid + "_" + depreuseid;
                existingOtherMap.put(key, entryId);
                billSeqMap.merge(fid, seq, Integer::max);
            }
            return null;
        });

        // 构建副账簿分录更新/插入行
        List<Object[]> otherEntryUpdates = new ArrayList<>();
        List<Object[]> otherEntryInserts = new ArrayList<>();

        for (Object[] row : batch) {
            long fid = (Long) row[0];
            long realcardid = (Long) row[1];
            String isAdjustDepre = (String) row[2];
            Object bizDate = row[3];
            long deleteMode = (Long) row[4];
            long addMode = (Long) row[5];
            long befFinAssetcat = (Long) row[6];
            long aftFinAssetcat = (Long) row[7];
            Object befCapitdate = row[8];
            Object aftCapitdate = row[9];
            String befIsdepre = (String) row[10];
            String aftIsdepre = (String) row[11];
            long befCostCenter = (Long) row[12];
            long aftCostCenter = (Long) row[13];

            Long masterid = realcardToMaster.get(realcardid);
            // Rows whose card has no master, or whose master has no side book, are skipped.
            if (masterid == null) {
                continue;
            }
            List<long[]> otherBooks = masterToOtherBooks.get(masterid);
            if (otherBooks == null) {
                continue;
            }

            for (long[] book : otherBooks) {
                long otherDepreuse = book[0];
                long otherFincardId = book[1];
                long otherCurrencyId = book[2];
                String otherKey = fid + "_" + realcardid + "_" + otherDepreuse;

                Long existingEntryId = existingOtherMap.get(otherKey);
                // An existing side-book entry has all financial before/after columns and the
                // delete/add modes overwritten from the main-book entry. Its ID, card, book and
                // fseq stay unchanged.
                if (existingEntryId != null) {
                    otherEntryUpdates.add(new Object[]{
                            befFinAssetcat, aftFinAssetcat,         // 场景一：资产类别(财务)
                            befCapitdate, aftCapitdate,             // 场景二：资本化日期(财务)
                            befIsdepre, aftIsdepre,                 // 场景三：计提折旧(财务)
                            deleteMode, addMode,                    // 共用模式
                            befCostCenter, aftCostCenter,           // 场景四：成本中心(财务)
                            existingEntryId
                    });
                } else {
                    // merge adds 1 to the bill's current highest fseq and stores it back, so each
                    // insert takes the next number; a bill without side-book entries starts at 1.
                    // Example: a highest fseq of 4 gives new entries 5, 6 and 7.
                    int seq = billSeqMap.merge(fid, 1, Integer::sum);
                    // Queued layout: 0 fid, 1 frealcardid, 2 depreuse, 3 fincard, 4 currency, 5
                    // isadjustdepre, 6 bizdate, 7–14 financial before/after values and modes, 15
                    // fseq, 16–17 cost center. The insert below reorders these positions to match
                    // its column list.
                    otherEntryInserts.add(new Object[]{
                            fid, realcardid, otherDepreuse, otherFincardId,
                            otherCurrencyId,
                            isAdjustDepre, bizDate,
                            befFinAssetcat, aftFinAssetcat,         // 场景一：资产类别(财务)
                            befCapitdate, aftCapitdate,             // 场景二：资本化日期(财务)
                            befIsdepre, aftIsdepre,                 // 场景三：计提折旧(财务)
                            deleteMode, addMode,                    // 共用模式
                            seq,
                            befCostCenter, aftCostCenter            // 场景四：成本中心(财务)
                    });
                }
            }
        }

        // 批量更新现有副账簿分录
        if (!otherEntryUpdates.isEmpty()) {
            String updateSql = "UPDATE t_fa_changebillotherentry SET"
                    + " fbeffinassetcatid=?, faftfinassetcatid=?,"
                    + " fbefcapitdate=?, faftcapitdate=?,"
                    + " fbefisdepre=?, faftisdepre=?,"
                    + " fdeletemodeid=?, faddmodeid=?,"
                    + " fbeffincostcenterid=?, faftfincostcenterid=?"
                    + " WHERE fentryid=?";
            DB.executeBatch(FA, updateSql, otherEntryUpdates);
            log.info("多账簿：更新副账簿分录一批完成，共 " + otherEntryUpdates.size() + " 条");
        }

        // 批量插入不存在的副账簿分录
        if (!otherEntryInserts.isEmpty()) {
            String insertSql = "INSERT INTO t_fa_changebillotherentry ("
                    + "fentryid, fid, fseq, frealcardid, fdepreuseid, ffincardid, fcurrencyid, fbasecurrencyid,"
                    + " fisadjustdepre, fbizdate,"
                    + " fbeffinassetcatid, faftfinassetcatid,"
                    + " fbefcapitdate, faftcapitdate,"
                    + " fbefisdepre, faftisdepre,"
                    + " fdeletemodeid, faddmodeid,"
                    + " fbeffincostcenterid, faftfincostcenterid"
                    + ") VALUES ("
                    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                    + ")";
            long[] pks = DB.genLongIds("t_fa_changebillotherentry", otherEntryInserts.size());
            List<Object[]> params = new ArrayList<>(otherEntryInserts.size());
            for (int i = 0; i < otherEntryInserts.size(); i++) {
                Object[] p = otherEntryInserts.get(i);
                // The book's currency fills both fcurrencyid and fbasecurrencyid.
                params.add(new Object[]{
                        pks[i],        // fentryid
                        p[0],          // fid
                        p[15],         // fseq
                        p[1],          // frealcardid
                        p[2],          // fdepreuseid
                        p[3],          // ffincardid
                        p[4],          // fcurrencyid
                        p[4],          // fbasecurrencyid
                        p[5],          // fisadjustdepre
                        p[6],          // fbizdate
                        p[7],          // fbeffinassetcatid
                        p[8],          // faftfinassetcatid
                        p[9],          // fbefcapitdate
                        p[10],         // faftcapitdate
                        p[11],         // fbefisdepre
                        p[12],         // faftisdepre
                        p[13],         // fdeletemodeid
                        p[14],         // faddmodeid
                        p[16],         // fbeffincostcenterid
                        p[17]          // faftfincostcenterid
                });
            }
            DB.executeBatch(FA, insertSql, params);
            log.info("多账簿：新增副账簿分录一批完成，共 " + otherEntryInserts.size() + " 条");
        }
    }

    /**
     * 查询现有字段分录的 Key（fid_frealcardmasterid_fdepreuse）- 单字段版，按 billIds 过滤
     */
    Set<String> queryExistingFieldEntryKeys(String targetField, Set<Long> billIds) {
        // Used by the single-book depreciation step. The returned set is mutable so the caller can
        // add the keys of rows it queues.
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT fid, frealcardmasterid, fdepreuseid FROM t_fa_changefieldentry");
        sb.append(" WHERE ffield = '").append(targetField).append("'");
        sb.append(" AND ");
        sb.appendIn("fid", billIds.toArray(new Long[0]));
        Set<String> existingKeys = DB.query(FA, sb, rs -> {
            Set<String> s = new HashSet<>(billIds.size());
            while (rs.next()) {
                // The key format fid_frealcardmasterid_fdepreuseid matches the keys built by the
                // insert steps, for example 10_20_30.
                s.add(rs.getLong(1) + "_" + rs.getLong(2) + "_" + rs.getLong(3));
            }
            return s;
        });
        return existingKeys != null ? existingKeys : new HashSet<>();
    }

    /**
     * 一次性查询所有目标字段已有的分录Key（fid_frealcardmasterid_fdepreuse）
     * 返回: Map<ffield, Set<key>>，按 billIds 过滤
     */
    Map<String, Set<String>> queryAllExistingFieldEntryKeys(String[] targetFields, Set<Long> billIds) {
        // Returns keys grouped by ffield. Fields without rows are absent from the map, so callers
        // use getOrDefault with a fresh set and only ever read from the returned map.
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT ffield, fid, frealcardmasterid, fdepreuseid FROM t_fa_changefieldentry");
        sb.append(" WHERE ");
        sb.appendIn("ffield", targetFields);
        sb.append(" AND ");
        sb.appendIn("fid", billIds.toArray(new Long[0]));
        Map<String, Set<String>> result = DB.query(FA, sb, rs -> {
            Map<String, Set<String>> m = new HashMap<>(targetFields.length);
            while (rs.next()) {
                String ffield = rs.getString(1);
                String key = rs.getLong(2) + "_" + rs.getLong(3) + "_" + rs.getLong(4);
                m.computeIfAbsent(ffield, k -> new HashSet<>()).add(key);
            }
            return m;
        });
        return result != null ? result : Collections.emptyMap();
    }

    /**
     * 查询所有非税务折旧（多账簿）的账簿ID
     */
    private Set<Long> queryNonTaxDepreUseIds() {
        // Uses the same ftaxdepre '0' condition as queryMultiBookOrgIds; each multi-book step
        // calls it on its own.
        String sql = "SELECT fid FROM t_fa_depreuse WHERE ftaxdepre = '0'";
        Set<Long> result = DB.query(FA, sql, rs -> {
            Set<Long> s = new HashSet<>(16);
            while (rs.next()) {
                s.add(rs.getLong(1));
            }
            return s;
        });
        return result != null ? result : Collections.emptySet();
    }

    /**
     * 构建 INSERT SQL 并批量插入
     */
    void insertFieldEntryRecords(List<Object[]> records, String newField) {
        // The target ffield is written into the statement text, so all records of one call share
        // it; that is why callers buffer rows by target field.
        String sql = "INSERT INTO t_fa_changefieldentry ("
                + "fentryid, fid, ffield, fbeforevalue, faftervalue,"
                + " frealcardid, frealcardmasterid, fassetnumber,"
                + " fdepreuseid, fcurrencyid, fbasecurrencyid, ffincardid,"
                + " freason, fisadjustdepre, fbizdate, fchangemode, fdeletemode, faddmode"
                + ") VALUES (?, ?, '" + newField + "', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        long[] pks = DB.genLongIds("t_fa_changefieldentry", records.size());
        List<Object[]> params = new ArrayList<>(records.size());
        for (int i = 0; i < records.size(); i++) {
            Object[] r = records.get(i);
            // Source index 1, the original fentryid, is skipped; every other position is copied in
            // order after the new ID.
            params.add(new Object[]{
                    pks[i], r[0], r[2], r[3], r[4], r[5], r[6], r[7],
                    r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15], r[16]
            });
        }
        DB.executeBatch(FA, sql, params);
    }

    /**
     * 插入字段分录（使用自定义值对，批量）
     */
    void insertFieldEntryWithCustomValues(List<Object[]> records, String newField, List<String[]> customValues) {
        String sql = "INSERT INTO t_fa_changefieldentry ("
                + "fentryid, fid, ffield, fbeforevalue, faftervalue,"
                + " frealcardid, frealcardmasterid, fassetnumber,"
                + " fdepreuseid, fcurrencyid, fbasecurrencyid, ffincardid,"
                + " freason, fisadjustdepre, fbizdate, fchangemode, fdeletemode, faddmode"
                + ") VALUES (?, ?, '" + newField + "', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        long[] pks = DB.genLongIds("t_fa_changefieldentry", records.size());
        List<Object[]> params = new ArrayList<>(records.size());
        for (int i = 0; i < records.size(); i++) {
            Object[] r = records.get(i);
            String[] v = customValues.get(i);
            // Works like insertFieldEntryRecords, except that the before and after values at
            // indexes 2 and 3 are replaced by the pair at the same index in customValues. Both
            // lists must therefore be equally long and aligned.
            params.add(new Object[]{
                    pks[i], r[0], v[0], v[1], r[4], r[5], r[6], r[7],
                    r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15], r[16]
            });
        }
        DB.executeBatch(FA, sql, params);
    }

    /**
     * 批量查询使用状态的是否计提折旧标识（fisdepre）
     */
    Map<Long, String> queryUseStatusIsDepre(Set<Long> useStatusIds) {
        // Empty input returns an empty map without a query, and every ID then resolves to "0" in
        // getIsDepre.
        if (useStatusIds == null || useStatusIds.isEmpty()) {
            return Collections.emptyMap();
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT fid, fisdepre FROM t_fa_usestatus WHERE ");
        sb.appendIn("fid", useStatusIds.toArray(new Long[0]));
        Map<Long, String> result = DB.query(FA, sb, rs -> {
            Map<Long, String> m = new HashMap<>(useStatusIds.size());
            while (rs.next()) {
                m.put(rs.getLong(1), rs.getString(2));
            }
            return m;
        });
        return result != null ? result : Collections.emptyMap();
    }

    /**
     * 从预加载的 isDepre 映射中获取值
     */
    private String getIsDepre(String useStatusIdStr, Map<Long, String> map) {
        // Null, empty, non-numeric and unknown IDs all give "0"; otherwise the stored flag is
        // returned as it is. Example: "123" mapped to "1" returns "1".
        if (useStatusIdStr == null || useStatusIdStr.isEmpty()) {
            return "0";
        }
        try {
            String v = map.get(Long.parseLong(useStatusIdStr));
            return v != null ? v : "0";
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    /**
     * 安全解析 long 值并添加到集合
     */
    private void parseLongSafe(Set<Long> ids, String value) {
        // Unparsable values are logged and dropped instead of failing the upgrade.
        if (value != null && !value.isEmpty()) {
            try {
                ids.add(Long.parseLong(value));
            } catch (NumberFormatException e) {
                log.warn("parseLongSafe 转换异常，value=" + value, e);
            }
        }
    }

    /**
     * 空字符串返回 null，否则原样返回
     */
    private String parseValOrNull(String value) {
        // Lets an empty depreciation flag be written as NULL instead of an empty string.
        return (value != null && !value.isEmpty()) ? value : null;
    }

    // ==================== 变更单变更项升级 ====================

    /**
     * 变更单变更项升级：对每张变更单，根据其已有的字段分录中的目标字段，
     * 在变更项分录（t_fa_changebill_chgitem.fbasedataid）中补全对应的变更项ID。
     *
     * <p>变更单基础数据变更项分录字段：</p>
     * <ul>
     *   <li>fa_card_fin.assetcat (资产类别(财务)) → FIN_ASSETCAT_ITEM_ID</li>
     *   <li>fa_card_fin.capitdate (资本化日期(财务)) → CAPIT_DATE_ITEM_ID</li>
     *   <li>fa_card_fin.isdepre (计提折旧(财务)) → IS_DEPRE_ITEM_ID</li>
     *   <li>fa_card_fin.fincostcenter (成本中心(财务)) → FIN_COST_CENTER_ITEM_ID</li>
     * </ul>
     */
    private void upgradeBillChangeItems() {
        // ==================== 步骤一：查询所有目标字段分录及其单据ID ====================
        // 单条 SQL 获取 fid + ffield 映射
        SqlBuilder fieldSb = new SqlBuilder();
        // Reads every bill that holds any of the four financial field entries, not only the bills
        // processed earlier in this run, and records which of the four fields each bill uses.
        fieldSb.append("SELECT DISTINCT fid, ffield FROM t_fa_changefieldentry WHERE ");
        fieldSb.appendIn("ffield", TARGET_FIN_FIELDS);
        Map<Long, Set<String>> billToFields = new HashMap<>();
        DB.query(FA, fieldSb, rs -> {
            while (rs.next()) {
                long fid = rs.getLong(1);
                String ffield = rs.getString(2);
                billToFields.computeIfAbsent(fid, k -> new HashSet<>()).add(ffield);
            }
            return null;
        });

        // No financial field entries anywhere means there is nothing to complete.
        if (billToFields.isEmpty()) {
            return;
        }
        Set<Long> candidateBillIds = billToFields.keySet();

        // ==================== 步骤二：批量查询已存在的变更项 ====================
        SqlBuilder existSb = new SqlBuilder();
        // Existing change items are keyed fid_fbasedataid; the same set also stops the loop below
        // from queuing one item twice for a bill.
        existSb.append("SELECT fid, fbasedataid FROM t_fa_changebill_chgitem WHERE ");
        existSb.appendIn("fid", candidateBillIds.toArray(new Long[0]));
        Set<String> existingKeys = new HashSet<>();
        Set<Long> billsWithItems = new HashSet<>();
        DB.query(FA, existSb, rs -> {
            while (rs.next()) {
                long fid = rs.getLong(1);
                long basedataId = rs.getLong(2);
                existingKeys.add(fid + "_" + basedataId);
                billsWithItems.add(fid);
            }
            return null;
        });

        // 只处理已有变更项分录的单据（补全而非新结构）
        if (billsWithItems.isEmpty()) {
            return;
        }

        // ==================== 步骤三：构建字段 → 变更项ID 映射并准备插入 ====================
        Map<String, Long> fieldToItemId = new HashMap<>();
        fieldToItemId.put("fa_card_fin.assetcat", FIN_ASSETCAT_ITEM_ID);
        fieldToItemId.put("fa_card_fin.capitdate", CAPIT_DATE_ITEM_ID);
        fieldToItemId.put("fa_card_fin.isdepre", IS_DEPRE_ITEM_ID);
        fieldToItemId.put("fa_card_fin.fincostcenter", FIN_COST_CENTER_ITEM_ID);

        List<Object[]> toInsert = new ArrayList<>();
        for (Map.Entry<Long, Set<String>> entry : billToFields.entrySet()) {
            long billId = entry.getKey();
            if (!billsWithItems.contains(billId)) {
                continue; // 跳过无变更项分录的单据
            }
            for (String field : entry.getValue()) {
                Long itemId = fieldToItemId.get(field);
                if (itemId == null) {
                    continue;
                }
                String key = billId + "_" + itemId;
                // Example: bill 10 with assetcat and isdepre field entries and an existing item
                // for the depreciation ID gets only the asset-category item inserted.
                if (existingKeys.add(key)) {
                    toInsert.add(new Object[]{billId, itemId});
                }
            }
        }

        if (toInsert.isEmpty()) {
            log.info("变更单变更项升级：无需新增");
            return;
        }

        // One generated fpkid per new row; fid is the bill and fbasedataid the change item.
        String insertSql = "INSERT INTO t_fa_changebill_chgitem (fpkid, fid, fbasedataid) VALUES (?, ?, ?)";
        long[] pks = DB.genLongIds("t_fa_changebill_chgitem", toInsert.size());
        List<Object[]> params = new ArrayList<>(toInsert.size());
        for (int i = 0; i < toInsert.size(); i++) {
            params.add(new Object[]{pks[i], toInsert.get(i)[0], toInsert.get(i)[1]});
        }
        DB.executeBatch(FA, insertSql, params);

        log.info("变更单变更项升级完成，共新增 " + toInsert.size() + " 条");
    }

    // ==================== 资产类别(财务)变更价值变动记录 ====================

    /**
     * 资产类别（财务）变更价值变动中间表补录
     *
     * <p>数据来源：</p>
     * <ul>
     *   <li>已审核变更单(t_fa_changebill) → 字段分录(t_fa_changefieldentry, ffield='fa_card_fin.assetcat')</li>
     *   <li>变更单实物分录 t_fa_changebillrealentry → 实物卡片 t_fa_card_real → fmasterid</li>
     *   <li>单据ID + fmasterid → 实物分录 fentryid</li>
     *   <li>t_fa_changebillfinentry.fbeforefininfo → t_fa_changebak_fin (备份表：原值/累计折旧/本月折旧/减值准备/业务期间ID)</li>
     *   <li>变更单组织 → 主账簿期间类型 → 按变更日期匹配期间ID</li>
     *   <li>业务期间与变更期间相同时，累计折旧 = 累计折旧 − 本月折旧</li>
     * </ul>
     */
    private void upgradeFinAssetCatRptMediate() {
        // ---- 第一步：查询需要补录的变更分录数据（排除已处理的） ----
        String checkSql = "SELECT fsourceid, ffincardid FROM t_fa_rpt_mediate WHERE fsourcetype = 'fa_change_finassetcat'";
        // Rows already present for source type fa_change_finassetcat are keyed billId_fincardId,
        // so a bill and financial card pair written by an earlier run is skipped.
        Set<String> existKeys = DB.query(FA, checkSql, rs -> {
            Set<String> keys = new HashSet<>(64);
            while (rs.next()) {
                keys.add(rs.getLong(1) + "_" + rs.getLong(2));
            }
            return keys;
        });

        // Only bills whose fbillstatus is 'C' and their fa_card_fin.assetcat field entries are
        // read. Row layout: 0 bill, 1 bill number, 2 org, 3 audit date, 4 change date, 5–6
        // before/after category, 7 frealcardid, 8 fincard, 9 depreuse, 10 currency, 11 delete
        // mode, 12 add mode, 13 master from the entry, 14 asset number.
        String fieldSql = "SELECT b.fid billid, b.fbillno, b.forgid, b.fauditdate, b.fchangedate,"
                + " e.fbeforevalue, e.faftervalue, e.frealcardid, e.ffincardid,"
                + " e.fdepreuseid, e.fcurrencyid, e.fdeletemode, e.faddmode,"
                + " e.frealcardmasterid, e.fassetnumber"
                + " FROM t_fa_changefieldentry e"
                + " INNER JOIN t_fa_changebill b ON e.fid = b.fid"
                + " WHERE b.fbillstatus = 'C' AND e.ffield = 'fa_card_fin.assetcat'";

        List<Object[]> fieldDataList = new ArrayList<>(64);
        Set<Long> allBillIds = new HashSet<>(64);
        Set<Long> allFieldRealcardIds = new HashSet<>(64);
        DB.query(FA, fieldSql, rs -> {
            while (rs.next()) {
                long billId = rs.getLong(1);
                long fincardId = rs.getLong(9);
                if (existKeys.contains(billId + "_" + fincardId)) {
                    continue; // 已处理，跳过
                }
                Object[] row = {
                    billId, rs.getString(2), rs.getLong(3), rs.getDate(4), rs.getDate(5),
                    rs.getString(6), rs.getString(7), rs.getLong(8), fincardId,
                    rs.getLong(10), rs.getLong(11), rs.getLong(12), rs.getLong(13),
                    rs.getLong(14), rs.getString(15)
                };
                fieldDataList.add(row);
                allBillIds.add(billId);
                // The field entry's physical card is collected so that its master can be looked up
                // together with the real-entry cards in one query.
                allFieldRealcardIds.add(rs.getLong(8));
            }
            return null;
        });
        // Nothing left to record once every pair is already present or no field entry exists.
        if (fieldDataList.isEmpty()) {
            return;
        }

        // ---- 第二步：查询实物分录 → 构建 (billid, mastercardid) → realentryid 映射 ----
        SqlBuilder realEntrySb = new SqlBuilder();
        // A bill's real entries hold the card before and after the change; both are kept so that
        // either one can match the field entry's card.
        realEntrySb.append("SELECT fid, fentryid, frealcardid, faftrealcardid FROM t_fa_changebillrealentry WHERE ");
        realEntrySb.appendIn("fid", allBillIds.toArray(new Long[0]));
        // fid → List<{entryId, realcardId, aftRealcardId}>
        Map<Long, List<long[]>> billRealEntryMap = new HashMap<>(allBillIds.size());
        Set<Long> allRealEntryCardIds = new HashSet<>(allBillIds.size() * 2);
        DB.query(FA, realEntrySb, rs -> {
            while (rs.next()) {
                long billId = rs.getLong(1);
                long entryId = rs.getLong(2);
                long realcardId = rs.getLong(3);
                long aftRealcardId = rs.getLong(4);
                billRealEntryMap.computeIfAbsent(billId, k -> new ArrayList<>())
                    .add(new long[]{entryId, realcardId, aftRealcardId});
                allRealEntryCardIds.add(realcardId);
                allRealEntryCardIds.add(aftRealcardId);
            }
            return null;
        });

        // ---- 第三步：查询 realcardid → mastercardid 映射（包含字段分录与实物分录的卡片） ----
        Set<Long> allCardIds = new HashSet<>(allFieldRealcardIds);
        allCardIds.addAll(allRealEntryCardIds);
        SqlBuilder masterSb = new SqlBuilder();
        masterSb.append("SELECT fid, fmasterid, fsourceflag FROM t_fa_card_real WHERE ");
        masterSb.appendIn("fid", allCardIds.toArray(new Long[0]));
        Map<Long, Long> cardToMaster = new HashMap<>(allCardIds.size());
        // 同时构建 realcardId → sourceflag 映射（用于 fsourceflag 字段）
        Map<Long, String> realcardSourceflagMap = new HashMap<>(allCardIds.size());
        // fsourceflag is kept per card for the report row; a card missing from this query later
        // gets an empty flag.
        DB.query(FA, masterSb, rs -> {
            while (rs.next()) {
                cardToMaster.put(rs.getLong(1), rs.getLong(2));
                realcardSourceflagMap.put(rs.getLong(1), rs.getString(3));
            }
            return null;
        });

        // ---- 第四步：构建 mastercardid → 实物分录 fentryid (per bill) ----
        // key: billid_mastercardid -> realentryid（后出现的覆盖先出现的）
        Map<String, Long> billMasterToEntryId = new HashMap<>(billRealEntryMap.size() * 2);
        // Both the before card and the after card of a real entry map to that entry under
        // billId_masterId. When several entries share a master, the one read last wins.
        for (Map.Entry<Long, List<long[]>> entry : billRealEntryMap.entrySet()) {
            long billId = entry.getKey();
            for (long[] realEntry : entry.getValue()) {
                long entryId = realEntry[0];
                long realcardId = realEntry[1];
                long aftRealcardId = realEntry[2];
                Long masterFromReal = cardToMaster.get(realcardId);
                Long masterFromAft = cardToMaster.get(aftRealcardId);
                if (masterFromReal != null) {
                    billMasterToEntryId.put(billId + "_" + masterFromReal, entryId);
                }
                if (masterFromAft != null) {
                    billMasterToEntryId.put(billId + "_" + masterFromAft, entryId);
                }
            }
        }

        // ---- 第五步：批量查询中间表和备份表 ----
        // 收集所有需要的 fentryid
        Set<Long> matchedEntryIds = new HashSet<>(fieldDataList.size());
        // Only entries that a field entry can reach through its card's master are collected, so
        // the financial query below is limited to them.
        for (Object[] row : fieldDataList) {
            long billId = (Long) row[0];
            long fieldRealcardId = (Long) row[7];
            Long fieldMasterid = cardToMaster.get(fieldRealcardId);
            if (fieldMasterid == null) continue;
            Long entryId = billMasterToEntryId.get(billId + "_" + fieldMasterid);
            if (entryId != null) {
                matchedEntryIds.add(entryId);
            }
        }
        // 批量查询 中间表 + 备份表，key: entryId_fincardId → [originalVal, accumDepre, monthDepre, decVal, bizPeriodId]
        Map<String, Object[]> finBackupMap = new HashMap<>(matchedEntryIds.size());
        if (!matchedEntryIds.isEmpty()) {
            SqlBuilder finSb = new SqlBuilder();
            finSb.append("SELECT fe.fentryid, fe.ffincardid, bak.foriginalval, bak.faccumdepre, bak.fmonthdepre, bak.fdecval, bak.fbizperiodid");
            finSb.append(" FROM t_fa_changebillfinentry fe");
            // The LEFT JOIN keeps financial entries that have no backup row. Their amounts fall
            // back to zero and their business period to 0, which never equals a matched period ID.
            finSb.append(" LEFT JOIN t_fa_changebak_fin bak ON bak.fid = fe.fbeforefininfo");
            finSb.append(" WHERE ");
            finSb.appendIn("fe.fentryid", matchedEntryIds.toArray(new Long[0]));
            DB.query(FA, finSb, rs -> {
                while (rs.next()) {
                    // The key entryId_fincardId ties each backup row to one financial card of the
                    // real entry.
                    String key = rs.getLong(1) + "_" + rs.getLong(2);
                    finBackupMap.put(key, new Object[]{
                        rs.getBigDecimal(3) != null ? rs.getBigDecimal(3) : BigDecimal.ZERO,
                        rs.getBigDecimal(4) != null ? rs.getBigDecimal(4) : BigDecimal.ZERO,
                        rs.getBigDecimal(5) != null ? rs.getBigDecimal(5) : BigDecimal.ZERO,
                        rs.getBigDecimal(6) != null ? rs.getBigDecimal(6) : BigDecimal.ZERO,
                        rs.getLong(7)
                    });
                }
                return null;
            });
        }

        // ---- 第六步：构建 OrgId → periodTypeId（主账簿） ----
        String bookSql = "SELECT forgid, facctperiodtypeid FROM t_fa_assetbook WHERE fismainbook = '1'";
        // Each org maps to the period type of its main book; if an org has several main-book rows,
        // the one read last wins.
        Map<Long, Long> orgPeriodTypeMap = DB.query(FA, bookSql, rs -> {
            Map<Long, Long> m = new HashMap<>(64);
            while (rs.next()) {
                m.put(rs.getLong(1), rs.getLong(2));
            }
            return m;
        });

        // ---- 第七步：预加载期间 ----
        Set<Long> periodTypeIds = new HashSet<>(orgPeriodTypeMap.values());
        List<Object[]> periodList = new ArrayList<>();
        if (!periodTypeIds.isEmpty()) {
            SqlBuilder periodSql = new SqlBuilder();
            periodSql.append("SELECT fid, ftypeid, fbegindate, fenddate FROM t_bd_period WHERE ");
            periodSql.appendIn("ftypeid", periodTypeIds.toArray(new Long[0]));
            // [0]periodId, [1]typeId, [2]begindate, [3]enddate
            periodList = DB.query(FA, periodSql, rs -> {
                List<Object[]> list = new ArrayList<>(64);
                while (rs.next()) {
                    list.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getDate(3), rs.getDate(4)});
                }
                return list;
            });
        }

        // ---- 第八步：组装插入数据 ----
        List<Object[]> insertParams = new ArrayList<>(fieldDataList.size());
        for (Object[] row : fieldDataList) {
            long billId = (Long) row[0];
            String billNo = (String) row[1];
            long orgId = (Long) row[2];
            Date auditDate = (Date) row[3];
            Date changeDate = (Date) row[4];
            String beforeValue = (String) row[5];
            String afterValue = (String) row[6];
            long realcardId = (Long) row[7];
            long fincardId = (Long) row[8];
            long depreuseId = (Long) row[9];
            long currencyId = (Long) row[10];
            long deleteModeId = (Long) row[11];
            long addModeId = (Long) row[12];
            long masterid = (Long) row[13];
            String rcNumber = (String) row[14];

            // A field entry is skipped when its card has no master, when no real entry of the bill
            // matches that master, or when no financial backup exists for its financial card.
            Long fieldMasterid = cardToMaster.get(realcardId);
            if (fieldMasterid == null) continue;

            // 获取 realentry fentryid
            Long entryId = billMasterToEntryId.get(billId + "_" + fieldMasterid);
            if (entryId == null) continue;

            // 获取财务信息
            String finKey = entryId + "_" + fincardId;
            Object[] backup = finBackupMap.get(finKey);
            if (backup == null) continue;

            BigDecimal originalVal = (BigDecimal) backup[0];
            BigDecimal accumDepre = (BigDecimal) backup[1];
            BigDecimal monthDepre = (BigDecimal) backup[2];
            BigDecimal decVal = (BigDecimal) backup[3];
            long bizPeriodId = (Long) backup[4];

            // period: 从变更单OrgId确定主账簿periodTypeId，再从期间表按日期匹配
            Long periodTypeId = orgPeriodTypeMap.get(orgId);
            long periodId = 0;
            // Uses the first period of the org's main-book type whose begin and end dates enclose
            // the change date, both boundaries included. Example: a change dated on a period's end
            // date still matches that period.
            if (periodTypeId != null && changeDate != null) {
                for (Object[] p : periodList) {
                    if (((Long) p[1]).longValue() == periodTypeId) {
                        Date begin = (Date) p[2];
                        Date end = (Date) p[3];
                        if (!changeDate.before(begin) && !changeDate.after(end)) {
                            periodId = (Long) p[0];
                            break;
                        }
                    }
                }
            }
            // Without a matching period the field entry gets no report rows.
            if (periodId == 0) continue;

            // When the backup was taken in the same period as the change, this month's
            // depreciation is removed from the accumulated amount. Example: accumulated 1000 and
            // monthly 100 give 900 in the same period and 1000 otherwise.
            BigDecimal dpreVal = (bizPeriodId == periodId) ? accumDepre.subtract(monthDepre) : accumDepre;

            // ---- 类型0: 按变更前资产类别冲减 ----
            long befAssetcat = 0;
            // A non-numeric before-value leaves category 0. Each field entry yields two rows:
            // change type "0" with negated amounts under the old category and the delete mode, and
            // change type "2" with positive amounts under the new category and the add mode, so
            // together they sum to zero.
            try { befAssetcat = Long.parseLong(beforeValue); } catch (Exception ignored) {}
            insertParams.add(new Object[]{
                billId, billNo, orgId, depreuseId, currencyId,
                periodId, realcardId, rcNumber, befAssetcat,
                "fa_change_finassetcat", realcardSourceflagMap.getOrDefault(realcardId, ""), "0", deleteModeId,
                originalVal.negate(), dpreVal.negate(), decVal.negate(),
                auditDate, changeDate, masterid, fincardId
            });

            // ---- 类型2: 按变更后资产类别新增 ----
            long aftAssetcat = 0;
            // A non-numeric after-value leaves category 0. Apart from the category, sign, change
            // type and mode, this row equals the one above.
            try { aftAssetcat = Long.parseLong(afterValue); } catch (Exception ignored) {}
            insertParams.add(new Object[]{
                billId, billNo, orgId, depreuseId, currencyId,
                periodId, realcardId, rcNumber, aftAssetcat,
                "fa_change_finassetcat", realcardSourceflagMap.getOrDefault(realcardId, ""), "2", addModeId,
                originalVal, dpreVal, decVal,
                auditDate, changeDate, masterid, fincardId
            });
        }

        if (!insertParams.isEmpty()) {
            String insertSql = "INSERT INTO t_fa_rpt_mediate ("
                    + "fid, fsourceid, fsourcebillno, forgid, fdepreuseid, fcurrencyid,"
                    + " fperiodid, frealcardid, fassetnumber,"
                    + " fassetcatid, fsourcetype, fsourceflag, fchangetype, fchangemodeid,"
                    + " foriginalvalchg, faddupdeprechg, fdecvalchg,"
                    + " fcreatedate, faccountingdate,"
                    + " fmasterid, ffincardid"
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            long[] pks = DB.genLongIds("t_fa_rpt_mediate", insertParams.size());
            List<Object[]> finalParams = new ArrayList<>(insertParams.size());
            for (int i = 0; i < insertParams.size(); i++) {
                Object[] p = insertParams.get(i);
                // Each row is shifted one place to the right so that the generated ID fills the
                // fid column; the other 20 values follow in column order.
                Object[] row = new Object[p.length + 1];
                row[0] = pks[i];
                System.arraycopy(p, 0, row, 1, p.length);
                finalParams.add(row);
            }
            DB.executeBatch(FA, insertSql, finalParams);
            log.info("升级资产类别（财务）变更价值变动记录完成，共插入 " + insertParams.size() + " 条");
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 获取或创建升级标识，返回基准时间
     * <p>首次执行时写入标识表并返回null（不按时间过滤），后续执行返回记录的时间。
     * 目的：创建时间晚于基准时间的数据视为自定义数据，直接跳过不执行业务逻辑。</p>
     */
    private Date getOrCreateUpgradeLog() {
        // The key ties the log row to this service. Its stored time becomes the creation-time
        // limit for the change-type and bill queries.
        String upgradeKey = "FaChangeTypeAndBillUpgradeService";

        SqlBuilder querySb = new SqlBuilder();
        querySb.append("SELECT fupgradetime FROM t_fa_version_upgrade_log WHERE fupgradekey = ?",
                upgradeKey);
        // Only the first matching row is read.
        Date upgradeTime = DB.query(FA, querySb, rs -> {
            if (rs.next()) {
                return rs.getTimestamp(1);
            }
            return null;
        });

        if (upgradeTime != null) {
            log.info("升级日志已存在，基准时间：" + upgradeTime);
            return upgradeTime;
        }

        // The first run stores the current time under the fixed fid 1 and returns null, so that
        // run processes all data. Every later run reads this time back and uses it as the limit.
        Date now = new Date();
        SqlBuilder insertSb = new SqlBuilder();
        insertSb.append("INSERT INTO t_fa_version_upgrade_log (fid, fupgradekey, fupgradetime) VALUES (?, ?, ?)",
                1L, upgradeKey, now);
        DB.execute(FA, insertSb);
        log.info("升级日志首次写入，基准时间：" + now);
        // 首次创建，返回 null 表示不按创建时间过滤，处理全部数据
        return null;
    }
}

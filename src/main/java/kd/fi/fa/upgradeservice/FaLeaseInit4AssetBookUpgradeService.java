/*
 * For each organization that has lease contracts but no row yet in t_fa_lease_init, creates a
 * lease initialization record and its localized names. upgrade finds those organizations and their
 * system switch dates, and queryOrgData supplies each organization's number and name.
 * genLeaseInitData builds one 18-column insert row per main asset book.
 * updateEnablePeriodAndSysSwitchDate then moves the enable period, current period and switch date
 * to the period that holds the contract's switch date. After that the rows are batch-inserted into
 * the main table and the localized table. The whole run uses one new transaction that is rolled
 * back on any exception.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.utils.FaFindPeriodHelper;

/**
 *
 * 新租赁期初录入统一版升级 --- 根据有租赁合同的组织自动生成租赁期初录入单
 *
 */
public class FaLeaseInit4AssetBookUpgradeService implements IUpgradeService {
    private static final DBRoute FA = DBRoute.of("fa");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The commit and the success flag come only after upgrade returns; on an exception the
        // transaction is marked for rollback.
        try (TXHandle h = TX.requiresNew()) {
            try {
                upgrade();
                h.commit();
                result.setSuccess(true);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setErrorInfo("FaLeaseInit4AssetBookUpgradeService_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
                h.markRollback();
            }
        }
        return result;
    }

    /**
     * 升级
     */
    private void upgrade() {
        SqlBuilder leaseSql = new SqlBuilder();
        // The NOT IN subquery skips organizations that already have an init row, so a rerun
        // creates no duplicates. An organization with several distinct switch dates returns
        // several rows, and the map keeps the last non-null date read.
        leaseSql.append("select forgid, fsysswitchdate from t_fa_lease_contract_new " +
                "group by forgid, fsysswitchdate having forgid not in (select forgid from t_fa_lease_init)");
        DataSet leaseDataSet = DB.queryDataSet(this.getClass().getName() + "_query_lease", FA, leaseSql);
        if (leaseDataSet.isEmpty()) {
            leaseDataSet.close();
            // 不存在租赁合同，不更新任何值到租赁期初申请单
            return;
        }

        Map<Long /*forgid*/, Date /*sysswitchdate*/> org2SysSwitchDateMap = new HashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        for (Row row : leaseDataSet) {
            Long orgId = row.getLong("forgid");
            orgIds.add(orgId);
            Date sysSwitchDate = row.getDate("fsysswitchdate");
            // Organizations with a null switch date stay in orgIds and keep the defaults from
            // their asset book.
            if (sysSwitchDate != null) {
                org2SysSwitchDateMap.put(orgId, sysSwitchDate);
            }
        }
        leaseDataSet.close();

        Map<Long, Object[]> org2NumberAndName = queryOrgData(orgIds);

        Map<Long, Object[]> org2LeaseInitObject = new HashMap<>(orgIds.size());
        Map<Long, Set<Long>> periodType2OrgSet = new HashMap<>(2);
        // orgId map leaseInitId
        Map<Long, Long> orgId2LeaseInitIdMap = new HashMap<>(orgIds.size());
        genLeaseInitData(org2SysSwitchDateMap, orgIds, org2NumberAndName, org2LeaseInitObject, periodType2OrgSet, orgId2LeaseInitIdMap);
        // Empty when none of the organizations has a main asset book, so nothing is inserted.
        if (org2LeaseInitObject.isEmpty()) {
            return;
        }

        updateEnablePeriodAndSysSwitchDate(org2SysSwitchDateMap, org2LeaseInitObject, periodType2OrgSet);

        String insertSql = "insert into t_fa_lease_init (fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, " +
                "fmodifytime, fmasterid, forgid, fperiodtypeid, fenableperiodid, fcurrentperiodid, fsystemswitchday, fbasecurrencyid, " +
                "fdepresystemid, fexchangetableid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Each row's element order matches the 18 columns listed in insertSql.
        DB.executeBatch(FA, insertSql, new ArrayList<>(org2LeaseInitObject.values()));

        List<Object[]> leaseInitLanguageObject = new ArrayList<>(orgIds.size());

        Set<Long> leaseInitOrgIds = org2LeaseInitObject.keySet();
        SqlBuilder orgLSql = new SqlBuilder();
        orgLSql.append("select fid, fpkid, flocaleid, fname from t_org_org_l where ");
        // Limited to organizations that received an init row, so every looked-up orgId has a
        // matching id.
        orgLSql.appendIn("fid", leaseInitOrgIds.toArray());
        DataSet orgLDataSet = DB.queryDataSet(this.getClass().getName() + "_query_org_l", DBRoute.base, orgLSql);
        for (Row orgL : orgLDataSet) {
            Long orgId = orgL.getLong("fid");
            String pkId = orgL.getString("fpkid");
            String localeId = orgL.getString("flocaleid");
            String name = orgL.getString("fname");
            // Writes one localized row per locale of the organization's name, reusing the
            // organization's fpkid for the new row.
            Long id = orgId2LeaseInitIdMap.get(orgId);
            Object[] objL = new Object[4];
            objL[0] = pkId;
            objL[1] = id;
            objL[2] = localeId;
            objL[3] = name;
            leaseInitLanguageObject.add(objL);
        }
        orgLDataSet.close();

        String insertLeaseInitL = "insert into t_fa_lease_init_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)";
        DB.executeBatch(FA, insertLeaseInitL, leaseInitLanguageObject);
    }

    private void genLeaseInitData(Map<Long, Date> org2SysSwitchDateMap, Set<Long> orgIds, Map<Long, Object[]> org2NumberAndName,
                                  Map<Long, Object[]> org2LeaseInitObject, Map<Long, Set<Long>> periodType2OrgSet, Map<Long, Long> orgId2LeaseInitIdMap) {
        SqlBuilder assetBookSql = new SqlBuilder();
        // The left join on period id and period type gives the begin date of the asset book's
        // enable period, or null when no match is found.
        assetBookSql.append("select a.fismainbook, a.forgid, a.fbasecurrencyid, a.fdepresystemid, a.fdepresystemid, a.fexchangetableid, a.facctperiodtypeid, a.fenableperiodid, " +
                "a.fcurrentperiodid, a.fcreatorid, a.fmodifierid, a.fcreatetime, a.fmodifytime, a.fmodifytime, b.fbegindate");
        assetBookSql.append(" from t_fa_assetbook a left join t_bd_period b on a.fenableperiodid = b.fid and a.facctperiodtypeid = b.ftypeid");
        assetBookSql.appendIn(" where forgid", orgIds.toArray());
        assetBookSql.append(" and fismainbook = '1'");

        DataSet assetBookDataSet = DB.queryDataSet(this.getClass().getName() + "_query_assetBook", FA, assetBookSql);

        // 一次性申请好id
        long[] ids = DBServiceHelper.genLongIds("t_fa_lease_init", orgIds.size());

        int i = 0;
        for (Row row : assetBookDataSet) {
            Long orgId = row.getLong("forgid");
            Long baseCurrencyId = row.getLong("fbasecurrencyid");
            Long depreSystemId = row.getLong("fdepresystemid");
            Long exchangeTableId = row.getLong("fexchangetableid");
            Long periodTypeId = row.getLong("facctperiodtypeid");
            Long enablePeriodId = row.getLong("fenableperiodid");
            Long currentPeriodId = row.getLong("fcurrentperiodid");
            Long creatorId = row.getLong("fcreatorid");
            Long modifierId = row.getLong("fmodifierid");
            Date createTime = row.getDate("fcreatetime");
            Date modifyTime = row.getDate("fmodifytime");
            Date enablePeriodBeginDate = row.getDate("fbegindate");

            // Only organizations with a switch date are grouped by period type for the later
            // period lookup.
            if (org2SysSwitchDateMap.containsKey(orgId)) {
                Set<Long> orgSet = periodType2OrgSet.computeIfAbsent(periodTypeId, k -> new HashSet<>(16));
                orgSet.add(orgId);
            }

            Object[] orgNumberAndName = org2NumberAndName.get(orgId);
            // 单据主键，单号(组织编码)，组织名称，单据状态，创建人，最后修改人，是否可用、创建时间、最后修改时间、masterid、org、账簿期间类型、账簿启用期间、当前期间、系统启用日期、账簿本位币、折旧体系、汇率表
            long id = ids[i];
            Object[] obj = new Object[18];
            obj[0] = id;
            obj[1] = orgNumberAndName[0];
            obj[2] = orgNumberAndName[1];
            // New records are written with status "C" and enabled flag "1".
            obj[3] = "C";
            obj[4] = creatorId;
            obj[5] = modifierId;
            obj[6] = "1";
            obj[7] = createTime;
            obj[8] = modifyTime;
            obj[9] = id;
            obj[10] = orgId;
            obj[11] = periodTypeId;
            obj[12] = enablePeriodId;
            obj[13] = currentPeriodId;
            // The enable period's begin date is the default system switch day; it is replaced when
            // the organization has its own switch date.
            obj[14] = enablePeriodBeginDate;
            obj[15] = baseCurrencyId;
            obj[16] = depreSystemId;
            obj[17] = exchangeTableId;
            org2LeaseInitObject.put(orgId, obj);
            orgId2LeaseInitIdMap.put(orgId, id);
            i++;
        }
        assetBookDataSet.close();
    }

    private void updateEnablePeriodAndSysSwitchDate(Map<Long, Date> org2SysSwitchDateMap, Map<Long, Object[]> org2LeaseInitObject,
                                                    Map<Long, Set<Long>> periodType2OrgSet) {
        // Without switch dates, every row keeps the asset book's periods and dates.
        if (org2SysSwitchDateMap.isEmpty()) {
            return;
        }

        Map<Long, Long> org2PeriodMap = new HashMap<>(org2SysSwitchDateMap.size());
        // 1、查询期间
        for (Map.Entry<Long, Set<Long>> entry : periodType2OrgSet.entrySet()) {
            Long periodTypeId = entry.getKey();
            Set<Long> orgIdSet = entry.getValue();
            // One helper per period type, reused for all organizations of that type.
            FaFindPeriodHelper faFindPeriodHelper = new FaFindPeriodHelper(periodTypeId);
            for (Long orgId : orgIdSet) {
                Long periodIdByDate = faFindPeriodHelper.findPeriodIdByDate(org2SysSwitchDateMap.get(orgId));
                org2PeriodMap.put(orgId, periodIdByDate);
            }
        }

        for (Map.Entry<Long, Long> entry : org2PeriodMap.entrySet()) {
            Long orgId = entry.getKey();
            Long periodId = entry.getValue();
            // Every orgId here came from an asset book row, so the insert row exists.
            Object[] obj = org2LeaseInitObject.get(orgId);
            // 启用期间改为系统切换日期所在期间，当前期间至少为启用期间
            obj[12] = periodId;
            // Unboxes the stored Long; the current period is raised to at least the new enable
            // period. Example: current 1005 and switch period 1008 give a current period of 1008.
            long currentPeriodId = (long) obj[13];
            if (currentPeriodId < periodId) {
                obj[13] = periodId;
            }
            // Also overwrites the default begin date in column 14 with the organization's own
            // switch date.
            obj[14] = org2SysSwitchDateMap.get(orgId);
        }
    }

    /**
     * Returns organization id to {number, name}, which genLeaseInitData places in columns 1 and 2.
     */
    private Map<Long, Object[]> queryOrgData(Set<Long> orgIds) {
        SqlBuilder orgSql = new SqlBuilder();
        orgSql.append("select fid, fname, fnumber from t_org_org where ");
        orgSql.appendIn("fid", orgIds.toArray());
        DataSet orgDataSet = DB.queryDataSet(this.getClass().getName() + "_query_org", DBRoute.base, orgSql);
        Map<Long, Object[]> org2NumberAndName = new HashMap<>(orgIds.size());
        for (Row row : orgDataSet) {
            Long orgId = row.getLong("fid");
            String name = row.getString("fname");
            String number = row.getString("fnumber");
            Object[] obj = new Object[2];
            obj[0] = number;
            obj[1] = name;
            org2NumberAndName.put(orgId, obj);
        }
        orgDataSet.close();
        return org2NumberAndName;
    }

}

/*
 * Reassigns the contract version stamp on each lease interest-detail entry, using the effective
 * dates of change bills with status C that touch payment rules or discount rate. A first pass over
 * those bills, in creation order, builds a list of effective dates per contract. A second pass
 * reads every interest entry of those contracts and picks the latest effective date not after the
 * entry's date, formatted yyyyMMdd, or "0" if there is none. Updates go out in batches of 1000 and
 * are committed once at the end; any exception rolls everything back.
 */
package kd.fi.fa.upgradeservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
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
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * 根据租赁合同变更单生效日期，修正利息明细表唯一标记(版本号)
 *
 */
public class FaUpdateLeaseInterestVersionServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String version, String label, String sqlName, String fileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        DBRoute faRoute = DBRoute.of("fa");
        String DATE_FORMAT = "yyyyMMdd";
        TXHandle ts = TX.requiresNew();
        try {
            String queryLeaseChangeBils = "select C.fbefcontractid,C.faftcontractid,C.feffectivedate,AFTL.fversion aftversion,AFTL.fsettlesharesrcid aftsettlesharesrcid,NEWL.fid newcontractid,NEWL.fnumber,NEWL.fversion newversion from t_fa_lease_change_bill C left join t_fa_lease_chg_items TS on C.fid =TS.fid left join t_fa_change_item T on T.fid = TS.fbasedataid left join t_fa_lease_contract_new AFTL on C.faftcontractid = AFTL.fid left join t_fa_lease_contract_new NEWL on C.fleasecontractid= NEWL.fid where T.fnumber in ('payruleentryentity','discountrate') and T.ftopic = 'fa_lease_contract'and C.fbillstatus = 'C'order by C.fcreatetime;";
            String updateInterestDetailEntry = "update t_fa_interest_detail_e set fcontractversion = ? where fentryid = ?;";
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            int paramMaxSize = 1000;
            DataSet leaseChangeBilDs = DB.queryDataSet("FaUpdateLeaseInterestVersionServiceImpl",
                    faRoute, queryLeaseChangeBils);
            Set<Long> contracts = new HashSet<>(32);
            List<Object[]> updateParams = new ArrayList<>(32);
            //利息明细表数据只需保证同一合同日期在变更单生效日期在一个更新版本区间
            Map<Long,List<Date>> effectiveDateMap = new HashMap<>(32);
            for (Row row : leaseChangeBilDs) {
                Long aftcontractid = row.getLong("faftcontractid");
                String aftversion = row.getString("aftversion");
                Date effectiveDate = row.getDate("feffectivedate");
                Long newContractId = row.getLong("newcontractid");
                String newversion = row.getString("newversion");
                contracts.add(aftcontractid);
                contracts.add(newContractId);
                // Versions are compared as strings; for eight-digit yyyyMMdd values, string order
                // matches date order.
                String effectiveDateVersion = dateFormat.format(effectiveDate);
                List<Date> aftEffectiveDateList = effectiveDateMap.get(aftcontractid);
                List<Date> newEffectiveDateList =  effectiveDateMap.get(newContractId);
                if(newversion == null){
                    newversion = "";
                }
                if(aftversion == null){
                    aftversion = "";
                }
                // The bill's effective date is kept for its contract only when that contract's
                // version is not earlier than the date. A null version becomes empty text and so
                // never qualifies; the same holds for the after-change contract below.
                if(newversion.compareTo(effectiveDateVersion)>=0){
                    newEffectiveDateList = newEffectiveDateList == null ? new ArrayList<>(16) : newEffectiveDateList;
                    newEffectiveDateList.add(effectiveDate);
                    effectiveDateMap.put(newContractId,newEffectiveDateList);
                }
                aftEffectiveDateList = aftEffectiveDateList == null ? new ArrayList<>(16) : aftEffectiveDateList;
                // Copies to the after-change contract every date collected so far for the bill's
                // contract that is not later than the after-change version. Because the collected
                // list grows across rows, a date can be copied again on later rows. For example,
                // with collected dates d1 < d2 and the after-change version between them, only d1
                // is copied.
                List<Date> allLeaseChangeEffectiveDates = effectiveDateMap.get(newContractId);
                if(allLeaseChangeEffectiveDates!=null){
                    for (Date date : allLeaseChangeEffectiveDates) {
                        String newDate = dateFormat.format(date);
                        if(aftversion.compareTo(newDate)>=0){
                            aftEffectiveDateList.add(date);
                            effectiveDateMap.put(aftcontractid,aftEffectiveDateList);
                        }
                    }
                }
            }
            leaseChangeBilDs.close();
            List<Object> contractList = new ArrayList<>(32);
            contractList.addAll(contracts);
            // With no change bills there is nothing to query and no commit; the finally block
            // still closes the transaction.
            if (!contractList.isEmpty()) {
                SqlBuilder queryInterestDetail = new SqlBuilder();
                queryInterestDetail.append("select D.fid,E.fdate,E.fentryid,L.fid contractId,L.fnumber from t_fa_interest_detail_e E "
                            +"left join t_fa_interest_detail D on E.fid = D.fid "
                            +"left join t_fa_lease_contract_new L on D.fleasecontractid = L.fid where");
                queryInterestDetail.appendIn("L.fid", contractList);
                DataSet queryInterestDetailDs = DB.queryDataSet(getClass().getName(), faRoute, queryInterestDetail);
                for (Row row : queryInterestDetailDs) {
                    Long interestEntryId = row.getLong("fentryid");
                    Long contractId = row.getLong("contractId");
                    Date date = row.getDate("fdate");
                    // Entries of contracts absent from the map, or whose list is empty, get no
                    // update.
                    if(effectiveDateMap.containsKey(contractId)){
                        List<Date> dates = effectiveDateMap.get(contractId);
                        if (dates!=null&&dates.size()!=0){
                            dates.sort(Comparator.naturalOrder());
                            // Worked case with sorted dates d1 < d2 < d3: an entry before d1 keeps
                            // "0"; one on d1 or between d1 and d2 gets d1; one on d2 gets d2; one
                            // on or after d3 gets d3.
                            String updateVersion = "0";
                            Date dataEffectivMax = dates.get(dates.size()-1);
                            // This covers entries strictly after the last date; an entry exactly
                            // on it is caught by the equality test in the loop.
                            if(DateUtil.compareDate(date, dataEffectivMax)>0){
                                updateVersion = dateFormat.format(dataEffectivMax);
                            }
                            for (int i = 0; i < dates.size(); i++) {
                                int x = i+1;
                                Date dateNow = dates.get(i);
                                if(x<dates.size()){
                                    Date dateNext = dates.get(x);
                                    if(DateUtil.compareDate(date, dateNow)>0 && DateUtil.compareDate(date, dateNext)< 0){
                                        updateVersion = dateFormat.format(dateNow);
                                    }
                                }
                                if(DateUtil.compareDate(date, dateNow)==0){
                                    updateVersion = dateFormat.format(dateNow);
                                }
                            }
                            Object[] param = { updateVersion,interestEntryId };
                            updateParams.add(param);
                            // Flushes every 1000 parameter sets to bound batch size; the remainder
                            // goes out after the loop.
                            if (updateParams.size() == paramMaxSize) {
                                DB.executeBatch(faRoute, updateInterestDetailEntry, updateParams);
                                updateParams.clear();
                            }
                        }
                    }
                }
                queryInterestDetailDs.close();
                if (!updateParams.isEmpty()) {
                    DB.executeBatch(faRoute, updateInterestDetailEntry, updateParams);
                }
                // The single commit after all batches means a failure in any batch undoes the
                // earlier ones too.
                ts.commit();
            }
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(e.getMessage());
            upgradeResult.setLog("interestDetail update failed :" + ThrowableHelper.toString(e));

            ts.markRollback();
        } finally {
            ts.close();
        }

        return upgradeResult;
    }

}

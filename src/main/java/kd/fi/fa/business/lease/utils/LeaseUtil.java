/*
 * Lease helpers: whether a contract is a stock contract under the revised lease standard, and the
 * back-fill of the accounting period on interest detail lines and rent settlements that have none.
 * The period is the one of the contract organization's period type (t_fa_lease_init) that holds the
 * row's date; rows whose period is not found keep 0.
 */
package kd.fi.fa.business.lease.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.common.util.DateUtil;

public class LeaseUtil {

    /**
     * 新租赁准则首次执行日 2021-01-01
     */
    private static final Date NEW_LEASE_STANDARD_FIRST_EXECUTION_DATE = new GregorianCalendar(2021, 0, 1).getTime();

    /**
     * A contract that is not exempt and whose lease term starts before the first-execution date.
     */
    public static boolean isStockContract(Date leaseTermStartDate, boolean isExempt) {
        return !isExempt && DateUtil.compareDate(leaseTermStartDate, NEW_LEASE_STANDARD_FIRST_EXECUTION_DATE) < 0;
    }

    public static void upgradeLeaseInterestDetailPeriod() {
        upgradePeriod("select e.fentryid, e.fdate, i.fperiodtypeid from t_fa_interest_detail_e e"
                        + " inner join t_fa_interest_detail d on e.fid = d.fid"
                        + " inner join t_fa_lease_contract_new c on d.fleasecontractid = c.fid"
                        + " inner join t_fa_lease_init i on c.forgid = i.forgid where e.fperiodid = ?",
                "update t_fa_interest_detail_e set fperiodid = ? where fentryid = ?");
    }

    public static void upgradeRentSettlePeriod() {
        upgradePeriod("select s.fid, s.fbizdate, i.fperiodtypeid from t_fa_lease_rent_settle s"
                        + " inner join t_fa_lease_contract_new c on s.fleasecontractid = c.fid"
                        + " inner join t_fa_lease_init i on c.forgid = i.forgid where s.fperiodid = ?",
                "update t_fa_lease_rent_settle set fperiodid = ? where fid = ?");
    }

    /**
     * The query gives, for each row with period 0: its id, its date and its period type id; the
     * update takes the period id and the row id.
     */
    private static void upgradePeriod(String querySql, String updateSql) {
        List<Object[]> rows = DB.query(FaConstants.faDBRoute, querySql, new Object[]{0L}, rs -> {
            List<Object[]> list = new ArrayList<>(64);
            while (rs.next()) {
                list.add(new Object[]{rs.getLong(1), rs.getTimestamp(2), rs.getLong(3)});
            }
            return list;
        });
        Map<Long, FaFindPeriodHelper> helperMap = new HashMap<>(8);
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Long periodTypeId = (Long) row[2];
            FaFindPeriodHelper helper = helperMap.computeIfAbsent(periodTypeId, FaFindPeriodHelper::new);
            Long periodId = helper.findPeriodIdByDate((Date) row[1]);
            if (periodId != 0L) {
                params.add(new Object[]{periodId, row[0]});
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(FaConstants.faDBRoute, updateSql, params);
        }
    }
}

/*
 * Finds the accounting period that holds a date. The periods of one period type are read from
 * t_bd_period once, when the helper is built; a lookup compares calendar days only.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.fa.common.util.DateUtil;

public class FaFindPeriodHelper {

    /**
     * Each element: 0 fid, 1 fbegindate, 2 fenddate.
     */
    private final List<Object[]> periods;

    public FaFindPeriodHelper(Long periodTypeId) {
        String sql = "select fid, fbegindate, fenddate from t_bd_period where ftypeid = ?";
        periods = DB.query(FaConstants.faDBRoute, sql, new Object[]{periodTypeId}, rs -> {
            List<Object[]> list = new ArrayList<>(64);
            while (rs.next()) {
                list.add(new Object[]{rs.getLong("fid"), rs.getTimestamp("fbegindate"), rs.getTimestamp("fenddate")});
            }
            return list;
        });
    }

    /**
     * The id of the period whose begin and end days hold the date, or 0 when none does (or the
     * date is null).
     */
    public Long findPeriodIdByDate(Date date) {
        for (Object[] period : periods) {
            if (date != null && DateUtil.compareDate((Date) period[1], date) <= 0
                    && DateUtil.compareDate(date, (Date) period[2]) <= 0) {
                return (Long) period[0];
            }
        }
        return 0L;
    }
}

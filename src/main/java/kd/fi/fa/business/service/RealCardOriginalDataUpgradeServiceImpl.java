/*
 * Real cards without an original currency take the currency and original value of their latest fin
 * card in the main book (the depreciation use marked default) as original currency and amount.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.fa.business.utils.FaConstants;

public class RealCardOriginalDataUpgradeServiceImpl {

    public void executeUpgradeService() {
        String querySql = "select r.fid, f.fcurrencyid, f.foriginalval from t_fa_card_real r"
                + " inner join t_fa_card_fin f on f.frealcardid = r.fid"
                + " inner join t_fa_depreuse d on f.fdepreuseid = d.fid"
                + " where r.foricurrencyid = ? and f.fendperiodid = ? and d.fdefault = ?";
        // Each element: the update's parameters, 0 currency, 1 amount, 2 real card id.
        List<Object[]> params = DB.query(FaConstants.faDBRoute, querySql, new Object[]{0L, FaConstants.END_PERIOD_LATEST, "1"}, rs -> {
            List<Object[]> list = new ArrayList<>(64);
            while (rs.next()) {
                list.add(new Object[]{rs.getLong("fcurrencyid"), rs.getBigDecimal("foriginalval"), rs.getLong("fid")});
            }
            return list;
        });
        if (!params.isEmpty()) {
            DB.executeBatch(FaConstants.faDBRoute,
                    "update t_fa_card_real set foricurrencyid = ?, foriamount = ? where fid = ?", params);
        }
    }
}

/*
 * Historical fin cards without a "needs depreciation" flag take the depreciation flag of their real
 * card's use status.
 */
package kd.fi.fa.business.utils;

import kd.bos.db.DB;

public class FaHisFinIsneeddepreUpgradeUtil {

    public static void hisFinIsneeddepreUpgrade() {
        String useStatusOfRealCard = " from t_fa_card_real r inner join t_fa_usestatus u on r.fusestatusid = u.fid"
                + " where r.fid = t_fa_card_fin.frealcardid";
        DB.execute(FaConstants.faDBRoute, "update t_fa_card_fin set fisneeddepre = (select u.fisdepre" + useStatusOfRealCard
                + ") where fisneeddepre is null and exists (select 1" + useStatusOfRealCard + ")");
    }
}

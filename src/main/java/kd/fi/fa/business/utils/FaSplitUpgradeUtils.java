/*
 * Repairs split cards: a fin card whose real-card master id differs from the master id of its real
 * card takes that master id.
 */
package kd.fi.fa.business.utils;

import kd.bos.db.DB;

public class FaSplitUpgradeUtils {

    public static void upgradeErrorRealMasterId() {
        DB.execute(FaConstants.faDBRoute, "update t_fa_card_fin set frealcardmasterid ="
                + " (select r.fmasterid from t_fa_card_real r where r.fid = t_fa_card_fin.frealcardid)"
                + " where exists (select 1 from t_fa_card_real r where r.fid = t_fa_card_fin.frealcardid"
                + " and r.fmasterid <> t_fa_card_fin.frealcardmasterid)");
    }
}

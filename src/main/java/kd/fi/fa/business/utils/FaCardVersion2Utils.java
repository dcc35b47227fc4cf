/*
 * Brings cards to the 2.0 layout: a real card without a master id becomes its own master, a fin
 * card without a real-card master id takes the master id of its real card, and a fin card without
 * an end period is marked as the latest version.
 */
package kd.fi.fa.business.utils;

import kd.bos.db.DB;

public class FaCardVersion2Utils {

    public static void upgradeFaCardVersion2() {
        DB.execute(FaConstants.faDBRoute, "update t_fa_card_real set fmasterid = fid where fmasterid = ?", new Object[]{0L});
        DB.execute(FaConstants.faDBRoute, "update t_fa_card_fin set frealcardmasterid ="
                + " (select r.fmasterid from t_fa_card_real r where r.fid = t_fa_card_fin.frealcardid)"
                + " where frealcardmasterid = ? and exists (select 1 from t_fa_card_real r where r.fid = t_fa_card_fin.frealcardid)",
                new Object[]{0L});
        DB.execute(FaConstants.faDBRoute, "update t_fa_card_fin set fendperiodid = ? where fendperiodid = ?",
                new Object[]{FaConstants.END_PERIOD_LATEST, 0L});
    }
}

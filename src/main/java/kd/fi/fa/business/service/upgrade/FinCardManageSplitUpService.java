/*
 * Fin cards without an asset category take the asset category of their real card.
 */
package kd.fi.fa.business.service.upgrade;

import kd.bos.db.DB;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.service.upgrade.DataUpgradeService;

public class FinCardManageSplitUpService implements DataUpgradeService {

    @Override
    public void upgrade() {
        DB.execute(FaConstants.faDBRoute, "update t_fa_card_fin set fassetcatid ="
                + " (select r.fassetcatid from t_fa_card_real r where r.fid = t_fa_card_fin.frealcardid)"
                + " where fassetcatid = ? and exists (select 1 from t_fa_card_real r where r.fid = t_fa_card_fin.frealcardid)",
                new Object[]{0L});
    }
}

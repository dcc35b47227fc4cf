/*
 * Extends permission settings for several fa entities. For each entity it names one existing
 * permission item and a set of new items, and hands both to
 * FaPermissionUpgradeServiceImpl.addPermItemsByExistPermItem. All calls run in the transaction
 * named accountmappingversion and are committed together after the last one. A throwable in any
 * call marks rollback for all; an Exception is then reported with its stack trace, while an Error
 * propagates.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.upgradeservice.util.FaPermissionUpgradeServiceImpl;

public class FaUpdatePermissionItemUpgradeService implements IUpgradeService {
    private final static Log log = LogFactory.getLog(FaUpdatePermissionItemUpgradeService.class);
    /**
     * This is the third segment of every existing-item key, and it is also passed again as its own
     * argument to the helper.
     */
    private static final String FA = "83bfebc800001aac";
    private static final String SELECT = "47150e89000000ac";
    private static final String UPDATE = "4715a0df000000ac";
    private static final String GENERATEVOUCHER = "/LRTO/JV2TYZ";
    private static final String TRACEVOUCHER = "0F5H0E/N0+8K";
    private static final String PREVIEWVOUCHER = "0DYOZWNS6+NX";
    private static final String DELETEVOUCHER = "/LSMQBAL/70Y";
    private static final String DELETEFINCARD = "06DO6U/WKDXC";
    private static final String UPSELECT = "0K6+MBJ9Z/Y3";
    private static final String SWITCHDYNAMICALGORITHM = "2T+HKDQ5PE08";
    private static final String TRACEFINCARD = "2T+=XTA8/=I/";


    public UpgradeResult beforeExecuteSqlWithResult(String version, String label, String sqlName, String fileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            TXHandle h = TX.required("accountmappingversion");
            try {
                this.updatePermission("fa_depre_sum", SELECT, GENERATEVOUCHER, TRACEVOUCHER, PREVIEWVOUCHER,DELETEVOUCHER);
                this.updatePermission("fa_asset_devalue", SELECT, GENERATEVOUCHER, TRACEVOUCHER, PREVIEWVOUCHER,DELETEVOUCHER);

                this.updatePermission("fa_card_fin", SELECT, UPSELECT, PREVIEWVOUCHER, TRACEVOUCHER);

                this.updatePermission("fa_initcard_real", SELECT, DELETEFINCARD, TRACEFINCARD);

                this.updatePermission("fa_initcard_fin", SELECT, UPSELECT);
                // fa_initcard_fin gets two calls because each call keys on a single existing item:
                // SELECT leads to UPSELECT, and UPDATE leads to SWITCHDYNAMICALGORITHM.
                this.updatePermission("fa_initcard_fin", UPDATE, SWITCHDYNAMICALGORITHM);
                this.updatePermission("fa_change_dept", SELECT, UPSELECT);

                log.info("UPGRADE_PERMISSION_SUCCESS");
                h.commit();
            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            } finally {
                if (h != null) {
                    h.close();
                }

            }
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            log.info("UPGRADE_PERMISSION_ERROR");
            upgradeResult.setErrorInfo("UPGRADE_PERMISSION_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return upgradeResult;
    }
    /**
     * Builds a one-element list holding the existing-item key, then passes it with the entity
     * name, the FA constant and the new items to a fresh helper instance created on every call.
     */
    private void updatePermission(String entityName, String permItem,String...newPermItem){
        FaPermissionUpgradeServiceImpl upgradeService = new FaPermissionUpgradeServiceImpl();
        List<String> existPermInfoList = new ArrayList<>(1);
        // The key layout is item, entity and FA joined by "_split_"; for fa_change_dept the key is
        // SELECT + "_split_" + "fa_change_dept" + "_split_" + FA.
        existPermInfoList.add(String.join("_split_", permItem, entityName, FA));
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        List<String> newPermItemList = Arrays.asList(newPermItem);

        upgradeService.addPermItemsByExistPermItem(existPermInfoList, entityName, FA, newPermItemList);

    }
}

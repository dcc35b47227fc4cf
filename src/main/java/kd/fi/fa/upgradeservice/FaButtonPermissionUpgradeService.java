/*
 * Extends button permissions on several fixed-asset forms, keyed on the view permission a role
 * already holds on that form. Each updatePermission call builds the key for the existing
 * permission and passes it, with the new items, to FaPermissionUpgradeServiceImpl. All calls share
 * one transaction, so a failure on any form rolls back the grants for every form.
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

public class FaButtonPermissionUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(FaButtonPermissionUpgradeService.class);
    /**
     * This app identifier is used twice: inside the existing-permission key and as the app
     * argument of the grant call.
     */
    private static final String FA = "83bfebc800001aac";
    //对应查看资料的按钮
    private static final String SELECT = "47150e89000000ac";
    //追踪下推
    private static final String TRACK_DOWN = "0K6+MBJ9Z/Y2";
    //查看影像
    private static final String IMAGE_REVIEW = "/KT4ZAX6VRY0";
    //查看流程图
    private static final String VIEW_FLOWCHART = "0K6+MBJ9Z+KL";
    //提交
    private static final String SUBMIT = "804f6478000000ac";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try (TXHandle h = TX.required("accountmappingversion")) {
            try {
                // 固定资产卡片：追踪下推
                updatePermission("fa_card_real", TRACK_DOWN);
                // The engineering bill also gets track-down, and both dispatch forms get image
                // review.
                updatePermission("fa_engineeringbill", TRACK_DOWN);
                updatePermission("fa_dispatch_in", IMAGE_REVIEW);
                updatePermission("fa_dispatch", IMAGE_REVIEW);
                // 实物请购单: 提交、查看流程图
                updatePermission("fa_asset_requisition", SUBMIT, VIEW_FLOWCHART);
                // 资产申请单: 查看流程图
                updatePermission("fa_asset_apply", VIEW_FLOWCHART);

                log.info("UPGRADE_PERMISSION_SUCCESS");
                h.commit();
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        } catch (Exception e) {
            // Errors are logged under a fixed tag, and the full stack trace goes into errorInfo.
            result.setSuccess(false);
            log.info("UPGRADE_PERMISSION_ERROR");
            result.setErrorInfo("UPGRADE_PERMISSION_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    // 拥有查看权限的角色同时获得新的权限项
    private void updatePermission(String entityName, String... newPermItem) {
        // A new implementation object is created for every form processed.
        FaPermissionUpgradeServiceImpl upgradeService = new FaPermissionUpgradeServiceImpl();
        List<String> existPermInfoList = new ArrayList<>(1);
        // The key joins the view item, the form and the app with "_split_". For the dispatch form
        // it is SELECT + "_split_" + "fa_dispatch" + "_split_" + FA.
        existPermInfoList.add(String.join("_split_", SELECT, entityName, FA));
        // Varargs let one call grant several items, as the requisition form receives SUBMIT and
        // VIEW_FLOWCHART together.
        List<String> newPermItemList = Arrays.asList(newPermItem);
        upgradeService.addPermItemsByExistPermItem(existPermInfoList, entityName, FA, newPermItemList);
    }
}

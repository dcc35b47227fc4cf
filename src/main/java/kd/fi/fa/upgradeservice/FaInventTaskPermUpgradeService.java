/*
 * Before the upgrade SQL runs, adds five permission items for the fa_inventory_task entity by
 * calling PermissionUpgradeServiceImpl.addPermItemsByExistPermItem once with the whole list. No
 * transaction is opened here; a failure from the call is reported as an unsuccessful result with
 * only the exception message, not the stack trace.
 */
package kd.fi.fa.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description  固定资产盘点任务建模-新增控制权限项
 */
public class FaInventTaskPermUpgradeService implements IUpgradeService {

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        PermissionUpgradeServiceImpl service = new PermissionUpgradeServiceImpl();
        List<String> permItems = new ArrayList<>(5);
        permItems.add("804f6478000000ac");
        permItems.add("80513207000000ac");
        permItems.add("47162f66000000ac");
        permItems.add("47165e8e000000ac");
        permItems.add("0K6+MBJ9Z+KL");

        UpgradeResult result = new UpgradeResult();
        try {
            // 批量授权
            service.addPermItemsByExistPermItem("47150e89000000ac", "fa_inventory_task", "83bfebc800001aac", "fa_inventory_task", "83bfebc800001aac", permItems);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }
        return result;
    }

}

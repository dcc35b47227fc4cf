/*
 * Holds permission item ids shared by upgrade services and one helper that copies an existing
 * permission onto new items. Subclasses pass their own PermissionUpgradeServiceImpl and entity ids
 * to addPermission. The app id in FA is used as both source and target app, so every copy stays
 * inside that one app.
 */
package kd.fi.fa.upgradeservice.permitem;

import java.util.Arrays;
import java.util.List;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;

/**
 * Holds no state; subclasses use it only for the constants and addPermission.
 */
public class AbstractPerItemUpgradeService {

    public static final String FA = "83bfebc800001aac";
    public static final String DHC = "0HAJN6NF6DOV";
    public static final String VIEW = "47150e89000000ac";
    public static final String PRINT = "4730fc9e000000ac";
    public static final String IMPORT = "4730fc9f000003ae";
    public static final String TRACK_DOWN = "0K6+MBJ9Z/Y2";
    public static final String IMAGE_REVIEW = "/KT4ZAX6VRY0";
    public static final String VIEW_FLOWCHART = "0K6+MBJ9Z+KL";
    public static final String PUSH = "4730fc9f000002ae";
    public static final String EXPORT = "4730fc9f000004ae";
    public static final String PREVIEW_VOUCHER = "0DYOZWNS6+NX";
    public static final String TRACE_VOUCHER = "0F5H0E/N0+8K";
    public static final String INDIVIDUATION = "0DYOW+U/0B9B";
    public static final String ASSIGN = "80513208000000ac";
    public static final String ENABLE = "4730fc5d000000ac";
    public static final String DISABLE = "47160c2b000000ac";
    public static final String FA_ASSIGN_MISSION = "4ZTIOEY59W7H";
    public static final String FA_CLOSE_TASK = "4ZTJ0HD=S1QI";
    public static final String FA_OPEN_TASK = "4ZTJ610I+H7M";
    public static final String FA_INVENTORY_PUSH = "4ZTKYA98RSQZ";
    public static final String FA_DELETE_TARGET = "4ZTL5KS6=XI2";

    // 附件权限项代码
    // 查看附件
    public static final String QXX_ATTACH_001 = "2NJ5SR4NUEJ=";
    // 新增附件
    public static final String QXX_ATTACH_003 = "2NJ5VA7D2ONF";
    // 删除附件
    public static final String QXX_ATTACH_004 = "2NJ5W8AA040D";
    // 移动附件
    public static final String QXX_ATTACH_005 = "2NJ5XVVCMBCL";
    // 下载附件
    public static final String QXX_ATTACH_006 = "2NJ5YJOIS+MJ";
    // 是否允许批量下载
    public static final String QXX_ATTACH_007 = "2NJ5ZK67OB2T";
    // 附件重命名
    public static final String QXX_ATTACH_008 = "2NJ6+I0X0CJ8";
    // 附件操作
    public static final List<String> ATTACH_PERM = Arrays.asList(QXX_ATTACH_001, QXX_ATTACH_003,
            QXX_ATTACH_004, QXX_ATTACH_005, QXX_ATTACH_006, QXX_ATTACH_007, QXX_ATTACH_008);

    public static final String SUBMIT = "804f6478000000ac";
    public static final String UNSUBMIT = "80513207000000ac";
    public static final String AUDIT = "47162f66000000ac";
    public static final String UNAUDIT = "47165e8e000000ac";

    /**
     * Passes existPermItemId on existEntityTypeId as the source and newPermItemIds on
     * newEntityTypeId as the targets to addPermItemsByExistPermItem. FA is given for both app
     * arguments, so callers cannot target another app.
     */
    public void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemId,
                                 String existEntityTypeId, String newEntityTypeId, String... newPermItemIds) {
        // Both checks matter. A caller that lists no ids after the entity ids gets an empty array,
        // not null, and an explicit null array takes the other branch. In either case the service
        // is never called.
        if (null == newPermItemIds || newPermItemIds.length == 0) {
            return;
        }
        permissionUpgradeService.addPermItemsByExistPermItem(existPermItemId, existEntityTypeId,
                FA, newEntityTypeId, FA, Arrays.asList(newPermItemIds));
    }
}

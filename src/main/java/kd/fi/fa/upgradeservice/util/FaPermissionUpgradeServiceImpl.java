/*
 * Grants new permission items on an entity to every role that holds an existing one. Each entry of
 * the existing list is item_split_entity_split_app; the platform copies that permission onto the
 * new items of the given entity and app.
 */
package kd.fi.fa.upgradeservice.util;

import java.util.List;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;

public class FaPermissionUpgradeServiceImpl {

    private static final String SPLIT = "_split_";

    public void addPermItemsByExistPermItem(List<String> existPermInfoList, String entityName, String appId,
                                            List<String> newPermItemList) {
        PermissionUpgradeServiceImpl permService = new PermissionUpgradeServiceImpl();
        for (String existPermInfo : existPermInfoList) {
            // 0 permission item, 1 entity, 2 app
            String[] info = existPermInfo.split(SPLIT);
            permService.addPermItemsByExistPermItem(info[0], info[1], info[2], entityName, appId, newPermItemList);
        }
    }
}

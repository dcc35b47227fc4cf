/*
 * Names the logger of the permission item upgrades; it has no members.
 */
package kd.fi.fa.upgradeservice.permitem;

public class PermItemUpgradeService1 {
}

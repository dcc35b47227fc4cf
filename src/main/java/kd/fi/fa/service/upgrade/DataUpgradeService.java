/*
 * A data upgrade that FaServiceFactory hands out by name.
 */
package kd.fi.fa.service.upgrade;

public interface DataUpgradeService {

    void upgrade();
}

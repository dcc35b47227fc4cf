/*
 * Rent settlement status of a lease contract.
 */
package kd.fi.fa.business.enums.lease;

public enum LeaseContractRentSettleStatus {
    /** settlement needed, none yet */
    A,
    /** no settlement needed */
    B,
    /** settlement needed and present */
    C
}

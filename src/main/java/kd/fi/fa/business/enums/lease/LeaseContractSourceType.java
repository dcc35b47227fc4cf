/*
 * Source type of a lease contract; a contract of type A starts its interest detail at its initial
 * confirmation date.
 */
package kd.fi.fa.business.enums.lease;

public enum LeaseContractSourceType {
    A
}

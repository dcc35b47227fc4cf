/*
 * Transition plan of a lease contract under the revised lease standard; B is the plan given to
 * stock contracts.
 */
package kd.fi.fa.business.enums.lease;

public enum TransitionPlan {
    B
}

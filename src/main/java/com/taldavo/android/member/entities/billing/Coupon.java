/*
 * Holds an engagement's costs after a coupon. It has no setters, so only reflection, such as JSON
 * parsing, fills it; absent values stay 0.0 or false.
 */
package com.taldavo.android.member.entities.billing;

/**
 * The costs of an engagement after a coupon.
 */
public class Coupon {
    private double newCost;
    private double newExtensionCopay;
    private boolean newZeroCostEngagement;
    private boolean transferCostChanged;

    public double getNewCost() {
        return newCost;
    }

    public double getNewExtensionCopay() {
        return newExtensionCopay;
    }

    public boolean isNewZeroCostEngagement() {
        return newZeroCostEngagement;
    }

    public boolean isTransferCostChanged() {
        return transferCostChanged;
    }
}

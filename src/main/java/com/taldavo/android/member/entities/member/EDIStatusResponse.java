package com.taldavo.android.member.entities.member;

/**
 * The returning object from EDI Status Request
 *
 */
public class EDIStatusResponse {
    /**
     * All three strings are null until set. No format for the status values is enforced here.
     */
    private String eligRequestStatus, costCalculationStatus, eligRequestError;
    /**
     * The initializer applies only to transferCostChanged, which defaults to true, while
     * zeroCostEngagement defaults to false.
     */
    private boolean zeroCostEngagement, transferCostChanged = true;
    /**
     * The cost is kept as text, so it must be parsed before any arithmetic. The coupon code is
     * null when absent.
     */
    private String engagementCost, couponCode;

    /**
     * Get eligRequestStatus
     *
     * @return eligRequestStatus
     */
    public String getEligRequestStatus() {
        return eligRequestStatus;
    }

    /**
     * Set eligRequestStatus
     *
     * @param eligRequestStatus
     */
    public void setEligRequestStatus(String eligRequestStatus) {
        this.eligRequestStatus = eligRequestStatus;
    }

    /**
     * Get isZeroCostEngagement
     *
     * @return zeroCostEngagement
     */
    public boolean isZeroCostEngagement() {
        // False unless set.
        return zeroCostEngagement;
    }

    /**
     * Set zeroCostEngagement
     *
     * @param zeroCostEngagement
     */
    public void setZeroCostEngagement(boolean zeroCostEngagement) {
        this.zeroCostEngagement = zeroCostEngagement;
    }

    /**
     * Get engagementCost
     *
     * @return engagementCost
     */
    public String getEngagementCost() {
        return engagementCost;
    }

    /**
     * Set engagementCost
     *
     * @param engagementCost
     */
    public void setEngagementCost(String engagementCost) {
        this.engagementCost = engagementCost;
    }

    /**
     * Get transferCostChanged
     *
     * @return transferCostChanged
     */
    public boolean isTransferCostChanged() {
        // True unless explicitly set to false.
        return transferCostChanged;
    }

    /**
     * Set transferCostChanged
     *
     * @param transferCostChanged
     */
    public void setTransferCostChanged(boolean transferCostChanged) {
        this.transferCostChanged = transferCostChanged;
    }

    /**
     * Get couponCode
     *
     * @return couponCode
     */
    public String getCouponCode() {
        return couponCode;
    }

    /**
     * Set couponCode
     *
     * @param couponCode
     */
    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getCostCalculationStatus() {
        return costCalculationStatus;
    }

    public void setCostCalculationStatus(String costCalculationStatus) {
        this.costCalculationStatus = costCalculationStatus;
    }

    public String getEligRequestError() {
        return eligRequestError;
    }

    public void setEligRequestError(String eligRequestError) {
        this.eligRequestError = eligRequestError;
    }
}

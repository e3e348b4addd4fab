package com.taldavo.android.member.entities.vidyoEngagement;

/**
 * The member's account on the video portal: the room to join and the member's status there.
 */
public class VidyoResponse {
    private String requestEid;
    private String memberStatus;

    public String getRequestEid() {
        return requestEid;
    }

    public void setRequestEid(String requestEid) {
        this.requestEid = requestEid;
    }

    public String getMemberStatus() {
        return memberStatus;
    }

    public void setMemberStatus(String memberStatus) {
        this.memberStatus = memberStatus;
    }
}

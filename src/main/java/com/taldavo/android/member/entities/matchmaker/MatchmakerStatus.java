package com.taldavo.android.member.entities.matchmaker;

import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * Bean representing the return object of getting matchmaker status
 * 
 */
public class MatchmakerStatus {

  /**
   * Declaration order does not follow the matchmaking flow, since PROVIDER_LIST_EXHAUSTED comes
   * first. Don't rely on ordinal() to rank progress.
   */
  public enum MatchmakerStatusCode {
   /**
     * Used when the provider list has been exhausted.  This indicates that that Matchmaker wait loop should end.
     */
    PROVIDER_LIST_EXHAUSTED,
    /**
     * Used when initial status is returned.
     */
    CREATED,
    /**
     * <code>MatchmakerTicket</code> acquired
     */
    TICKET_ACQUIRED,
    /**
     * Waiting for member to give permission to contact the provider
     */
    AWAITING_CONTACT_PERMISSION,
    /**
     * Contact request has been sent and response is not yet received.
     */
    CONTACTING_PROVIDER,
    /**
     * Provider has accepted the contact request.
     */
    PROVIDER_ACCEPTED
  }


  /**
   * All three fields stay null until set, and nothing here ties provider or providerInfo to a
   * particular status.
   */
  private MatchmakerStatusCode matchmakerStatus;
  private Provider provider;
  private ProviderInfo providerInfo;

  public MatchmakerStatusCode getMatchmakerStatus() {
    return matchmakerStatus;
  }

  public void setMatchmakerStatus(MatchmakerStatusCode matchmakerStatus) {
    this.matchmakerStatus = matchmakerStatus;
  }

  public Provider getProvider() {
    return provider;
  }

  public void setProvider(Provider provider) {
    this.provider = provider;
  }

  public ProviderInfo getProviderInfo() {
    return providerInfo;
  }

  public void setProviderInfo(ProviderInfo providerInfo) {
    this.providerInfo = providerInfo;
  }

}

package com.taldavo.android.member.entities.contacts;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.provider.info.TopicType;

/**
 * Someone a member can write a secure message to, with the topics that person takes.
 */
public class Contact {
    private Identity id;
    private String firstName;
    private String lastName;
    private String displayName;
    private TopicType[] topicTypes;
    private String userType;
    private boolean acceptsSecureMessages;

    public Identity getId() {
        return id;
    }

    public void setId(Identity id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public TopicType[] getTopicTypes() {
        return topicTypes;
    }

    public void setTopicTypes(TopicType[] topicTypes) {
        this.topicTypes = topicTypes;
    }

    public String getUserType() {
        return userType;
    }

    public boolean isAcceptsSecureMessages() {
        return acceptsSecureMessages;
    }

    /**
     * The name to show: the display name, or else first and last name.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : firstName + " " + lastName;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}

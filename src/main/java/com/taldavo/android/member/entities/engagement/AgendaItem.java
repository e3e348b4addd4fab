package com.taldavo.android.member.entities.engagement;

/**
 * A follow-up of a visit: its type (conv, enurse, tracker, article) and text.
 */
public class AgendaItem {
    private String type;
    private String desc;

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}

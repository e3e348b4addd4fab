package com.taldavo.android.member.activity.menudrawer;

/**
 * An item of the menu drawer shown as a text. It may stand for a screen, which the drawer marks while it shows.
 */
public abstract class AbsSimpleTextMenuDrawerItem {

    private int menuTextId;
    private final Class<?> activityClass;

    protected AbsSimpleTextMenuDrawerItem(int menuTextId, Class<?> activityClass) {
        this.menuTextId = menuTextId;
        this.activityClass = activityClass;
    }

    public int getMenuTextId() {
        return menuTextId;
    }

    public void setMenuTextId(int menuTextId) {
        this.menuTextId = menuTextId;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    /**
     * What the item does when the member picks it in the drawer of a screen.
     */
    public abstract void onSelected(AbsMenuDrawerActivity activity);
}

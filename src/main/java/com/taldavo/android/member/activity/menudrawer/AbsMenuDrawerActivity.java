/*
 * Wraps each subclass layout inside a drawer layout by overriding setContentView, and fills the
 * drawer's list from mMenuList, which onCreate builds with three screen items and a log out item.
 * Picking a row closes the drawer and calls that item's onSelected with this activity, and the row
 * for the current screen is drawn activated. enableMenuDrawer unlocks the drawer and lets the home
 * button toggle it, and Back closes an open drawer before anything else. Subclasses must call
 * super.onCreate before setContentView, because the adapter reads mMenuList.
 */
package com.taldavo.android.member.activity.menudrawer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.healthplan.MyHealthPlanActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A member screen with the side menu drawer: the member screens and the log out. The screen's own
 * content goes into the drawer's content frame.
 */
public abstract class AbsMenuDrawerActivity extends BaseApplicationFragmentActivity {

    private static final String LOG_OUT_DIALOG_TAG = "LogOutDialog";

    /**
     * List order is the drawer's row order, and positions from row clicks index straight into this
     * list.
     */
    protected List<AbsSimpleTextMenuDrawerItem> mMenuList;
    /**
     * The title to show again when the drawer closes.
     */
    protected CharSequence lastTitle;
    /**
     * Assigned only in setContentView, so enableMenuDrawer and disableMenuDrawer need the content
     * view set first.
     */
    private DrawerLayout drawerLayout;
    private ArrayAdapter<AbsSimpleTextMenuDrawerItem> menuAdapter;
    /**
     * The home button toggles the drawer only while this is true.
     */
    private boolean menuDrawerEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMenuList = new ArrayList<AbsSimpleTextMenuDrawerItem>();
        mMenuList.add(new ScreenItem(R.string.menu_practices_display, ShowPracticeProvidersActivity.class));
        mMenuList.add(new ScreenItem(R.string.menu_messages, InboxActivity.class));
        mMenuList.add(new ScreenItem(R.string.menu_my_health_plan, MyHealthPlanActivity.class));
        mMenuList.add(new AbsSimpleTextMenuDrawerItem(R.string.menu_log_out, null) {
            @Override
            public void onSelected(AbsMenuDrawerActivity activity) {
                activity.showLogOut();
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent and then made the content view, so the drawer layout becomes the
        // screen's root.
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.menu_drawer, null);
        // The subclass layout is attached inside the content frame, so its views are still found
        // through the activity's findViewById.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) drawerLayout.findViewById(R.id.menu_drawer_content), true);
        super.setContentView(drawerLayout);

        ListView menuListView = (ListView) drawerLayout.findViewById(R.id.menu_drawer_list);
        // The adapter holds mMenuList itself, so items later added or given a new text id appear
        // after updateMenuDrawerItemViews.
        menuAdapter = new ArrayAdapter<AbsSimpleTextMenuDrawerItem>(this, R.layout.menu_drawer_item, mMenuList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass fills the row with the item's toString, so the text is replaced
                // here with the item's string resource.
                TextView view = (TextView) super.getView(position, convertView, parent);
                AbsSimpleTextMenuDrawerItem item = getItem(position);
                view.setText(item.getMenuTextId());
                // Activated only when this screen's exact class equals the item's class. The log
                // out item's null class never matches.
                view.setActivated(AbsMenuDrawerActivity.this.getClass().equals(item.getActivityClass()));
                return view;
            }
        };
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed first, so the drawer shuts even when onSelected starts another screen or
                // shows the log out dialog.
                drawerLayout.closeDrawer(GravityCompat.START);
                mMenuList.get(position).onSelected(AbsMenuDrawerActivity.this);
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                onMenuDrawerOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                onMenuDrawerClosed();
            }
        });
        updateMenuDrawerItemViews();
    }

    /**
     * Searches in menu order and returns the first item whose class equals the argument, or null
     * if none does. The argument must not be null.
     */
    public AbsSimpleTextMenuDrawerItem getMenuDrawerItemForActivityClass(Class<?> activityClass) {
        for (AbsSimpleTextMenuDrawerItem item : mMenuList) {
            if (activityClass.equals(item.getActivityClass())) {
                return item;
            }
        }
        return null;
    }

    protected void updateMenuDrawerItemViews() {
        // The adapter is null until setContentView has run, so earlier calls do nothing.
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void enableMenuDrawer() {
        menuDrawerEnabled = true;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // The up arrow is set only when an action bar exists; the lock mode changes either way.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void disableMenuDrawer() {
        menuDrawerEnabled = false;
        // Home clicks then fall through to the superclass, and the up arrow is not hidden here.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public boolean isMenuDrawerOpen() {
        // Returns false before setContentView, while the drawer layout is still null.
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * The drawer shows its items as they are now and the app's name while open, and the screen's title again when closed.
     */
    protected void onMenuDrawerOpened() {
        updateMenuDrawerItemViews();
        // The title is saved before it is replaced so closing can restore it. A close with no
        // earlier open keeps the title as it is.
        lastTitle = getTitle();
        setTitle(R.string.app_name);
        // Invalidating the options menu makes it be built again for the new drawer state.
        supportInvalidateOptionsMenu();
    }

    protected void onMenuDrawerClosed() {
        if (lastTitle != null) {
            setTitle(lastTitle);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button, and only while the drawer is enabled, is handled here; every other
        // item goes to the superclass.
        if (item.getItemId() == android.R.id.home && menuDrawerEnabled) {
            if (isMenuDrawerOpen()) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Whether Back leaves the screen as usual; otherwise it goes to {@link #onBackPressedWithMenuDrawer()}.
     */
    public boolean allowSuperOnBackPressed() {
        // Subclasses return false to route Back to onBackPressedWithMenuDrawer instead of leaving
        // the screen.
        return true;
    }

    public void onBackPressedWithMenuDrawer() {
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes Back first, whatever allowSuperOnBackPressed returns.
        if (isMenuDrawerOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (allowSuperOnBackPressed()) {
            super.onBackPressed();
        } else {
            onBackPressedWithMenuDrawer();
        }
    }

    /**
     * Asks whether to log out; yes clears the account and returns to the login.
     */
    public void showLogOut() {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.menu_log_out_question), R.string.menu_log_out, R.string.misc_cancel, true);
        CustomAlertDialogFragment.showDialog(this, LOG_OUT_DIALOG_TAG, params, new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                // Account data is cleared before the login screen starts.
                MemberAppData.getInstance().clearAccount();
                Intent intent = new Intent(AbsMenuDrawerActivity.this, LoginActivity.class);
                // NEW_TASK with CLEAR_TOP ends the activities above an existing login screen in
                // its task, and finish also ends this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onNegativeClick(int id) {
            }
        });
    }

    /**
     * An item that opens a member screen, unless it is the screen that shows.
     */
    private static class ScreenItem extends AbsSimpleTextMenuDrawerItem {
        ScreenItem(int menuTextId, Class<?> activityClass) {
            super(menuTextId, activityClass);
        }

        @Override
        public void onSelected(AbsMenuDrawerActivity activity) {
            // Exact class match, so picking the row of the shown screen only closes the drawer.
            if (!activity.getClass().equals(getActivityClass())) {
                Intent intent = new Intent(activity, getActivityClass());
                // CLEAR_TOP returns to the task's existing instance of that screen if there is
                // one, ending the screens above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        }
    }
}

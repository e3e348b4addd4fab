/*
 * Tests the home screen after login: the practices list, one practice's providers with pinned
 * section headers, the provider search, provider details and logging out from the drawer. Rows are
 * read back as text by rendering each adapter row and picking its name view. A row is therefore
 * clicked by its text rather than by a fixed position. Requests are checked through the server's
 * recorded calls to one practice's providers path, read by index in the order the list and the
 * search made them.
 */
package com.taldavo.android.member.activity.providers;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.LoginActivityTest;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.host.AppHost;
import com.taldavo.android.member.widget.PinnedSectionListAdapter;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The home after the login: practices, a practice's providers, the search and a provider's details.
 */
public class ShowPracticeProvidersActivityTest extends AppTest {

    /**
     * Providers path of prac-enc-1; the North Star Clinic click, the search and the refresh are
     * all checked through requests recorded to it.
     */
    private static final String PROVIDERS = "/restws/mem/entities/practice/prac-enc-1/providers";

    /**
     * Logs in with the given account and opens the home screen the login leads to; not private, so
     * other classes of the package can call it.
     */
    static ShowPracticeProvidersActivity home(String email, String password) {
        LoginActivityTest.logInToHome(email, password);
        return AppHost.openNext();
    }

    private static ListFragment list(ShowPracticeProvidersActivity home, int id) {
        return (ListFragment) home.getSupportFragmentManager().findFragmentById(id);
    }

    /** The text of each row, as the list shows it. */
    private static List<String> rows(ListFragment fragment) {
        // Each row view is built with a null convertView, in adapter order; a row where no text
        // view is found becomes an empty string.
        ListView listView = fragment.getListView();
        ListAdapter adapter = listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = (TextView) findText(adapter.getView(i, null, listView));
            rows.add(text == null ? "" : text.getText().toString());
        }
        return rows;
    }

    /**
     * Looks in this order: the row itself if it is a TextView, then the provider name, then the
     * practice name, then android.R.id.text1; null when none is present.
     */
    private static android.view.View findText(android.view.View row) {
        if (row instanceof TextView) {
            return row;
        }
        android.view.View name = row.findViewById(R.id.practice_providers_list_item_provider_name);
        if (name == null) {
            name = row.findViewById(R.id.practice_list_item_name);
        }
        return name == null ? row.findViewById(android.R.id.text1) : name;
    }

    private static void click(ListFragment fragment, String rowText) {
        // rows covers every adapter entry in order, so a row's index in it is also its list
        // position.
        int position = rows(fragment).indexOf(rowText);
        fragment.getListView().performItemClick(null, position, position);
        AppHost.settle();
    }

    private static ShowPracticeProvidersActivity providersOfNorthStar() {
        ShowPracticeProvidersActivity home = home("jane.doe@example.com", "Secret#2024");
        click(list(home, R.id.practices), "North Star Clinic");
        return home;
    }

    @Test
    public void homeListsThePracticesAndAPracticesProvidersInPinnedSections() {
        ShowPracticeProvidersActivity home = home("jane.doe@example.com", "Secret#2024");
        // The practices' order is checked as well as their names.
        assertEquals(List.of("North Star Clinic", "Lakes Dermatology"), rows(list(home, R.id.practices)));

        click(list(home, R.id.practices), "North Star Clinic");
        ListFragment providers = list(home, R.id.providers);
        assertTrue(providers.isVisible());
        // The first providers request carries the member's state, MN.
        assertEquals("MN", server.calls(PROVIDERS).get(0).params.get("state"));
        List<String> rows = rows(providers);
        // licensed in the member's state only: Eve Park is not
        assertTrue(rows.toString(), rows.containsAll(List.of("Ann Lee", "Ben Ortiz", "Cara Nguyen", "Family Medicine", "Dan Fisher")));
        assertFalse(rows.contains("Eve Park"));
        // Counts the rows whose view type the adapter pins; at least two such section headers are
        // expected.
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) providers.getListAdapter();
        int pinned = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            pinned += adapter.isItemViewTypePinned(adapter.getItemViewType(i)) ? 1 : 0;
        }
        assertTrue("section headers", pinned >= 2);
        assertTrue(rows.indexOf("Ann Lee") < rows.indexOf("Dan Fisher"));
    }

    @Test
    public void withOnePracticeItsProvidersShowAtOnceAndWithNoneAnEmptyList() {
        // An account with one practice goes straight to that practice's providers.
        ShowPracticeProvidersActivity home = home("max.solo@example.com", "Solo#2024");
        assertTrue(list(home, R.id.providers).isVisible());
        assertTrue(rows(list(home, R.id.providers)).contains("Finn Berg"));

        // Gson's add replaces an existing member of the same name, so the account now has no
        // practices.
        server.account("max.solo@example.com").add("practiceIds", new com.google.gson.JsonArray());
        home = home("max.solo@example.com", "Solo#2024");
        assertTrue(list(home, R.id.practices).isVisible());
        assertTrue(rows(list(home, R.id.practices)).isEmpty());
        // With no practices, the practices list shows empty and no ErrorDialog may appear.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("ErrorDialog") == null);
    }

    @Test
    public void searchShowsTheFoundProvidersAndBackReturnsToTheList() {
        ShowPracticeProvidersActivity home = providersOfNorthStar();
        SearchView search = ((AbsProvidersListFragment) list(home, R.id.providers)).searchView;
        // A two-letter query must be refused with the too-short dialog, which is then dismissed
        // with OK.
        search.setQuery("le", true);
        AppHost.settle();
        assertEquals(app().getString(R.string.provider_search_too_short), message(dialog(home, "searchTextTooShortDialog")));
        clickOk(dialog(home, "searchTextTooShortDialog"));

        // The search arrives as an ACTION_SEARCH intent to the home screen and becomes the second
        // recorded providers request, with the text as searchText.
        AppHost.newIntent(home, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ortiz"));
        ListFragment searched = list(home, R.id.searchedProviders);
        assertTrue(searched.isVisible());
        assertEquals("ortiz", server.calls(PROVIDERS).get(1).params.get("searchText"));
        assertEquals(List.of("Ben Ortiz"), rows(searched));
        // After restore, the search list must still show Ben Ortiz only.
        home = AppHost.restore(home);
        searched = list(home, R.id.searchedProviders);
        assertEquals(List.of("Ben Ortiz"), rows(searched));

        // Back leaves the search and shows the providers list again; searched is the restored
        // screen's fragment.
        home.onBackPressed();
        AppHost.settle();
        assertTrue(list(home, R.id.providers).isVisible());
        assertFalse(searched.isVisible());

        // The refresh menu item fetches again; 4 counts every providers request recorded in this
        // test.
        list(home, R.id.providers).onOptionsItemSelected(new RoboMenuItem(R.id.providers_refresh));
        AppHost.settle();
        assertEquals(4, server.calls(PROVIDERS).size());
    }

    @Test
    public void aProvidersDetailsLeadToTheVisitAndToAMessage() {
        ShowPracticeProvidersActivity home = providersOfNorthStar();
        click(list(home, R.id.providers), "Ann Lee");
        // the details outlive a rotation
        ShowProviderDetailActivity details = AppHost.recreate((ShowProviderDetailActivity) AppHost.openNext());
        // Called before the details are read and before Talk Now is pressed.
        onWifi();
        assertEquals("Ann Lee", text(details, R.id.provider_details_first_name_last_name));
        assertEquals("Family Medicine", text(details, R.id.provider_details_specialty));
        // The cost is the providerDetails_cost string formatted with $45.00.
        assertEquals(app().getString(R.string.providerDetails_cost, "$45.00"), text(details, R.id.provider_details_cost));
        // Languages are joined with a comma and a space.
        assertEquals("English, Spanish", text(details, R.id.provider_details_languages));
        assertTrue(text(details, R.id.provider_details_education).startsWith("University of Minnesota"));

        // Talk Now must start the visit screen and the message button the compose screen, each
        // checked through nextScreen.
        details.findViewById(R.id.provider_details_btnTalkNow).performClick();
        AppHost.settle();
        assertEquals(StartVisitActivity.class.getName(), nextScreen());
        details.findViewById(R.id.provider_details_btnMessage_button).performClick();
        AppHost.settle();
        assertEquals(NewMessageActivity.class.getName(), nextScreen());
    }

    @Test
    public void logOutFromTheDrawerReturnsToLoginAndMemberScreensAskToLogIn() {
        ShowPracticeProvidersActivity home = providersOfNorthStar();
        ((android.support.v4.widget.DrawerLayout) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).openDrawer(android.support.v4.view.GravityCompat.START, false);
        // The drawer is the first child of the content view; it is opened without animation and
        // settled before it is read.
        AppHost.settle();
        ListView drawer = (ListView) home.findViewById(R.id.menu_drawer_list);
        // Four entries: position 0 is titled as the practices list, and position 3 asks to log
        // out.
        assertEquals(4, drawer.getCount());
        assertEquals(app().getString(R.string.practices_title),
                ((TextView) drawer.getAdapter().getView(0, null, drawer)).getText().toString());
        drawer.performItemClick(null, 3, 3);
        AppHost.settle();
        // Confirming LogOutDialog with OK must start the login screen and finish home.
        clickOk(dialog(home, "LogOutDialog"));
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertTrue(home.isFinishing());

        // After logout, opening a member screen directly must lead to the login screen.
        AppHost.open(screen(ShowProviderDetailActivity.class));
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Drives NavigationActivity through its drawer after a sign-in. The drawer header must show the
 * account name. Each of four pages must open with its own title and return to the dashboard on
 * back, and back on the dashboard itself must finish the activity. A second test launches the
 * activity with the push-message extra, which must open purchase history first; back from there
 * returns to the dashboard without finishing.
 */
package io.left.idatashare.activity;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.left.idatashare.R;
import io.left.idatashare.app.fragment.ModeSelectActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationActivityTest extends NavigationHost {

    @Test
    public void drawerOpensEachPageWithItsTitleAndBackReturnsToDashboard() throws Exception {
        signIn("Ann");
        NavigationActivity nav = open();
        assertTrue(page(nav) instanceof ModeSelectActivity);
        assertEquals(nav.getString(R.string.dashboard), title(nav));

        ((DrawerLayout) nav.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle(500);
        TextView name = nav.findViewById(R.id.name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Ann", name.getText().toString());
        screenshot(nav.getWindow().getDecorView(), "nav-drawer");

        // Each row holds a menu item id, the fragment class that item must show and the title
        // string resource; the loop reads them back by casting.
        Object[][] pages = {
                {R.id.drawer_settings, SettingsFragment.class, R.string.setting},
                {R.id.drawer_contact, AboutFragment.class, R.string.about},
                {R.id.drawer_revenue, RevenueFragment.class, R.string.my_earnings},
                {R.id.item_my_purchase_history, PurchaseHistoryFragment.class, R.string.my_purchase_history},
        };
        for (Object[] p : pages) {
            assertEquals(p[1], select(nav, (Integer) p[0]).getClass());
            assertEquals(nav.getString((Integer) p[2]), title(nav));
            // A page counts as loaded once the earnings WebView has been given a URL or, on other
            // pages, once no progress bar is visible or none exists; the screenshot comes after
            // this.
            waitFor("the page to load", () -> {
                View progress = nav.findViewById(R.id.progressBar);
                WebView web = nav.findViewById(R.id.revenue_web);
                return web != null ? shadowOf(web).getLastLoadedUrl() != null
                        : progress == null || progress.getVisibility() != View.VISIBLE;
            });
            screenshot(nav.getWindow().getDecorView(), "nav-" + ((Class<?>) p[1]).getSimpleName());
            if (p[1] == AboutFragment.class) {
                assertEquals("Version 0.1.6", ((TextView) nav.findViewById(R.id.version_text_view)).getText().toString());
                // The weekday is left open by \w+day, and the day of the month may be either of
                // two values.
                assertTrue(((TextView) nav.findViewById(R.id.last_update_text_view)).getText().toString()
                        .matches("Last updated: \\w+day, February 0[45], 2018"));
            }
            nav.onBackPressed();
            idle(100);
            assertTrue(page(nav) instanceof ModeSelectActivity);
            assertEquals(nav.getString(R.string.dashboard), title(nav));
        }
        assertTrue(select(nav, R.id.drawer_dashboard) instanceof ModeSelectActivity);
        assertEquals(nav.getString(R.string.dashboard), title(nav));
        assertTrue(!nav.isFinishing());
        // Back on the dashboard finishes the activity, unlike back from any of the pages above.
        nav.onBackPressed();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void pushMessageOpensPurchasesAndBackReturnsToDashboard() {
        signIn("Ann");
        // The activity is launched directly, without SplashActivity, with is_push_message set to
        // true.
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), NavigationActivity.class).putExtra("is_push_message", true))
                .setup().get();
        idle(100);
        assertTrue(page(nav) instanceof PurchaseHistoryFragment);
        nav.onBackPressed();
        idle(100);
        assertTrue(page(nav) instanceof ModeSelectActivity);
        // After a push opening, back still lands on the dashboard rather than closing the app.
        assertFalse(nav.isFinishing());
    }
}

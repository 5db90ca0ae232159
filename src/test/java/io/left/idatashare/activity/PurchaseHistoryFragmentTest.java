/*
 * The first test seeds the backend: the signed-in account gets usage and two claims, one of them
 * with status "1", and a second account gets a claim of its own. Purchase history must show
 * exactly the signed-in account's two rows, in the given order and wording, and PurchaseDao must
 * keep both. After the backend is stopped and the network removed, reopening the page must show
 * the same rows from local storage. The second test leaves the page before the backend answers and
 * checks that the dashboard is still shown 3 s later.
 */
package io.left.idatashare.activity;

import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import backend.BackendSettings;
import backend.BackendStore;
import io.left.idatashare.R;
import io.left.idatashare.app.database.PurchaseDao;
import io.left.idatashare.app.fragment.ModeSelectActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseHistoryFragmentTest extends NavigationHost {

    @Test
    public void listsTheAccountsPurchasesFromBackendKeepsThemAndShowsThemOffline() throws Exception {
        BackendStore.Account ann = signIn("Ann");
        // Usage and claims are seeded before open, so the page's first fetch already finds them.
        server.store.addUsage(null, "consumer-1", ann.userId, null, 100);
        server.store.claim(ann.userId, BackendSettings.CATALOGUE[0]);
        server.store.claim(ann.userId, BackendSettings.CATALOGUE[3]).status = "1";
        // The other account's claim must not appear among the signed-in account's rows.
        BackendStore.Account bob = server.store.register("bob", "Bob", null, "google", null, null, null);
        server.store.addUsage(null, "consumer-2", bob.userId, null, 100);
        server.store.claim(bob.userId, BackendSettings.CATALOGUE[1]);
        NavigationActivity nav = open();

        select(nav, R.id.item_my_purchase_history);
        List<String> shown = Arrays.asList("1 Weekly lottery ticket Win", "2 Mobile recharge 20 On the way");
        // The fetch is asynchronous, so the test waits for two rows before comparing their text.
        waitFor("the purchases", () -> purchaseRows(nav).size() == 2);
        assertEquals(shown, purchaseRows(nav));
        screenshot(nav.getWindow().getDecorView(), "purchases-online");
        assertEquals(2, new PurchaseDao(nav).getPurchases().size());

        server.stop();
        // No active network, together with the stopped backend, leaves only locally kept purchases
        // to show.
        shadowOf(nav.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        nav.onBackPressed();
        select(nav, R.id.item_my_purchase_history);
        // There is no wait here: the rows must already be present after the 1 s idle inside
        // select.
        assertEquals(shown, purchaseRows(nav));
        screenshot(nav.getWindow().getDecorView(), "purchases-offline");
    }

    @Test
    public void leavingBeforeTheBackendAnswersKeepsTheAppRunning() throws Exception {
        BackendStore.Account ann = signIn("Ann");
        server.store.addUsage(null, "consumer-1", ann.userId, null, 100);
        server.store.claim(ann.userId, BackendSettings.CATALOGUE[0]);
        NavigationActivity nav = open();

        ((NavigationView) nav.findViewById(R.id.nvView)).getMenu()
                .performIdentifierAction(R.id.item_my_purchase_history, 0);
        // Back is pressed right after the pick, before any answer arrives. The loop then gives
        // about 3 s of real and looper time, so a late reply reaches a page that is already gone.
        nav.onBackPressed();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(page(nav) instanceof ModeSelectActivity);
    }
}

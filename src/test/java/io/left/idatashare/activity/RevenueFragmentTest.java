/*
 * Covers the earnings path. A locally stored consumer with 100 MB of unsent usage must be sent to
 * the backend when the earnings page opens, and the WebView must load a URL built from server_url,
 * the user id and the web token. The local row must then hold the usage as sent. The test plays
 * the WebView's part with its own HTTP GETs, fetching the earnings page, the claim link and the
 * item link, and feeds each URL to the fragment's WebViewClient. Only the redirect that follows a
 * claim is taken over by the client, which switches to purchase history showing the claimed item.
 */
package io.left.idatashare.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendStore;
import io.left.idatashare.R;
import io.left.idatashare.app.database.UserDao;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.settings.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RevenueFragmentTest extends NavigationHost {

    /**
     * Bytes per megabyte: 1024 × 1024 = 1,048,576.
     */
    private static final long MB = 1024 * 1024;

    @Test
    public void sendsUnsentUsageThenShowsEarningsAndAClaimEndsOnPurchaseHistory() throws Exception {
        BackendStore.Account ann = signIn("Ann");
        UsageStats consumer = new UsageStats();
        consumer.userAccountId = "consumer-1";
        consumer.ipAddress = "127.0.0.1";
        consumer.deviceId = "02:00:00:00:00:01";
        // 100 × 1,048,576 = 104,857,600 bytes, which the backend is expected to record as 100.0
        // MB.
        consumer.unsentUsedData = 100 * MB;
        consumer.state = 2;
        NavigationActivity nav = open();
        UserDao users = new UserDao(nav);
        users.saveUser(consumer);
        // Reading state 2 back confirms that saveUser stored the row before the page opens.
        assertEquals(2, users.getAllUsers().get(0).state);

        select(nav, R.id.drawer_revenue);
        WebView web = nav.findViewById(R.id.revenue_web);
        // This waits only for some URL to be loaded; what the backend received is checked
        // afterwards.
        waitFor("the earnings page", () -> shadowOf(web).getLastLoadedUrl() != null);
        screenshot(nav.getWindow().getDecorView(), "earnings");
        String base = nav.getString(R.string.server_url);
        assertEquals(base + "users/earnings?user_id=" + ann.userId + "&web_token=" + SettingsStore.getWebToken(),
                shadowOf(web).getLastLoadedUrl());
        List<BackendStore.Usage> sent = server.store.usagesOf(ann.userId);
        assertEquals(1, sent.size());
        assertEquals("consumer-1", sent.get(0).consumerId);
        assertEquals(100.0, sent.get(0).mb, 0.001);
        UsageStats kept = users.queryUser("SELECT * FROM user WHERE user_account_id = ?", new String[]{"consumer-1"});
        // After sending, the amount moves from unsent to used: 104,857,600 bytes used and 0
        // unsent.
        assertEquals(100 * MB, kept.dataUsed);
        assertEquals(0, kept.unsentUsedData);

        // the WebView shows the page and follows its links; its client sees each navigation
        WebViewClient client = shadowOf(web).getWebViewClient();
        String earnings = get(shadowOf(web).getLastLoadedUrl()).body;
        // The backend reports 50.00 earned for the 100 MB sent.
        assertTrue(earnings.contains("<b id=\"earned\">50.00</b>"));
        String claim = link(base, earnings, "id=\"claim\" href=\"([^\"]+)\"");
        // Returning false leaves the load to the WebView, while the client switches the title to
        // product details.
        assertFalse(client.shouldOverrideUrlLoading(web, claim));
        assertEquals(nav.getString(R.string.product_details), title(nav));
        String item = link(base, get(claim).body, "href=\"([^\"]+item=recharge-20)\"");
        assertFalse(client.shouldOverrideUrlLoading(web, item));
        Page claimed = get(item);
        // Redirects are not followed in get, so the 302 and its Location header stay visible.
        assertEquals(302, claimed.code);
        // Returning true means the client handles this URL itself, which leads to the purchase
        // history page.
        assertTrue(client.shouldOverrideUrlLoading(web, claimed.location));

        idle(500);
        assertTrue(page(nav) instanceof PurchaseHistoryFragment);
        assertEquals(nav.getString(R.string.my_purchase_history), title(nav));
        waitFor("the claimed purchase", () -> purchaseRows(nav).size() == 1);
        assertEquals(Collections.singletonList("1 Mobile recharge 20 On the way"), purchaseRows(nav));
        screenshot(nav.getWindow().getDecorView(), "earnings-claimed");
    }

    private static final class Page {
        int code;
        String body;
        String location;
    }

    /**
     * Makes one GET without following redirects. HttpURLConnection's getInputStream throws on an
     * error status, so any such answer fails the test.
     */
    private static Page get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        Page page = new Page();
        page.code = c.getResponseCode();
        page.location = c.getHeaderField("Location");
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream a single token, and an empty body gives "".
            page.body = s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
        return page;
    }

    /**
     * Fails the test if the pattern is absent; otherwise the first match's group 1 is resolved
     * against base, so relative hrefs become absolute URLs.
     */
    private static String link(String base, String html, String regex) throws Exception {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(regex, m.find());
        return new URL(new URL(base), m.group(1)).toString();
    }
}

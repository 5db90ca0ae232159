/*
 * Checks that launching SplashActivity with a JSON purchase in the "tph" extra stores one
 * PurchaseItem through PurchaseDao. The row is written off the launch path, so the test polls the
 * dao while draining the main looper, up to 100 rounds of 100 ms, about 10 s. The asserts pin how
 * JSON keys map to fields: _id to sku, package_name to title, date to timestamp, token to
 * purchaseToken and package_type to type.
 */
package io.left.idatashare.app.service;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import io.left.idatashare.activity.SplashActivity;
import io.left.idatashare.app.database.PurchaseDao;
import io.left.idatashare.app.model.PurchaseItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHandlerTest {

    @Test
    public void launchWithTphStoresThePurchase() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("tph", "{\"_id\":\"p-1\",\"date\":\"1700000000000\","
                + "\"package_name\":\"1 GB pack\",\"status\":\"0\",\"token\":\"tok-1\",\"package_type\":\"product\"}");
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        PurchaseDao dao = new PurchaseDao(RuntimeEnvironment.getApplication());
        List<PurchaseItem> stored = dao.getPurchases();
        // The loop ends as soon as a row shows up; a list still empty after the last round fails
        // the size check below.
        for (int i = 0; i < 100 && stored.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            stored = dao.getPurchases();
        }
        assertEquals(1, stored.size());
        PurchaseItem item = stored.get(0);
        assertEquals("p-1", item.sku);
        assertEquals("1 GB pack", item.title);
        assertEquals("1700000000000", item.timestamp);
        assertEquals("0", item.status);
        assertEquals("product", item.type);
        assertEquals("tok-1", item.purchaseToken);
    }
}

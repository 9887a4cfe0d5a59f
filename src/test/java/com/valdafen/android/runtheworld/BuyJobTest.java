/*
 * Checks that the buy screen lists what the bound billing service reports. A fake service is
 * registered for the intent the screen binds, the activity is built, and the main looper is
 * drained before the ListBox1 adapter is read. An unpaid service gives an empty list. A paid one
 * gives a single row whose three text views hold the product id, the purchase time and the
 * signature from the purchase bundle.
 */
package com.valdafen.android.runtheworld;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The buy screen lists what the billing service says the user bought. */
@RunWith(RobolectricTestRunner.class)
public class BuyJobTest {

    /** The billing service of a user who bought path 1. */
    static class PaidBillingService extends UnpaidBillingService {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The parent's answer must already hold all three lists, because each one is appended
            // to in place.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // The three lists are appended in step, so index 0 of each list describes the same
            // purchase.
            answer.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("path_1");
            // The data entry is JSON, and the row is expected to show its purchaseTime field as
            // plain digits.
            answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
                    .add("{\"productId\":\"path_1\",\"purchaseTime\":1700000000000}");
            answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("sig-1");
            return answer;
        }
    }

    /** Opens the buy screen with the given billing service bound to the intent the screen binds. */
    private ListView openBuyScreen(IBinder billing) {
        // Robolectric hands the fake service only to a bind whose action and package match this
        // intent, so it must equal what BuyActivity binds.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        // Drains the main looper so the service connection callback and the list fill run before
        // the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        return buy.findViewById(R.id.ListBox1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void anUnpaidUserSeesNoPurchaseAndAPaidOneSeesWhatWasBought() {
        // Each openBuyScreen call builds a new activity and re-registers the service, so the two
        // halves of the test start from separate screens.
        assertEquals(0, openBuyScreen(new UnpaidBillingService()).getAdapter().getCount());

        ListView list = openBuyScreen(new PaidBillingService());
        assertEquals(1, list.getAdapter().getCount());
        // With no recycled view, getView inflates a fresh row, so its text views can be read
        // without laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("path_1", text(row, R.id.twProductId));
        // purchaseTime arrives as a JSON number and is shown as its digits, not as a formatted
        // time.
        assertEquals("1700000000000", text(row, R.id.twData));
        assertEquals("sig-1", text(row, R.id.twSignature));
    }
}

/*
 * Opens the purchase screen from the main screen's drawer under Robolectric, with no billing store
 * present. The first test checks that the subscription rows show the not-found price, cannot be
 * bought, and start nothing when tapped. The second test sets the SKU states straight into the
 * billing source's live data. It shows that gestures unlock only once the purchase is
 * acknowledged. Both tests rely on openUnlockFromTheDrawer, which needs SettingsActivityTest.start
 * and the drawer's unlock item to start the purchase screen for a result.
 */
package com.syrolix.lib_classicboy;

import static com.syrolix.lib_classicboy.SettingsActivityTest.find;
import static com.syrolix.lib_classicboy.SettingsActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.StartApp;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui.EmulatorApp;

import com.google.android.material.navigation.NavigationView;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.billing.BillingDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class PurchaseActivityTest {

    @Test
    public void theUnlockScreenListsTheSkusUnpaidAndBuyingOpensNoPurchase() throws Exception {
        PurchaseActivity purchase = openUnlockFromTheDrawer();
        // the billing source lives on the application, so the test reads the same instance the
        // screen uses.
        BillingDataSource billing = ((EmulatorApp) purchase.getApplication()).billingSource;

        // the app's two subscriptions (their ids stay in the native library's hidden slots)
        RecyclerView list = find(purchase.getWindow().getDecorView(), RecyclerView.class);
        // the rows are bound after layout, so the test waits for both before reading them.
        runUntil(() -> list.getChildCount() == 2);
        assertEquals(purchase.getString(R.string.purchase_subscribe_title), purchase.getTitle().toString());
        TextView price = list.getChildAt(0).findViewById(R.id.sku_price);
        // with no store there is no price, so each row shows the debug placeholder text.
        assertEquals(purchase.getString(R.string.debug_price_not_found), price.getText().toString());

        // buy: the store isn't there, so the row can't be bought, and a click opens no purchase flow
        assertFalse(list.getChildAt(0).isEnabled());
        // drains every start already recorded, so the later null check sees only what the click
        // starts.
        while (shadowOf(purchase).getNextStartedActivity() != null)
            ;
        list.getChildAt(0).performClick();
        runUntil(() -> true);
        assertFalse(billing.billingClient.isReady());
        assertNull(shadowOf(purchase).getNextStartedActivity());
        // the ready flag may never have been set (null) or may be false; both count as not ready.
        assertTrue(billing.isBillingReady.getValue() == null || !billing.isBillingReady.getValue());
        // the screen's own input state still reports gestures locked.
        assertFalse(purchase.inputState.isGestureEnabled());
    }

    @Test
    public void onlyAnAcknowledgedPurchaseUnlocks() throws Exception {
        PurchaseActivity purchase = openUnlockFromTheDrawer();
        BillingDataSource billing = ((EmulatorApp) purchase.getApplication()).billingSource;
        // the first subscription SKU of the screen; its live data must already be in the map, or
        // get returns null and setValue throws.
        String sku = purchase.subscriptionSkus[0];

        // the test's own calls stand for the store's answers
        billing.skuStateLiveDataMap.get(sku).setValue(BillingDataSource.SkuState.SKU_STATE_PENDING);
        billing.skuStateLiveDataMap.get(sku).setValue(BillingDataSource.SkuState.SKU_STATE_PURCHASED);
        // a new AppSettings over new AppData, so nothing cached by the screen's own instance can
        // answer; pending and purchased alone leave gestures locked.
        assertFalse(new AppSettings(purchase, new AppData(purchase)).isGestureEnabled());

        // only this state unlocks.
        billing.skuStateLiveDataMap.get(sku).setValue(BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
        assertTrue(new AppSettings(purchase, new AppData(purchase)).isGestureEnabled());
    }

    /** Start -> main screen -> the drawer's unlock item. */
    static PurchaseActivity openUnlockFromTheDrawer() throws Exception {
        Activity main = SettingsActivityTest.start();
        ((NavigationView) main.findViewById(R.id.single_navigation)).getMenu().performIdentifierAction(R.id.nav_unlock, 0);
        // the unlock item starts the purchase screen for a result; its intent is replayed into an
        // activity Robolectric builds.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }
}

/*
 * Robolectric tests that launch Sheepong through Start and call BillingHelper's static methods
 * against the billing service Start binds, whose own() adds a purchase as if paid. Answers are
 * read either from the newest runnable queued for the game's GL thread, an OnPurchasedInvoker
 * holding BillingResponseData, or from BillingHelper's static inventory fields. The main looper is
 * idled after each call, so work posted to it has run before anything is asserted.
 */
package com.valtador.sheepong.helper.billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.valtador.sheepong.helper.billing.util.IabHelper;
import com.valtador.sheepong.Sheepong;
import com.valtador.sheepong.Start;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Billing set up at start, purchases, unconsumed transactions, consumption, results. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * Its purchaseToken is what the service matches when consuming. Tests pair it with a signature
     * that does not verify, so the purchase path and the inventory check must both reject it.
     */
    static final String PURCHASE_DATA = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_pack\",\"purchaseState\":0,"
            + "\"purchaseToken\":\"token-1\",\"developerPayload\":\"u1\"}";

    @Before
    public void setUp() {
        // These static fields outlive a test and would otherwise carry into the next one.
        BillingHelper.m_Inventory = null;
        BillingHelper.m_IscheckingInventory = false;
    }

    private static Sheepong start() {
        Sheepong activity = Start.launch(Start.launcherIntent()).get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Throws if the queue is empty or its newest entry is not an OnPurchasedInvoker, so call it
     * only after a purchase has been answered.
     */
    private static BillingResponseData lastPurchased() {
        List<Runnable> queue = Start.glQueue();
        return ((BillingNativeInvoker.OnPurchasedInvoker) queue.get(queue.size() - 1))._data;
    }

    /**
     * Asks the service's binder directly, bypassing BillingHelper; the list size is how many
     * purchases are still owned.
     */
    private static List<String> ownedPurchases() throws Exception {
        return IInAppBillingService.Stub.asInterface(Start.billing.onBind(null))
                .getPurchases(3, "com.valtador.sheepong", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    /**
     * Polls the flag up to 500 times at 10 ms each, about five seconds, and idles the looper each
     * round so posted callbacks can run; if the flag never clears, the assert fails the test.
     */
    private static void checkUnconsumed() throws InterruptedException {
        BillingHelper.CheckUnconsumedTransaction();
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 500 && BillingHelper.m_IscheckingInventory; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(BillingHelper.m_IscheckingInventory);
    }

    @Test
    public void setupAtStartSucceedsAgainstTheStandInAndDisposeUnbinds() {
        start();
        assertTrue(BillingHelper.mHelper.isSetupDone());

        BillingHelper.Dispose();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutABillingServicePurchaseFailsWith999() {
        // Binding to billing now fails, so setup never finishes and the purchase must report 999
        // with its userdata kept.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(StandInBillingService.ACTION);
        Robolectric.buildActivity(Sheepong.class, Start.launcherIntent()).setup();
        shadowOf(getMainLooper()).idle();
        assertFalse(BillingHelper.mHelper.isSetupDone());

        BillingHelper.Purchase("gem_pack", "u1");
        shadowOf(getMainLooper()).idle();

        assertEquals(999, lastPurchased().getErrorcode());
        assertEquals("u1", lastPurchased().getUserdata());
    }

    /** Buys through BillingHelper and answers the purchase screen with resultCode and data. */
    private static BillingResponseData purchase(Sheepong activity, String userdata, int resultCode, Intent data) {
        BillingHelper.Purchase("gem_pack", userdata);
        shadowOf(getMainLooper()).idle();
        // Uses the request code of the purchase screen BillingHelper launched, so the result is
        // routed back to it as its own.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
        // Makes sure the queued answer belongs to this purchase and not to an earlier one.
        assertEquals(userdata, lastPurchased().getUserdata());
        return lastPurchased();
    }

    @Test
    public void purchaseScreenResultsReachTheGame() {
        Sheepong activity = start();

        // A cancel gives 1, a non-zero RESPONSE_CODE such as 7 passes through, and code 0 with no
        // purchase data is a bad response.
        assertEquals(1, purchase(activity, "u1", Activity.RESULT_CANCELED, null).getErrorcode());
        assertEquals(7, purchase(activity, "u2", Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7)).getErrorcode());
        assertEquals(IabHelper.IABHELPER_BAD_RESPONSE,
                purchase(activity, "u3", Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)).getErrorcode());
        // paid, as the test says, but the signature does not verify under the app's key
        BillingResponseData paid = purchase(activity, "u4", Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE_DATA)
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, paid.getErrorcode());
        assertEquals("", paid.getToken());
    }

    @Test
    public void unconsumedTransactionsPassOnlyTheSignatureCheck() throws Exception {
        start();
        checkUnconsumed();
        assertTrue(BillingHelper.m_Inventory.getAllPurchases().isEmpty());

        Start.billing.own(PURCHASE_DATA, "c2lnbmF0dXJl");
        checkUnconsumed();

        assertTrue(BillingHelper.m_Inventory.getAllPurchases().isEmpty());
        assertTrue(Start.glQueue().isEmpty());
    }

    @Test
    public void consumeTakesOnlyWhatTheInventoryHolds() throws Exception {
        start();
        checkUnconsumed();
        Start.billing.own(PURCHASE_DATA, "c2lnbmF0dXJl");

        // The inventory was read before own(), so it lacks gem_pack; the sleep gives any
        // background work time to finish before the service is asked.
        BillingHelper.Consume("gem_pack");
        shadowOf(getMainLooper()).idle();
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();

        // The purchase is still owned, so the service was never told to consume it.
        assertEquals(1, ownedPurchases().size());
    }

    @Test
    public void activityResultsThatAreNotBillingsGoOn() {
        Sheepong activity = start();
        BillingHelper.Purchase("gem_pack", "u1");
        shadowOf(getMainLooper()).idle();
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;

        // A different request code is not claimed, and after Dispose neither is the purchase's
        // own; the empty queue shows that nothing reached the game.
        assertFalse(BillingHelper.HandleActivityResult(requestCode + 1, Activity.RESULT_CANCELED, null));
        BillingHelper.Dispose();
        assertFalse(BillingHelper.HandleActivityResult(requestCode, Activity.RESULT_CANCELED, null));
        assertTrue(Start.glQueue().isEmpty());
    }
}

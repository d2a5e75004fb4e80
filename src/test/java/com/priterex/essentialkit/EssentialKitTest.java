/*
 * Robolectric tests for three EssentialKit areas: app shortcuts, background tasks run through
 * WorkManager, and conversion of Play Billing ProductDetails into BillingProduct. The shortcut
 * tests share a static click listener and launched-shortcut slot on AppShortcuts, which setUp
 * clears so no test sees another's state. The task tests initialize WorkManager once with a
 * default configuration and poll work states through ExampleHost helpers while listener callbacks
 * are recorded in calls. The billing tests build ProductDetails from JSON and compare each
 * converted offer through the compact text that describe produces.
 */
package com.priterex.essentialkit;

import static com.elronix.game.ExampleHost.await;
import static com.elronix.game.ExampleHost.phase;
import static com.elronix.game.ExampleHost.productDetails;
import static com.elronix.game.ExampleHost.recordingListener;
import static com.elronix.game.ExampleHost.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.ProductDetails;
import com.priterex.essentialkit.appshortcuts.AppShortcutItem;
import com.priterex.essentialkit.appshortcuts.AppShortcutRedirectActivity;
import com.priterex.essentialkit.appshortcuts.AppShortcuts;
import com.priterex.essentialkit.billingservices.common.BillingClientUtility;
import com.priterex.essentialkit.billingservices.common.BillingProduct;
import com.priterex.essentialkit.billingservices.common.BillingProductOffer;
import com.priterex.essentialkit.billingservices.common.BillingProductOfferCategory;
import com.priterex.essentialkit.billingservices.common.BillingProductOfferPaymentMode;
import com.priterex.essentialkit.billingservices.common.BillingProductOfferPricingPhase;
import com.priterex.essentialkit.taskservices.BackgroundTaskManager;
import com.priterex.essentialkit.taskservices.BackgroundTaskOptions;
import com.priterex.essentialkit.taskservices.ITaskListener;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EssentialKitTest {
    /**
     * A concrete activity for the tests; the redirect test registers it as the launcher so there
     * is an app activity to open.
     */
    public static class GameActivity extends Activity {
    }

    private Activity activity;
    /**
     * Synchronized because listener callbacks may arrive on worker threads while the test thread
     * reads the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Both are static, so they are cleared before each test.
        AppShortcuts.clickListener = null;
        AppShortcuts.setLaunchedShortcut(null);
    }

    // ----- app shortcuts -----

    @Test
    public void addPublishesAShortcutToTheRedirectActivityAndRemoveDeletesIt() {
        AppShortcuts shortcuts = new AppShortcuts(activity);
        // The icon is looked up by this file name; a name that cannot be found is wrapped in a
        // RuntimeException whose cause is FileNotFoundException, and no shortcut is published.
        shortcuts.Add(new AppShortcutItem("shop", "Shop", "Open the shop", "App-Shortcut Icon.png"));
        ShortcutInfoCompat shortcut = ShortcutManagerCompat.getDynamicShortcuts(activity).get(0);
        assertEquals("shop", shortcut.getId());
        assertEquals("Shop", shortcut.getShortLabel().toString());
        assertEquals("Open the shop", shortcut.getLongLabel().toString());
        // The shortcut opens the redirect activity and carries its id under IDENTIFIER_KEY.
        assertEquals(AppShortcutRedirectActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
        assertEquals("shop", shortcut.getIntent().getStringExtra(AppShortcuts.IDENTIFIER_KEY));
        shortcuts.Remove("shop");
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(activity).isEmpty());

        RuntimeException missingIcon = assertThrows(RuntimeException.class,
                () -> shortcuts.Add(new AppShortcutItem("news", "News", "", "missing.png")));
        assertTrue(missingIcon.getCause() instanceof FileNotFoundException);
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(activity).isEmpty());
    }

    @Test
    public void redirectActivityReportsTheIdentifierAndOpensTheApp() {
        ComponentName game = new ComponentName(activity, GameActivity.class);
        // Registers GameActivity with a MAIN and LAUNCHER filter so looking up the app's launch
        // activity finds it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        new AppShortcuts(activity).Initialize(calls::add);

        Intent shortcutIntent = new Intent(activity, AppShortcutRedirectActivity.class).putExtra(AppShortcuts.IDENTIFIER_KEY, "shop");
        // Starting the redirect with the shortcut intent is expected to pass "shop" to the
        // listener, finish the redirect and start GameActivity.
        Activity redirect = Robolectric.buildActivity(AppShortcutRedirectActivity.class, shortcutIntent).setup().get();
        assertEquals(List.of("shop"), calls);
        assertTrue(redirect.isFinishing());
        assertEquals(GameActivity.class.getName(), shadowOf(redirect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLaunchedShortcutIsReplayedToTheListenerAfterADelay() {
        // A shortcut set before Initialize is not delivered at once, only after 100 ms of
        // main-looper time.
        AppShortcuts.setLaunchedShortcut("daily");
        new AppShortcuts(activity).Initialize(calls::add);
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("daily"), calls);
    }

    // ----- background tasks -----

    private BackgroundTaskManager taskManager() {
        // WorkManager.initialize throws when called a second time, so it only runs while
        // WorkManager is uninitialized.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(activity.getApplicationContext(), new Configuration.Builder().build());
        }
        return new BackgroundTaskManager(activity);
    }

    @Test
    public void runtimeTaskHoldsItsWorkUntilTheTaskCompletes() throws Exception {
        BackgroundTaskManager manager = taskManager();
        WorkManager workManager = WorkManager.getInstance(activity);
        AtomicBoolean done = new AtomicBoolean();
        // The work stays RUNNING while the supplier returns false and succeeds once it returns
        // true.
        manager.queueTask("task-1", done::get, new BackgroundTaskOptions(false, 0f), new ITaskListener() {
        });
        await(() -> state(workManager, "task-1") == WorkInfo.State.RUNNING);
        // The 200 ms pause shows the work does not finish on its own.
        Thread.sleep(200);
        assertEquals(WorkInfo.State.RUNNING, state(workManager, "task-1"));
        done.set(true);
        await(() -> state(workManager, "task-1") == WorkInfo.State.SUCCEEDED);

        // Baseline count of succeeded work under the manager's tag; queueTask without an id adds
        // exactly one more.
        long succeeded = succeeded(workManager);
        manager.queueTask(() -> true);
        await(() -> succeeded(workManager) == succeeded + 1);
    }

    private static long succeeded(WorkManager workManager) {
        try {
            // get blocks until the query completes; its checked exceptions are rethrown unchecked
            // so the method fits inside await lambdas.
            return workManager.getWorkInfosByTag("EssentialKit.BackgroundTaskManager").get().stream()
                    .filter(info -> info.getState() == WorkInfo.State.SUCCEEDED).count();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void delayedTaskWaitsAndCancelAllCancelsQueuedTasks() throws Exception {
        BackgroundTaskManager manager = taskManager();
        WorkManager workManager = WorkManager.getInstance(activity);
        // A 1.5-second delay: after 300 ms the work is still ENQUEUED, and advancing the main
        // looper 1500 ms lets it run.
        manager.queueTask("delayed", () -> true, new BackgroundTaskOptions(false, 1.5f), null);
        Thread.sleep(300);
        assertEquals(WorkInfo.State.ENQUEUED, state(workManager, "delayed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        await(() -> state(workManager, "delayed") == WorkInfo.State.SUCCEEDED);

        AtomicInteger polls = new AtomicInteger();
        // The counter only grows, so the supplier never reports completion and each call is
        // counted as a poll.
        manager.queueTask("blocked", () -> polls.incrementAndGet() < 0, new BackgroundTaskOptions(false, 0f), null);
        await(() -> polls.get() > 0);
        manager.cancelAllTasks();
        await(() -> state(workManager, "blocked") == WorkInfo.State.CANCELLED);
        // The stopped worker quits polling its never-completing task.
        Thread.sleep(100);
        int seen = polls.get();
        Thread.sleep(200);
        assertEquals(seen, polls.get());
    }

    @Test
    public void proxyTaskBeginsTicksOnTheListenersLooperAndCancelGivesOnCancel() throws Exception {
        BackgroundTaskManager manager = taskManager();
        WorkManager workManager = WorkManager.getInstance(activity);
        // recordingListener records each callback's name in calls.
        manager.queueProxyTask("proxy-1", recordingListener(calls));
        await(() -> calls.contains("onBegin"));
        Thread.sleep(250);
        // The main looper is not idle while the task runs, so ticks keep being posted to it.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        manager.cancelTask("proxy-1");
        await(() -> state(workManager, "proxy-1") == WorkInfo.State.CANCELLED);
        Thread.sleep(200);
        // Exactly onBegin then onCancel, and nothing more after the cancel.
        assertEquals(List.of("onBegin", "onCancel"), calls);
    }

    @Test
    public void proxyTaskStoppedOtherwiseExpires() throws Exception {
        BackgroundTaskManager manager = taskManager();
        manager.queueProxyTask("proxy-2", recordingListener(calls));
        await(() -> calls.contains("onBegin"));
        // Cancelling all tasks reports onExpiry to a proxy task, not onCancel as cancelTask does.
        manager.cancelAllTasks();
        await(() -> calls.contains("onExpiry"));
        assertFalse(calls.contains("onCancel"));
    }

    // ----- billing product conversion -----

    private static String offer(String offerId, String tags, String... phases) {
        // Builds one subscription offer; a null offerId omits the key, making it the base plan,
        // whose token reads "token-null".
        return "{\"basePlanId\":\"monthly\"," + (offerId == null ? "" : "\"offerId\":\"" + offerId + "\",")
                + "\"offerIdToken\":\"token-" + offerId + "\",\"offerTags\":[" + tags + "],\"pricingPhases\":[" + String.join(",", phases) + "]}";
    }

    private static String describe(BillingProductOffer offer) {
        // Format: identifier and category, then per phase " | mode price xrepeat period", with
        // "null" when the phase has no period.
        StringBuilder text = new StringBuilder(offer.identifier + " " + offer.category);
        for (BillingProductOfferPricingPhase phase : offer.pricingPhases) {
            text.append(" | ").append(phase.paymentMode).append(' ').append(phase.price.value).append(" x").append(phase.repeatCount)
                    .append(' ').append(phase.period == null ? null : phase.period.iso8601);
        }
        return text.toString();
    }

    @Test
    public void oneTimeProductConvertsPriceTitleAndOffersWithAnId() throws Exception {
        // Three one-time offers: a with no offerId, b "sale" with tags, and c "rent" with a
        // three-day rental period.
        ProductDetails details = productDetails("{\"productId\":\"gems\",\"type\":\"inapp\",\"title\":\"100 Gems (My Game)\","
                + "\"description\":\"Gems\",\"oneTimePurchaseOfferDetailsList\":["
                + "{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"1,99 €\",\"offerIdToken\":\"a\"},"
                + "{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"0,99 €\",\"offerIdToken\":\"b\","
                + "\"offerId\":\"sale\",\"offerTags\":[\"code\",\"promo\"]},"
                + "{\"priceAmountMicros\":490000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"0,49 €\",\"offerIdToken\":\"c\","
                + "\"offerId\":\"rent\",\"rentalDetails\":{\"rentalPeriod\":\"P3D\"}}]}");
        BillingProduct product = BillingClientUtility.convertToBillingProduct(details);
        assertEquals("gems", product.identifier);
        // The parenthesized suffix is cut from the title, leaving the trailing space.
        assertEquals("100 Gems ", product.title);
        assertEquals("Gems", product.description);
        // Price comes from the offer without an id: 1990000 micros divided by 1,000,000 gives
        // 1.99.
        assertEquals(1.99f, product.price.value, 1e-6);
        assertEquals("€", product.price.currencySymbol);
        assertEquals("1,99 €", product.price.localizedText);
        assertTrue(product.isAvailable);
        assertNull(product.subscriptionInfo);
        // Only offers with an offerId become offers, so a is left out and two remain.
        assertEquals(2, product.offers.size());
        // The code and promo tags give Promotional; rent has no tags, so it is Unknown, with the
        // rental period as its phase period.
        assertEquals("sale Promotional | PayUpFront 0.99 x1 null", describe(product.offers.get(0)));
        assertEquals("rent Unknown | Unknown 0.49 x1 P3D", describe(product.offers.get(1)));
        assertEquals("b", BillingClientUtility.getOneTimeOfferDetails(details.getOneTimePurchaseOfferDetailsList(), "sale").getOfferToken());
        // Lookup by offer id; null returns the offer that has no id.
        assertEquals("a", BillingClientUtility.getOneTimeOfferDetails(details.getOneTimePurchaseOfferDetailsList(), null).getOfferToken());
    }

    @Test
    public void subscriptionTakesItsPriceFromTheBasePlansFirstPaidPhase() throws Exception {
        // The third phase argument shows up as the phase repeat count in describe.
        ProductDetails details = productDetails("{\"productId\":\"pass\",\"type\":\"subs\",\"title\":\"Season Pass\",\"description\":\"d\","
                + "\"subscriptionOfferDetails\":["
                + offer("intro", "\"code\",\"promo\",\"intro\"", phase(0, "P1W", 1, 2), phase(2990000, "P1M", 3, 2), phase(4990000, "P1M", 0, 1)) + ","
                + offer(null, "", phase(0, "P3D", 1, 2), phase(4990000, "P1M", 0, 1)) + ","
                + offer("winback", "\"code\"", phase(1990000, "P1M", 1, 2)) + ","
                + offer("plain", "", phase(3990000, "P1Y", 0, 3)) + "]}");
        BillingProduct product = BillingClientUtility.convertToBillingProduct(details);
        assertEquals("Season Pass", product.title);
        // The base plan's free three-day phase is skipped and its first paid phase, 4990000 micros
        // monthly, gives 4.99 and P1M.
        assertEquals(4.99f, product.price.value, 1e-6);
        assertEquals("P1M", product.subscriptionInfo.period.iso8601);
        assertEquals("pass", product.subscriptionInfo.productIdentifier);
        assertEquals(-1, product.subscriptionInfo.groupLevel);
        // The base plan itself is not an offer, so three of the four remain.
        assertEquals(3, product.offers.size());
        // The intro tag gives Introductory; the offer's last phase, the same 4.99 monthly price as
        // the base plan, is left out of its phases.
        assertEquals("intro Introductory | FreeTrial 0.0 x1 P1W | PayAsYouGo 2.99 x3 P1M", describe(product.offers.get(0)));
        // A code tag alone gives Code; the single paid phase is PayUpFront with repeat count 1.
        assertEquals("winback Code | PayUpFront 1.99 x1 P1M", describe(product.offers.get(1)));
        // No tags give Unknown, and this phase's mode converts to Unknown with repeat count 0.
        assertEquals("plain Unknown | Unknown 3.99 x0 P1Y", describe(product.offers.get(2)));
        assertEquals(BillingProductOfferPaymentMode.Unknown, product.offers.get(2).pricingPhases.get(0).paymentMode);
        // A null id returns the base plan, whose offer id is null.
        assertNull(BillingClientUtility.getSubscriptionOfferDetails(details.getSubscriptionOfferDetails(), null).getOfferId());
        assertEquals("token-winback", BillingClientUtility.getSubscriptionOfferDetails(details.getSubscriptionOfferDetails(), "winback").getOfferToken());
        assertEquals(BillingProductOfferCategory.Introductory, product.offers.get(0).category);
    }
}

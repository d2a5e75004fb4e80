/*
 * Runs as one Robolectric JUnit test whose single test method builds a HostActivity and hands it
 * to five demos in a fixed order: the metric bridge against a local collector, app shortcuts,
 * WorkManager-backed tasks, billing product conversion, and the classes of the player's a package.
 * A failed await throws AssertionError, which ends the run at that demo and fails the test; main
 * turns the outcome into an exit status. The await helper polls a condition while idling the main
 * looper, which is how work posted to the main thread, delayed posts included, gets to run under
 * Robolectric. The other static helpers build billing JSON and ProductDetails, record listener
 * calls and read WorkManager state.
 */
package com.elronix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.ProductDetails;
import com.elronix.sdk.MetricUnityBridge;
import com.priterex.essentialkit.appshortcuts.AppShortcutItem;
import com.priterex.essentialkit.appshortcuts.AppShortcutRedirectActivity;
import com.priterex.essentialkit.appshortcuts.AppShortcuts;
import com.priterex.essentialkit.billingservices.common.BillingClientUtility;
import com.priterex.essentialkit.billingservices.common.BillingProduct;
import com.priterex.essentialkit.billingservices.common.BillingProductOffer;
import com.priterex.essentialkit.billingservices.common.BillingProductOfferPricingPhase;
import com.priterex.essentialkit.taskservices.BackgroundTaskManager;
import com.priterex.essentialkit.taskservices.BackgroundTaskOptions;
import com.priterex.essentialkit.taskservices.IBackgroundProcessingListener;
import com.priterex.essentialkit.taskservices.ITaskListener;
import com.unity3d.player.OrientationLockListener;
import com.unity3d.player.a.B;
import com.unity3d.player.a.D;
import com.unity3d.player.a.I;
import com.unity3d.player.a.T;
import com.unity3d.player.a.V;
import com.unity3d.player.a.b;
import com.unity3d.player.a.e;
import com.unity3d.player.a.f;
import com.unity3d.player.a.h;
import com.unity3d.player.a.i;
import com.unity3d.player.a.k;
import com.unity3d.player.a.l;
import com.unity3d.player.a.m;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import collector.CollectorServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host: plays the game's part under Robolectric, with an Activity of its own. It starts
 * the collector stand-in on loopback, then calls each part's entry points the way the game and the
 * Unity engine would, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Empty activity subclass that Robolectric builds as the host context; appShortcuts also
     * registers it as the package's launcher activity, so the redirect activity has something to
     * open.
     */
    public static class HostActivity extends Activity {
    }

    /**
     * Lets the example run as a plain Java program: JUnitCore runs the test class, every failure's
     * stack trace is printed, and the exit status is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("EXAMPLE FAILED: " + failure.getTrace());
        }
        // WorkManager and the SDK leave threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so every demo gets a live
        // activity to use as context and content host.
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The demos run in sequence on this thread; nothing here catches an exception, so one that
        // throws skips all the demos after it.
        metricSdk(activity);
        appShortcuts(activity);
        backgroundTasks(activity);
        billingProducts();
        unityPieces(activity);
        System.out.println("== example done");
    }

    private void metricSdk(Activity activity) throws Exception {
        System.out.println("== metric SDK");
        // The collector reads its settings, binds a local port and returns it from start; the SDK
        // config below takes game_id and app_key from the same settings.
        Properties settings = CollectorServer.loadSettings();
        CollectorServer collector = new CollectorServer(settings);
        int port = collector.start();
        try {
            // The endpoint is plain HTTP on loopback at the collector's port, so the SDK's
            // requests go to the collector and to no outside server.
            String config = new JSONObject()
                    .put("apiEndpoint", "http://127.0.0.1:" + port)
                    .put("gameId", settings.getProperty("game_id"))
                    .put("appKey", settings.getProperty("app_key"))
                    .toString();
            MetricUnityBridge.initialize(activity, config);
            System.out.println("initialized: " + MetricUnityBridge.isInitialized()
                    + ", device " + MetricUnityBridge.getDeviceId() + ", user " + MetricUnityBridge.getUserId());
            // The SDK posts its auto events to the main looper after 500 ms.
            await(() -> collector.events.size() >= 2);
            // Set before the tracked events, so the printout below shows which ad_id and
            // ab_test_id each event reached the collector with.
            MetricUnityBridge.setAdId("ad-42");
            MetricUnityBridge.setABTest("exp-1", "B");
            MetricUnityBridge.trackEvent("level_up", "main", true, 7f, false, 0f, "hero", null, "{\"gold\":120}");
            MetricUnityBridge.trackCriticalEvent("purchase_done", "", true, 4.99f, false, 0f, "gem_pack", null, "{}");
            MetricUnityBridge.setUserProperties("{\"vip_level\":3}");
            MetricUnityBridge.reportSdkError("demo_error", "example", "reported by the example host");
            // The wait for three events comes before flush, so at least one of the two tracked
            // events must reach the collector without an explicit flush.
            await(() -> collector.events.size() >= 3);
            MetricUnityBridge.flush();
            // Four events are the two automatic ones plus level_up and purchase_done; the run also
            // waits for at least one diagnostics item and for a user-properties upload whose text
            // contains vip_level.
            await(() -> collector.events.size() >= 4 && !collector.diagnostics.isEmpty()
                    && collector.userProperties.stream().anyMatch(p -> p.toString().contains("vip_level")));
            // getString throws JSONException when a field is missing, so an event without ad_id,
            // ab_test_id or event_data fails the example here.
            for (JSONObject event : collector.events) {
                System.out.println("collector got event " + event.getString("event_type") + " ad_id=" + event.getString("ad_id")
                        + " ab_test_id=" + event.getString("ab_test_id") + " event_data=" + event.getString("event_data"));
            }
            for (JSONObject upload : collector.userProperties) {
                System.out.println("collector got user properties " + upload);
            }
            for (JSONObject item : collector.diagnostics) {
                System.out.println("collector got diagnostics " + item.getString("code") + ": " + item.getString("message"));
            }
            System.out.println("collector requests " + collector.requests);
        } finally {
            // Stopped in finally, so a timed-out await does not leave the collector bound to its
            // port.
            collector.stop();
        }
    }

    private void appShortcuts(Activity activity) {
        System.out.println("== app shortcuts");
        AppShortcuts shortcuts = new AppShortcuts(activity);
        List<String> clicked = new ArrayList<>();
        // The click listener appends each identifier it receives to clicked, which is printed
        // after the redirect activity has run.
        shortcuts.Initialize(clicked::add);
        shortcuts.Add(new AppShortcutItem("open_shop", "Shop", "Open the shop", "App-Shortcut Icon.png"));
        List<ShortcutInfoCompat> published = ShortcutManagerCompat.getDynamicShortcuts(activity);
        // get(0) throws IndexOutOfBoundsException if Add published no shortcut.
        ShortcutInfoCompat shortcut = published.get(0);
        System.out.println("published " + shortcut.getId() + " '" + shortcut.getShortLabel() + "' / '" + shortcut.getLongLabel()
                + "', icon read from res/raw/app_shortcut_icon.png");

        // The launcher opens the shortcut's intent; the redirect activity reports it and opens the app.
        ComponentName host = new ComponentName(activity, HostActivity.class);
        // AppShortcutRedirectActivity asks the package manager for a launch intent; without this
        // MAIN/LAUNCHER filter for HostActivity that lookup returns null, nothing is started and
        // opened prints as null.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(host);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(host, launcher);
        // Building the redirect activity with the shortcut's own intent runs its onCreate, which
        // reads the identifier extra, starts the launch intent and finishes.
        Activity redirect = Robolectric.buildActivity(AppShortcutRedirectActivity.class, shortcut.getIntent()).setup().get();
        // getNextStartedActivity returns null when no activity was started, hence the null check
        // when printing.
        Intent opened = shadowOf(redirect).getNextStartedActivity();
        System.out.println("redirect reported " + clicked + ", opened " + (opened == null ? null : opened.getComponent().getClassName())
                + ", finished " + redirect.isFinishing());

        // Removes by identifier; the count printed next shows whether the dynamic shortcut is
        // gone.
        shortcuts.Remove("open_shop");
        System.out.println("after Remove: " + ShortcutManagerCompat.getDynamicShortcuts(activity).size() + " shortcuts");
    }

    private void backgroundTasks(Activity activity) throws Exception {
        System.out.println("== background tasks");
        // WorkManager.initialize throws if WorkManager is already initialized, so it is called
        // only the first time, with the default configuration.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(activity.getApplicationContext(), new Configuration.Builder().build());
        }
        WorkManager workManager = WorkManager.getInstance(activity);
        BackgroundTaskManager manager = new BackgroundTaskManager(activity);

        AtomicBoolean done = new AtomicBoolean();
        // The task's completion check is done::get, so the work stays unfinished until done is
        // set; the options ask for no calling-thread execution and a delay of 0 seconds, and the
        // listener is empty.
        manager.queueTask("example-task", done::get, new BackgroundTaskOptions(false, 0f), new ITaskListener() {
        });
        // Waiting for RUNNING before setting done shows the work was picked up and kept running
        // while done was false; only then is done flipped and SUCCEEDED awaited.
        await(() -> state(workManager, "example-task") == WorkInfo.State.RUNNING);
        System.out.println("runtime task while the task runs: " + state(workManager, "example-task"));
        done.set(true);
        await(() -> state(workManager, "example-task") == WorkInfo.State.SUCCEEDED);
        System.out.println("runtime task after it completed: " + state(workManager, "example-task"));

        // Synchronized because the listener may be called from a WorkManager thread while await
        // reads the list on this one.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        manager.queueProxyTask("example-proxy", recordingListener(calls));
        // Cancelling only after onBegin makes the cancel reach work that has started; the printed
        // calls then show whether onCancel or onExpiry followed.
        await(() -> calls.contains("onBegin"));
        manager.cancelTask("example-proxy");
        await(() -> state(workManager, "example-proxy") == WorkInfo.State.CANCELLED);
        System.out.println("proxy task listener calls " + calls + ", work " + state(workManager, "example-proxy"));
    }

    private void billingProducts() throws Exception {
        System.out.println("== billing product conversion");
        // The in-app product has two one-time offers: 1990000 micros shown as $1.99, and 990000
        // micros shown as $0.99 with offerId launch-sale and tag promo.
        BillingProduct gems = BillingClientUtility.convertToBillingProduct(productDetails(
                "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 Gems (Example Game)\",\"description\":\"A pile of gems\","
                        + "\"oneTimePurchaseOfferDetailsList\":["
                        + "{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\",\"offerIdToken\":\"t0\"},"
                        + "{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\",\"offerIdToken\":\"t1\","
                        + "\"offerId\":\"launch-sale\",\"offerTags\":[\"promo\"]}]}"));
        print(gems);
        // The subscription has two offers on the monthly base plan: a plain one with a single
        // 4990000-micro P1M phase, and trial with a free P1W phase ahead of the same monthly
        // phase.
        BillingProduct pass = BillingClientUtility.convertToBillingProduct(productDetails(
                "{\"productId\":\"season_pass\",\"type\":\"subs\",\"title\":\"Season Pass (Example Game)\",\"description\":\"Monthly pass\","
                        + "\"subscriptionOfferDetails\":["
                        + "{\"basePlanId\":\"monthly\",\"offerIdToken\":\"s0\",\"offerTags\":[],\"pricingPhases\":["
                        + phase(4990000, "P1M", 0, 1) + "]},"
                        + "{\"basePlanId\":\"monthly\",\"offerId\":\"trial\",\"offerIdToken\":\"s1\",\"offerTags\":[\"intro\"],\"pricingPhases\":["
                        + phase(0, "P1W", 1, 2) + "," + phase(4990000, "P1M", 0, 1) + "]}]}"));
        print(pass);
        // subscriptionInfo is read without a null check, so this line throws NullPointerException
        // if the subs product comes back without one.
        System.out.println("  subscription period " + pass.subscriptionInfo.period.iso8601 + ", group level " + pass.subscriptionInfo.groupLevel);
    }

    private void unityPieces(Activity activity) throws Exception {
        System.out.println("== Unity player pieces");
        // B: copy a laid-out SurfaceView into the placeholder view.
        SurfaceView surface = new SurfaceView(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(surface, new FrameLayout.LayoutParams(64, 48));
        activity.setContentView(frame);
        // Idling the main looper lets the 64 by 48 frame be measured and laid out before the
        // surface is handed on.
        shadowOf(Looper.getMainLooper()).idle();
        b holder = new b(activity);
        B placeholder = new B(holder, activity);
        // holder and placeholder refer to each other; the back-reference on holder is set by hand
        // after both exist.
        holder.b = placeholder;
        placeholder.a(surface);
        // Polled rather than checked once, so a background set after the call returns still
        // counts.
        await(() -> placeholder.getBackground() != null);
        System.out.println("B background after the copy: " + placeholder.getBackground());

        T network = new T(activity);
        System.out.println("T network state " + network.b + " (0 none, 1 cellular, 2 other)");
        network.a();

        // Writes 1 to the accelerometer_rotation system setting and starts lockState at -1, so a
        // printed -1 means the listener was never called.
        Settings.System.putInt(activity.getContentResolver(), "accelerometer_rotation", 1);
        int[] lockState = {-1};
        new i(new Handler(Looper.getMainLooper()), new OrientationLockListener(activity) {
            @Override
            public void nativeUpdateOrientationLockState(int state) {
                lockState[0] = state;
            }
        }).onChange(false);
        System.out.println("i passed accelerometer_rotation " + lockState[0] + " to the listener");

        List<String> dialogCalls = new ArrayList<>();
        // Anonymous subclass that records which of its methods are called; f is set to a lambda
        // recording M0.a, so the list also shows when f runs.
        com.unity3d.player.D dialog = new com.unity3d.player.D() {
            @Override
            public void invokeOnClose() {
                dialogCalls.add("invokeOnClose");
            }

            @Override
            public void reportSoftInputArea() {
                dialogCalls.add("reportSoftInputArea");
            }
        };
        dialog.f = () -> dialogCalls.add("M0.a");
        Dialog shown = new Dialog(activity);
        // Each of e, f and h wraps the same dialog and is triggered once through its listener
        // method; dialogCalls shows which dialog methods each one reached.
        new e(dialog).onDismiss(shown);
        new f(dialog).onGlobalLayout();
        new h(dialog).onCancel(shown);
        System.out.println("e, f, h reached " + dialogCalls);

        List<String> captureCalls = new ArrayList<>();
        // Both overrides record the call and then delegate to super, so the view's own
        // pointer-capture handling still runs.
        View view = new View(activity) {
            @Override
            public void requestPointerCapture() {
                captureCalls.add("requestPointerCapture");
                super.requestPointerCapture();
            }

            @Override
            public void releasePointerCapture() {
                captureCalls.add("releasePointerCapture");
                super.releasePointerCapture();
            }
        };
        // m is given a supplier of the view; k and l then each run once against it, and
        // captureCalls shows which capture method each reached.
        m capture = new m(() -> view);
        new k(capture).run();
        new l(capture).run();
        System.out.println("k, l called " + captureCalls);

        // A separate HandlerThread gives D a looper other than the main one, so its commands run
        // without the main looper being idled.
        HandlerThread thread = new HandlerThread("example-D");
        thread.start();
        D executor = new D(new Handler(thread.getLooper()));
        AtomicBoolean ran = new AtomicBoolean();
        executor.execute(() -> ran.set(true));
        await(ran::get);
        // Quitting and joining the thread before the second execute makes sure its looper has
        // stopped; Handler.post returns false on a quit looper, and the host prints either
        // outcome.
        thread.quit();
        thread.join();
        try {
            executor.execute(() -> { });
            System.out.println("D accepted a command after its looper quit");
        } catch (RejectedExecutionException rejected) {
            System.out.println("D ran a command: " + ran.get() + "; after the looper quit: " + rejected.getMessage());
        }

        // Runs each callback inline on the calling thread; the session is only built here, never
        // opened.
        Executor direct = Runnable::run;
        SessionConfiguration session = I.a(SessionConfiguration.SESSION_REGULAR,
                Collections.singletonList(new OutputConfiguration(new android.view.Surface(new android.graphics.SurfaceTexture(0)))),
                direct, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                    }
                });
        System.out.println("I built a session of type " + session.getSessionType() + " with " + session.getOutputConfigurations().size() + " output");

        // The runnable passed in does nothing; the host prints whether a is set after register and
        // again after unregister.
        V back = new V(() -> { });
        back.registerOnBackPressedCallback();
        System.out.println("V registered callback: " + (back.a != null));
        back.unregisterOnBackPressedCallback();
        System.out.println("V after unregister: " + (back.a != null));

        // Called once with the activity and once with a null context; ShadowLog keeps Log calls
        // made under Robolectric, so every message logged under the OSModule tag is printed
        // afterwards.
        ixdeza.exa.OSModuleManager.QualityInit(activity, "example", "wx-example-id");
        ixdeza.exa.OSModuleManager.QualityInit(null, "example", "wx-example-id");
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("OSModule")) {
            System.out.println("OSModuleManager handed on: " + item.msg);
        }
    }

    // ----- helpers, also used by the tests -----

    /** Waits up to 20 s for the condition, letting the main looper run as Android's would. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, so the 20 000 ms limit counts real waiting, not the
        // looper time that idleFor advances.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            // The main looper is idled only when the caller is on its thread; each pass advances
            // it by 100 ms, so work posted with a 500 ms delay comes due after five passes.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // The short real sleep gives background threads, such as WorkManager's or the
            // collector's, time to make progress between checks.
            Thread.sleep(20);
        }
    }

    /** A background-processing listener that notes each call by name. */
    public static IBackgroundProcessingListener recordingListener(List<String> calls) {
        // The list is written from whichever thread calls the listener, so callers whose listener
        // runs on another thread pass a synchronized list, as backgroundTasks does.
        return new IBackgroundProcessingListener() {
            @Override
            public void onBegin() {
                calls.add("onBegin");
            }

            @Override
            public void onCancel() {
                calls.add("onCancel");
            }

            @Override
            public void onExpiry() {
                calls.add("onExpiry");
            }
        };
    }

    /** ProductDetails as Play Billing builds them from the store's JSON. */
    public static ProductDetails productDetails(String json) throws Exception {
        // The JSON-taking constructor is reached through getDeclaredConstructor and setAccessible,
        // which works whatever its access level; newInstance wraps any exception the constructor
        // throws in InvocationTargetException.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json);
    }

    public static String phase(long micros, String period, int cycles, int recurrenceMode) {
        // formattedPrice is micros divided by 1e6 as a double, so 4990000 gives "$4.99" and 0
        // gives "$0.0"; period, cycle count and recurrence mode are copied in as given.
        return "{\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$" + micros / 1e6
                + "\",\"billingPeriod\":\"" + period + "\",\"billingCycleCount\":" + cycles + ",\"recurrenceMode\":" + recurrenceMode + "}";
    }

    public static WorkInfo.State state(WorkManager workManager, String uniqueName) {
        try {
            // get() blocks until WorkManager answers; null comes back when no work exists under
            // the name, and only the first entry's state is read.
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(uniqueName).get();
            return infos.isEmpty() ? null : infos.get(0).getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(BillingProduct product) {
        System.out.println("product " + product.identifier + " '" + product.title + "' " + product.price.value + " "
                + product.price.currencyCode + " (" + product.price.localizedText + ")");
        for (BillingProductOffer offer : product.offers) {
            StringBuilder phases = new StringBuilder();
            for (BillingProductOfferPricingPhase phase : offer.pricingPhases) {
                // A phase with no period prints "-" in place of its ISO 8601 text.
                phases.append(' ').append(phase.paymentMode).append(' ').append(phase.price.value)
                        .append(" x").append(phase.repeatCount).append(' ').append(phase.period == null ? "-" : phase.period.iso8601);
            }
            System.out.println("  offer " + offer.identifier + " " + offer.category + ":" + phases);
        }
    }
}

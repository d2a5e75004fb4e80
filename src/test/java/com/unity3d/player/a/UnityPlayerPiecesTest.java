/*
 * Robolectric tests for the small player helpers in this package and for OSModuleManager, one
 * helper per test. Each test builds the helper around a collaborator it controls, then checks what
 * the helper passes on. Some collaborators are anonymous subclasses that append to the shared
 * calls list. Others are Robolectric shadows of connectivity, settings, the main looper and Log.
 * Work that the helpers post to the main thread only runs when a test idles the main looper, so
 * the tests idle or await before they assert.
 */
package com.unity3d.player.a;

import static com.elronix.game.ExampleHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.OrientationLockListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ixdeza.exa.OSModuleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerPiecesTest {
    /**
     * Robolectric's application context, used wherever a test needs a context that is not an
     * Activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recording collaborator appends here, and the tests compare the whole list, so order
     * matters; JUnit 4 builds a new instance per test, so the list starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Puts the surface in a FrameLayout with 32x24 layout params and makes that frame the
     * activity's content, so the surface has a real size when it is handed on.
     */
    private SurfaceView laidOutSurface(Activity activity) {
        SurfaceView surface = new SurfaceView(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(surface, new FrameLayout.LayoutParams(32, 24));
        activity.setContentView(frame);
        // Idling runs the pending layout pass; without it the surface could still be 0x0, and the
        // width check of 32 further down would fail.
        shadowOf(Looper.getMainLooper()).idle();
        return surface;
    }

    @Test
    public void placeholderViewTakesACopyOfTheSurfaceOnBlack() throws Exception {
        // setup() takes the activity through create, start and resume, so views added to it get
        // laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        b holder = new b(activity);
        B placeholder = new B(holder, activity);
        placeholder.a(laidOutSurface(activity));
        // The copy is posted to the UI thread after the waiting thread is released.
        await(() -> placeholder.getBackground() != null);
        LayerDrawable background = (LayerDrawable) placeholder.getBackground();
        // Layer 0 is expected to be opaque black: 0xFF000000 is alpha 0xFF with red, green and
        // blue all 0.
        assertEquals(0xFF000000, ((ColorDrawable) background.getDrawable(0)).getColor());
        // Layer 1 must wrap the very bitmap object kept in the field b, not an equal copy, and
        // that bitmap must be as wide as the 32-pixel surface.
        assertSame(placeholder.b, ((BitmapDrawable) background.getDrawable(1)).getBitmap());
        assertEquals(32, placeholder.b.getWidth());

        // Only an Activity context gets the copy as background.
        B other = new B(new b(app), app);
        other.a(laidOutSurface(activity));
        // The sleep leaves time for any background copy, and the idle then drains anything posted,
        // so a null background means none was set rather than not yet set.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(other.getBackground());
    }

    @Test
    public void networkStateFollowsTransportAndLoss() {
        T connectivity = new T(app);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Building T is expected to register exactly one network callback, which this test then
        // calls directly.
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The callback gets a null network and fresh capabilities; the expected codes in b are 2
        // for Wi-Fi, 1 for cellular and 0 after onLost.
        connectivity.c.onCapabilitiesChanged(null, wifi);
        assertEquals(2, connectivity.b);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        connectivity.c.onCapabilitiesChanged(null, cellular);
        assertEquals(1, connectivity.b);
        connectivity.c.onLost(null);
        assertEquals(0, connectivity.b);
        // a() is expected to unregister the callback, leaving the shadow with none.
        connectivity.a();
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void orientationObserverPassesTheRotationSettingOrZero() {
        OrientationLockListener listener = new OrientationLockListener(app) {
            @Override
            public void nativeUpdateOrientationLockState(int state) {
                calls.add("state " + state);
            }
        };
        i observer = new i(new Handler(Looper.getMainLooper()), listener);
        // The accelerometer_rotation setting is not written yet, so the first call is expected to
        // report 0; after it is set to 1, the next call reports 1.
        observer.onChange(false);
        Settings.System.putInt(app.getContentResolver(), "accelerometer_rotation", 1);
        observer.onChange(true);
        // With a null listener, onChange is expected neither to throw nor to record anything, so
        // calls keeps only two entries.
        new i(null, null).onChange(false);
        assertEquals(List.of("state 0", "state 1"), calls);
    }

    @Test
    public void dialogListenersForwardDismissLayoutAndCancel() {
        com.unity3d.player.D dialog = new com.unity3d.player.D() {
            @Override
            public void invokeOnClose() {
                calls.add("close");
            }

            @Override
            public void reportSoftInputArea() {
                calls.add("area");
            }
        };
        // This cancel runs while f is still null, and the expected list has no entry for it, so it
        // must add nothing and not throw.
        new h(dialog).onCancel(null);
        dialog.f = () -> calls.add("cancel");
        new e(dialog).onDismiss(null);
        new f(dialog).onGlobalLayout();
        new h(dialog).onCancel(null);
        assertEquals(List.of("close", "area", "cancel"), calls);
    }

    @Test
    public void pointerCaptureIsRequestedAndReleasedOnTheView() {
        View view = new View(app) {
            @Override
            public void requestPointerCapture() {
                calls.add("request");
            }

            @Override
            public void releasePointerCapture() {
                calls.add("release");
            }
        };
        // The m stub only needs a host that returns the view; k and l reach the view through it.
        m target = new m(() -> view);
        new k(target).run();
        new l(target).run();
        assertEquals(List.of("request", "release"), calls);
    }

    @Test
    public void handlerExecutorRunsCommandsAndRejectsOnceTheLooperQuits() throws Exception {
        HandlerThread thread = new HandlerThread("D");
        thread.start();
        D executor = new D(new Handler(thread.getLooper()));
        List<Thread> ranOn = new ArrayList<>();
        executor.execute(() -> ranOn.add(Thread.currentThread()));
        // quitSafely still runs messages already queued, and join makes the worker's add to ranOn
        // visible here, so the list is complete when it is read.
        thread.quitSafely();
        thread.join();
        assertEquals(List.of(thread), ranOn);
        // Once the looper has quit, a post to its handler fails; execute is expected to report
        // that as RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, () -> executor.execute(() -> { }));
    }

    @Test
    public void sessionConfigurationAndBackCallback() {
        // A SurfaceTexture with texture name 0 is enough here to build a Surface for the output
        // configuration.
        OutputConfiguration output = new OutputConfiguration(new android.view.Surface(new android.graphics.SurfaceTexture(0)));
        // Runnable::run as the executor runs session callbacks on the calling thread.
        SessionConfiguration session = I.a(SessionConfiguration.SESSION_REGULAR, List.of(output), Runnable::run,
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                    }
                });
        assertEquals(SessionConfiguration.SESSION_REGULAR, session.getSessionType());
        assertEquals(List.of(output), session.getOutputConfigurations());

        Runnable onBack = () -> { };
        V back = new V(onBack);
        back.registerOnBackPressedCallback();
        U first = back.a;
        // A second register must keep the same U rather than replace it; U's field a holds the
        // runnable passed to V.
        back.registerOnBackPressedCallback();
        assertSame(first, back.a);
        assertSame(onBack, first.a);
        back.unregisterOnBackPressedCallback();
        assertNull(back.a);
    }

    @Test
    public void logLevelsAndArrayHelpers() {
        // ShadowLog keeps entries across tests, so it is cleared before logs are counted.
        ShadowLog.clear();
        Q.a(Log.INFO, "info");
        Q.a(Log.WARN, "warn");
        Q.a(Log.ERROR, "error");
        // Setting Q.a to true is expected to silence even ERROR; it is reset to false at once
        // because the field is static and would stay set for later tests.
        Q.a = true;
        Q.a(Log.ERROR, "muted");
        Q.a = false;
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            logged.add(item.type + " " + item.msg);
        }
        // INFO is expected to be dropped under the tag Unity, while WARN and ERROR get through.
        assertEquals(List.of(Log.WARN + " warn", Log.ERROR + " error"), logged);

        // The expected results are a(3) giving 2 and a(0) throwing NullPointerException, plus b(2)
        // giving {1, 2} and b(5) running past an array.
        assertEquals(2, A.a(3));
        assertThrows(NullPointerException.class, () -> A.a(0));
        assertArrayEquals(new int[]{1, 2}, A.b(2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> A.b(5));
    }

    @Test
    public void osModuleManagerHandsOnOnlyWithAContext() {
        ShadowLog.clear();
        // With a null context nothing is expected under OSModule; with a context, the call is
        // expected to pass source and appId on to the logging stub.
        OSModuleManager.QualityInit(null, "store", "wx-1");
        assertTrue(ShadowLog.getLogsForTag("OSModule").isEmpty());
        OSModuleManager.QualityInit(app, "store", "wx-1");
        assertEquals("init source=store appId=wx-1", ShadowLog.getLogsForTag("OSModule").get(0).msg);
    }
}

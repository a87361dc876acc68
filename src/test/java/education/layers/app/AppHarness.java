package education.layers.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.Web.WebViewBridge;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and talks to it as its web pages do. */
public class AppHarness {
    public final ActivityController<MainActivity> main;
    /** The intent that the last LayersPortal.open started. */
    public Intent portalIntent;

    public AppHarness() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("digital.example.edu.sampleschool", MainActivity.class.getName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    public Bridge bridge() {
        return main.get().getBridge();
    }

    /** A Capacitor plugin call made as the web app makes it; returns the JavaScript sent back. */
    public String call(String pluginId, String method, String options) {
        WebView webView = bridge().getWebView();
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        ((com.getcapacitor.MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + System.nanoTime() + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + "}");
        idle();
        String after = shadowOf(webView).getLastEvaluatedJavascript();
        return after == null || after.equals(before) ? null : after;
    }

    /** Runs the bridge's plugin thread and the main thread until both are idle. */
    public void idle() {
        try {
            Field field = Bridge.class.getDeclaredField("handlerThread");
            field.setAccessible(true);
            shadowOf(((HandlerThread) field.get(bridge())).getLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** LayersPortal.open through the bridge, then PortalActivity built from the intent it started. */
    public ActivityController<PortalActivity> openPortal(String options) {
        call("LayersPortal", "open", options);
        portalIntent = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(PortalActivity.class, portalIntent).setup();
    }

    /** A portal bridge message as a portal page sends it; returns the JavaScript sent back. */
    public static String send(PortalActivity portal, String json) {
        WebViewBridge webView = portal.findViewById(digital.layers.Portal.R.id.contentWebview);
        webView.send(json);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Idles the main looper until the condition holds (work on other threads posts back to it). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Robolectric tests that start MainActivity as a device would and drive it from the outside.
 * start() installs a WebView package and builds a fresh activity, and call() reaches the object
 * registered as ElitWorksNative on the Capacitor WebView, invoking its methods by name as page
 * script would. Results are read back through Robolectric shadows: DownloadManager requests and
 * toasts for downloads, requested permissions and started intents for settings, and
 * ShadowPrintManager for printing. ShadowPrintManager keeps its job names in a static list, so
 * printed() clears it before every print.
 */
package ke.co.elitjohnsdigital.elitworks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowPrintManager.class)
public class MainActivityTest {
    /**
     * assertArrayEquals compares in order, so this order must match the order in which the
     * activity requests them.
     */
    private static final String[] STARTUP_PERMISSIONS =
            {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO};

    /** Starts the app as its host does: a device has a WebView package installed. */
    static MainActivity start() {
        // WebView.getCurrentWebViewPackage() reads the package set here, so it must be installed
        // before the activity is built.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // each call yields a new, fully started activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls the bridge as page script does. */
    static Object call(MainActivity activity, String name, Object... args) throws Exception {
        // The name must match the one under which the activity registered the bridge, or this
        // returns null and the loop below throws NullPointerException.
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("ElitWorksNative");
        // getMethods() lists only public methods, inherited ones included, and the first name
        // match wins, so overloads are not told apart and a wrong argument count fails inside
        // invoke.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Invoking a public method of a class that is not itself public fails with
                // IllegalAccessException unless access is forced.
                method.setAccessible(true);
                // Primitive results come back boxed, so callers compare them with Boolean values.
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void startsCapacitorBridgeOnTheAppPage() {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("ElitWorksNative"));
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
    }

    @Test
    public void asksForMissingPermissionsAtStartOnly() {
        PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
        // Request code 1001 marks the startup request, as opposed to 1002 for the microphone
        // request below.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(STARTUP_PERMISSIONS, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STARTUP_PERMISSIONS);
        // Once both permissions are granted, a freshly started activity makes no request at all.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void downloadsThroughDownloadManager() {
        MainActivity activity = start();
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        // Only the first URL matches this cookie, so only its request carries a Cookie header.
        CookieManager.getInstance().setCookie("https://localhost/files/report.pdf", "session=abc");
        listener.onDownloadStart("https://localhost/files/report.pdf", "TestAgent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        listener.onDownloadStart("https://example.org/plain.txt", "TestAgent", null, "text/plain", 10);

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(manager).getRequestCount());
        ShadowRequest withCookie = shadowOf(shadowOf(manager).getRequest(0));
        // List equality is order-sensitive: Cookie must be added before User-Agent.
        assertEquals(List.of(Pair.create("Cookie", "session=abc"), Pair.create("User-Agent", "TestAgent")),
                withCookie.getRequestHeaders());
        assertEquals("application/pdf", withCookie.getMimeType());
        // The title comes from the filename in the Content-Disposition header.
        assertEquals("report.pdf", withCookie.getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, withCookie.getNotificationVisibility());
        assertTrue(withCookie.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals(List.of(Pair.create("User-Agent", "TestAgent")),
                shadowOf(shadowOf(manager).getRequest(1)).getRequestHeaders());
        // With no Content-Disposition, the second download's name, plain.txt, is taken from the
        // URL's last path segment.
        assertEquals("Downloading plain.txt", ShadowToast.getTextOfLatestToast());

        // The download manager takes only HTTP(S): a blob: download can't be queued.
        listener.onDownloadStart("blob:https://localhost/1234", "TestAgent", null, "text/plain", 10);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // The failed blob: download adds no request, so the count stays at two.
        assertEquals(2, shadowOf(manager).getRequestCount());
    }

    @Test
    public void reportsAvailabilityMicrophoneAndPush() throws Exception {
        MainActivity activity = start();
        // The expected value autoboxes to Boolean to match the boxed result of call().
        assertEquals(true, call(activity, "isAvailable"));
        assertEquals(false, call(activity, "hasMicrophone"));
        assertEquals(false, call(activity, "hasPush"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The answer is read live, so granting the permission after start changes it.
        assertEquals(true, call(activity, "hasMicrophone"));
    }

    @Test
    public void requestsMicrophoneOnceThenOpensSettings() throws Exception {
        MainActivity activity = start();
        call(activity, "requestMicrophone");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Cleared so that the next check sees only what the second request starts.
        shadowOf(activity).clearNextStartedActivities();

        call(activity, "requestMicrophone");
        // Since the first request did not grant the permission, the second call opens app settings
        // instead of asking again.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call(activity, "requestMicrophone");
        // With the permission granted, the call neither asks nor opens settings.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void opensAppSettingsAsNewTask() throws Exception {
        MainActivity activity = start();
        call(activity, "openAppSettings");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:ke.co.elitjohnsdigital.elitworks", intent.getDataString());
        // The flag is tested as a bit, since other flags may be set alongside it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void printsLoadedHtmlUnderTitleOrFallbackName() throws Exception {
        MainActivity activity = start();
        assertEquals("Invoice", printed(activity, "Invoice"));
        // Null and empty titles both fall back to the same job name.
        assertEquals("ElitWorks", printed(activity, null));
        assertEquals("ElitWorks", printed(activity, ""));
    }

    private static String printed(MainActivity activity, String title) throws Exception {
        // The list is static and outlives each print, so a leftover name would be counted twice.
        ShadowPrintManager.jobNames.clear();
        call(activity, "print", title, "<p>Total: 10</p><script>alert(1)</script>");
        // The print WebView sits in a private field, so reflection is the only way to reach it.
        Field field = MainActivity.class.getDeclaredField("printWebView");
        field.setAccessible(true);
        WebView printSource = (WebView) field.get(activity);
        // The sample HTML carries a script tag, and with JavaScript off it is loaded but never
        // run.
        assertFalse(printSource.getSettings().getJavaScriptEnabled());
        assertEquals("<p>Total: 10</p><script>alert(1)</script>",
                shadowOf(printSource).getLastLoadDataWithBaseURL().data);
        // No job starts on loading alone; printing waits for the page to finish.
        assertTrue(ShadowPrintManager.jobNames.isEmpty());
        // Robolectric never finishes a page load by itself, so the client's callback is fired by
        // hand; the URL passed is not checked.
        shadowOf(printSource).getWebViewClient().onPageFinished(printSource, "https://print.example/");
        assertEquals(1, ShadowPrintManager.jobNames.size());
        return ShadowPrintManager.jobNames.get(0);
    }

    /** Robolectric has no PrintManager: this one records the jobs that the app starts. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Static because Robolectric creates the shadow instances, so the test can reach them only
         * through the class.
         */
        static final List<String> jobNames = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobNames.add(printJobName);
            // No PrintJob is created, so null is returned.
            return null;
        }
    }
}

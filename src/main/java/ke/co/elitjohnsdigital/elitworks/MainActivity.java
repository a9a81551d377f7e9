/*
 * Hosts the Capacitor web app and adds native services that page scripts call through an object
 * registered as "ElitWorksNative". onCreate wires that bridge and turns off overscroll. It asks in
 * one batch for the missing notification (Android 13 and up) and microphone permissions, and sends
 * WebView downloads to the system DownloadManager. Bridge methods are called on a WebView thread,
 * so those touching the UI post their work with runOnUiThread. Microphone requests share the
 * "micAsked" flag in the "elitworks" preferences, and printing renders the given HTML in a second
 * WebView kept in printWebView.
 */
package ke.co.elitjohnsdigital.elitworks;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    // Keeps the off-screen print WebView alive until printing has started
    private WebView printWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();
        // Only methods marked @JavascriptInterface are reachable from page JavaScript as
        // window.ElitWorksNative.
        webView.addJavascriptInterface(new NativeBridge(), "ElitWorksNative");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Missing permissions are gathered so one dialog covers them. On Android 12 the
        // notification check is skipped, so at most RECORD_AUDIO is added.
        List<String> perms = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!perms.isEmpty()) {
            // Request code 1001 tells this startup request apart from the 1002 microphone request
            // made by the bridge.
            ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), 1001);
        }

        webView.setDownloadListener((url, userAgent, disposition, mime, length) -> {
            try {
                String fileName = URLUtil.guessFileName(url, disposition, mime);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Sends the WebView's cookies for this URL so downloads that need the logged-in
                // session succeed. When there are none, getCookie gives null and the header is
                // left out.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) request.addRequestHeader("Cookie", cookie);
                request.addRequestHeader("User-Agent", userAgent);
                request.setMimeType(mime);
                request.setTitle(fileName);
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves into the public Downloads folder under the guessed name. For example, a
                // URL ending in report.pdf with no disposition is saved as report.pdf.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(this, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // A bad URL, a bad destination or an enqueue error ends in this toast instead of
                // escaping the listener.
                Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class NativeBridge {
        @JavascriptInterface
        public boolean isAvailable() {
            // Lets the page detect that it is running inside this app.
            return true;
        }

        @JavascriptInterface
        public boolean hasMicrophone() {
            // Reports only the current grant and never prompts.
            return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public void requestMicrophone() {
            // Rationale checks and permission requests go through the activity, so they run on the
            // UI thread.
            runOnUiThread(() -> {
                // Not granted, asked before and no rationale shown: the user chose "don't ask again"
                boolean denied = !hasMicrophone() && !ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                        && getSharedPreferences("elitworks", MODE_PRIVATE).getBoolean("micAsked", false);
                if (denied) {
                    openAppSettings();
                } else {
                    // The flag is set before the first request, so a later call, still not granted,
                    // with no rationale shown is treated as a permanent denial and goes to settings.
                    getSharedPreferences("elitworks", MODE_PRIVATE).edit().putBoolean("micAsked", true).apply();
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 1002);
                }
            });
        }

        @JavascriptInterface
        public void openAppSettings() {
            runOnUiThread(() -> {
                // Opens this app's page in system Settings, where a permanently denied microphone
                // can still be granted.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });
        }

        @JavascriptInterface
        public boolean hasPush() {
            // getIdentifier returns 0 when no such resource exists, so push counts as available
            // only if a google_app_id string is packaged.
            return getResources().getIdentifier("google_app_id", "string", getPackageName()) != 0;
        }

        @JavascriptInterface
        public void print(String title, String html) {
            runOnUiThread(() -> {
                // Each call builds its own off-screen WebView.
                WebView printSource = new WebView(MainActivity.this);
                printSource.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The print job starts only after the HTML has loaded, so the adapter
                        // renders the finished page.
                        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                        // A null or empty title falls back to "ElitWorks".
                        String jobName = (title != null && !title.isEmpty()) ? title : "ElitWorks";
                        pm.print(jobName, view.createPrintDocumentAdapter(jobName),
                                new PrintAttributes.Builder().build());
                    }
                });
                // Scripts inside the supplied HTML do not run.
                printSource.getSettings().setJavaScriptEnabled(false);
                // Relative URLs in html resolve against this base.
                printSource.loadDataWithBaseURL("https://print.example/",
                        html, "text/html", "UTF-8", null);
                // A later print call replaces this reference with its own WebView.
                printWebView = printSource;
            });
        }
    }
}

/*
 * Drives one Android WebView for a portal. The constructor sets up the view, a chrome client, a
 * navigation client, a download listener and the named bridge methods the page can call. A load
 * either goes straight to a URL or, when the "webarchive" feature is on, goes through a
 * WebArchiveStore. The store yields an archive whose resources shouldInterceptRequest then serves
 * locally for GET requests. The webArchive field links archive loads to that interception, and a
 * plain URL load clears it. Page events, navigation decisions, dialogs, permissions and bridge
 * calls are handed to the WebPortalDelegate, which decides what the host app does.
 */
package digital.layers.Portal.Web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.common.util.UriUtil;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import digital.layers.Portal.LogEvents;
import digital.layers.Portal.PortalParams;
import digital.layers.Portal.PortalUtil;
import digital.layers.Portal.WebArchive.WebArchive;
import digital.layers.Portal.WebArchive.WebArchiveStore;
import digital.layers.Portal.WebArchive.WebResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class WebPortalController {
    
    private static final String TAG = "WebPortalController";
    private static final String ASSET_ERROR_PAGE = "file:///android_asset/public/portalOnError.html";
    /**
     * Request header that marks the archive's main document load. Only the presence of the key is
     * checked in this class, so the value "yes; <main URL>" appears nowhere else here.
     */
    public static final String HEADER_X_WEBARCHIVE_MAIN = "x-webarchive-main";
    /**
     * Appended, after a space, to the WebView's default user agent string in initWebViewSettings.
     */
    private static final String USER_AGENT_TAG = "LayersPortal Android";
    private static final String PORTAL_INFO_PLATFORM = "android";
    private static final String PORTAL_INFO_PLACEMENT = "mobile:launcher";

    private WebPortalDelegate delegate;
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;
    private DownloadListener webDownloadListener;
    private WebViewBridge webView;
    private PortalParams params;
    private WebArchiveStore webArchiveStore;
    private Context ctx;

    /**
     * When true, the touch listener consumes every touch event, so the page receives none. It is
     * changed through setBlocked.
     */
    private boolean blockedUI = false;
    private boolean networkConnected = true;
    /**
     * Set by onReceivedError for main-frame failures and cleared when any page other than
     * about:blank starts. onPageFinished checks it to switch to the asset error page.
     */
    private boolean failedLoadingLastPage = false;
    /**
     * Last icon, title and theme color reported to the delegate, so the setters notify only on a
     * change. themeColor starts at 0.
     */
    private String icon;
    private String title;
    private int themeColor;
    /**
     * Load start time in seconds (milliseconds divided by 1000.0). It is used only for the
     * duration logged in onPageFinished, and the archive thread path does not reset it.
     */
    private double startLoadAt;
    /**
     * Archive currently being served. When it is non-null, isOffline returns true and
     * shouldInterceptRequest serves resources locally. It is set on the WebView's thread after the
     * archive has loaded and cleared by load(String).
     */
    private WebArchive webArchive;

    /**
     * params, webView and delegate are assigned before the init steps because those steps read
     * them. initMetadata notifies the delegate of the initial icon, title and color from inside
     * the constructor. webArchiveStore stays null until the last init step, so load() must not be
     * reached earlier.
     */
    public WebPortalController(Context context, PortalParams params, WebViewBridge webView, WebPortalDelegate delegate) {
        this.ctx = context;
        this.delegate = delegate;
        this.webView = webView;
        this.params = params;

        // init webview settings and controller
        initWebViewSettings();
        initWebChromeClient();
        initWebViewClient();
        initWebDownloadListener();
        initMetadata();
        initTouchListener();
        initWebPromiseMethods();
        initWebArchiveStore();
        LogEvents.instance.updateParams(params);
    }

    // Just loading url

    public void load(String url) {
        Log.i(TAG, "▶️ load (URL): " + url);
        // Captured before stopping the previous load, so the logged duration covers the whole new
        // navigation.
        startLoadAt = System.currentTimeMillis() / 1000.0;
        try {
            // Clearing the archive first makes shouldInterceptRequest return null for every
            // request, so this URL and its resources come from the network.
            this.webArchive = null;
            // Any exception from stopping the previous load is ignored, so the new load always
            // proceeds.
            this.webView.stopLoading();
        } catch (Exception e) {}
        // The delegate hears about the URL before the WebView starts on it.
        this.delegate.onBeforeStartLoading(url);
        this.webView.loadUrl(url);
        // Each load clears the back history, which goBack consults through canGoBack before
        // falling back to close.
        this.webView.clearHistory();
    }

    /**
     * WebArchive.load runs on a new background thread. Both outcomes are posted to the WebView's
     * thread, where all WebView calls and the webArchive assignment happen.
     */
    public void load(WebArchive webArchive, String url) {
        Log.i(TAG, "▶️ load (Webarchive): " + url);
        try {
            this.webView.stopLoading();
        } catch (Exception e) {}
        new Thread(() -> {
            if (!webArchive.load()) {
                // A failed archive read shows the bundled error page through load(String), which
                // also leaves webArchive null.
                this.webView.post(() -> load(ASSET_ERROR_PAGE));
            } else {
                this.webView.post(() -> {
                    // The caller's URL wins, and the archive's own URI is used only when url is
                    // null. Resources are still resolved from the archive either way.
                    String _url = webArchive.getUri().toString();
                    if (url != null) {
                        _url = url;
                    }
                    this.delegate.onBeforeStartLoading(_url);
                    // Assigned before loadUrl, so the intercepted main-document request already
                    // sees this archive.
                    this.webArchive = webArchive;
                    final WebResource main = webArchive.getMainWebResource();
                    Log.i(TAG, "▶️ load (Webarchive in thread): " + url);
                    // The marker header makes shouldInterceptRequest answer this request with the
                    // archive's main resource, whatever path the URL has.
                    this.webView.loadUrl(_url, new HashMap<String, String>() {
                        {
                            put(HEADER_X_WEBARCHIVE_MAIN, "yes; " + main.URL);
                        }
                    });
                    this.webView.clearHistory();
                });
            }
        }).start();
    }

    /**
     * Parses params.location and params.baseLocation. If either is malformed, it falls back to a
     * plain network load of params.location. The store is queried by baseUrl, while the page
     * itself is shown at url.
     */
    private void loadWebArchive() {
        this.startLoadAt = System.currentTimeMillis() / 1000.0;
        final URL url;
        final URL baseUrl;
        try {
            url = new URL(this.params.location);
            baseUrl = new URL(this.params.baseLocation);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.load(this.params.location);
            return;
        }
        Log.i(TAG, "▶️ loadWebArchive");
        long startTime = System.currentTimeMillis();
        // Each callback that loads a page or notifies the delegate posts to the WebView's thread
        // first. The logs report milliseconds since the store was asked.
        this.webArchiveStore.load(baseUrl, new WebArchiveStore.WebArchiveLoaderDelegate() {
            @Override
            public void didMissCachedVersion() {
                Log.i(TAG, "⏰ didMissCachedVersion: " + (System.currentTimeMillis() - startTime) + "ms");
            }
            @Override
            public void didReceiveVersion(WebArchive webarchive) {
                Log.i(TAG, "⏰ didReceiveVersion: " + (System.currentTimeMillis() - startTime) + "ms");
                WebPortalController.this.webView.post(() -> {
                    // A usable version is shown at params.location's URL rather than at the
                    // archive's URI.
                    WebPortalController.this.load(webarchive, url.toString());
                });
            }
            @Override
            public void didReceiveNewVersion(WebArchive webarchive) {
                Log.i(TAG, "⏰ didReceiveNewVersion: " + (System.currentTimeMillis() - startTime) + "ms");
                WebPortalController.this.webView.post(() -> {
                    // A newer version does not replace the current page. The delegate is only
                    // asked whether to update.
                    WebPortalController.this.delegate.onAskUpdateWebArchiveVersion(webarchive);
                });
            }
            @Override
            public void didFailProvisioning() {
                Log.i(TAG, "⏰ didFailProvisioning: " + (System.currentTimeMillis() - startTime) + "ms");
                WebPortalController.this.webView.post(() -> {
                    // When provisioning fails, params.location is loaded from the network instead.
                    WebPortalController.this.load(url.toString());
                });
            }
        });
    }

    /**
     * Entry point that is also re-run for the layers:reload command. The "webarchive" feature
     * selects the archive path; otherwise params.location is loaded directly.
     */
    public void load() {
        if (this.params.hasFeature("webarchive")) {
            this.loadWebArchive();
        } else {
            this.load(this.params.location);
        }
    }

    /**
     * Back navigation stays inside the WebView while it has history. Otherwise the portal asks to
     * close.
     */
    public void goBack() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            this.close();
        }
    }
    
    public void close() {
        Log.i(TAG, "close");
        if (ASSET_ERROR_PAGE.equals(this.webView.getUrl())) {
            this.delegate.onCloseRequested(null);
        } else {
            this.delegate.onCloseRequested(null);
        }
    }

    public void setBlocked(boolean isBlocked) {
        this.blockedUI = isBlocked;
    }

    /**
     * Reports offline whenever an archive is being served, regardless of networkConnected.
     */
    public boolean isOffline() {
        return this.webArchive != null;
    }

    /**
     * Notifies the delegate only when the URL differs. Objects.equals treats null to null as
     * unchanged.
     */
    private void setIcon(String url) {
        boolean iconChanged = !Objects.equals(this.icon, url);
        if (iconChanged) {
            this.icon = url;
            this.delegate.onIconUpdated(url);
        }
    }

    private void setTitle(String title) {
        // Titles starting with about: or layers: are skipped, so pages like about:blank do not
        // replace the title. title must be non-null, because startsWith is called on it.
        if (title.startsWith("about:")) return;
        if (title.startsWith("layers:")) return;
        boolean titleChanged = !Objects.equals(this.title, title);
        if (titleChanged) {
            this.title = title;
            this.delegate.onTitleUpdated(title);
        }
    }

    private void setThemeColor(int color) {
        // Compared against the last color, which starts at 0, so passing 0 first would notify
        // nobody. initMetadata passes white instead of 0.
        boolean themeColorChanged = color != this.themeColor;
        if (themeColorChanged) {
            this.themeColor = color;
            this.delegate.onThemeColorUpdated(color);
        }
    }

    public void setNetworkConnected(boolean isConnected) {
        // The field is set on the calling thread. The WebView update is posted to the main looper
        // and reads the field when it runs, so the latest value wins.
        this.networkConnected = isConnected;
        new Handler(Looper.getMainLooper())
            .post(() -> this.webView.setNetworkAvailable(this.networkConnected));
    }

    // Set up
    
    private boolean shouldStopLoadingRequest(Uri uri, boolean isFromUserGesture) {
        // Checks each navigation in order: layers: commands, non-network schemes, URLs that look
        // downloadable, then hosts for which params.isTrustedDomain returns false. Returning true
        // cancels the WebView load and hands the URI to the delegate; false lets it proceed. For
        // example, layers:reload re-runs load(), while any other layers: URI goes to
        // onLayersCommandRequested.
        if (uri.toString().startsWith("layers:")) {
            if (uri.toString().equals("layers:reload")) {
                this.load();
            } else {
                this.delegate.onLayersCommandRequested(uri, isFromUserGesture);
            }
            return true;
        }

        // Special platform urls such as mailto:
        if (!URLUtil.isNetworkUrl(uri.toString())) {
            // URLUtil.isNetworkUrl accepts only http and https, so every other scheme goes to the
            // delegate.
            this.delegate.onOpenAppRequested(uri, isFromUserGesture);
            return true;
        }

        // urls such as *.png or *.pdf
        if (PortalUtil.looksLikeDownloadable(uri.toString())) {
            // No Content-Disposition is known for a link navigation, so the file name is null.
            this.delegate.onDownloadRequested(uri, null, isFromUserGesture);
            return true;
        }

        // external domain
        if (!this.params.isTrustedDomain(uri.getHost())) {
            this.delegate.onOpenLinkRequested(uri, isFromUserGesture);
            return true;
        }

        // Only navigations that pass every check reach onBeforeStartLoading here.
        this.delegate.onBeforeStartLoading(uri.toString());
        return false;
    }

    /**
     * Runs a script in the page that returns the content of the first meta tag named
     * layers:theme-color, or else theme-color. The JSON result is parsed, and any parse or color
     * error falls back to params.themeColor, or white when that is 0.
     */
    private void detectMetaTags() {
        webView.evaluateJavascript(/* js */ "(() => {\n" +
            "    function getMetaTag(names) {\n" +
            "      for (let name of names) {\n" +
            "        let tag = document.querySelector(`meta[name=\"${name}\"]`)\n" +
            "        if (tag) return tag\n" +
            "      }\n" +
            "      return null\n" +
            "    }\n" +
            "    return {\n" +
            "      themeColor: (getMetaTag(['layers:theme-color', 'theme-color']) || {}).content,\n" +
            "    }\n" +
            "})()", result -> {
            // With no matching tag, the undefined field is dropped from the JSON. getString then
            // returns "", parseColor throws, and the fallback color is applied.
            if (result == null || result.isEmpty()) {
                return;
            }
            JSObject data;
            try {
                data = new JSObject(result);
            } catch (Exception e) {
                return;
            }
            try {
                setThemeColor(Color.parseColor(data.getString("themeColor", "")));
            } catch (Exception e) {
                // use default color as fallback
                setThemeColor(this.params.themeColor != 0 ? this.params.themeColor : Color.WHITE);
            }
        });
    }

    private void initWebViewSettings() {
        WebSettings webSettings = this.webView.getSettings();
        this.webView.setBackgroundColor(Color.parseColor("#E0E0E0"));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        if (this.params.hasFeature("geolocation")) {
            webSettings.setGeolocationEnabled(true);
        } else {
            webSettings.setGeolocationEnabled(false);
        }
        // Scripts may open windows, but multiple windows are turned off.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // HTTP subresources are never loaded into HTTPS pages.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String userAgent = webSettings.getUserAgentString();
        // The default user agent is kept and extended, not replaced.
        webSettings.setUserAgentString(userAgent + " " + USER_AGENT_TAG);
    }

    /**
     * Title and touch icon are synced only when the sync-title and sync-icon features are on.
     * Window close becomes a close request with no data. JS dialogs, the file chooser and
     * permission requests go to the delegate, whose boolean result tells the WebView whether the
     * delegate handled them.
     */
    private void initWebChromeClient() {
        webChromeClient = new WebChromeClient() {
            // page events
            @Override
            public void onCloseWindow(WebView window) {
                Log.i(TAG, "WebChromeClient onCloseWindow ");
                WebPortalController.this.delegate.onCloseRequested(null);
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (WebPortalController.this.params.hasFeature("sync-title")) {
                    WebPortalController.this.setTitle(title);
                }
            }
            @Override
            public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                if (WebPortalController.this.params.hasFeature("sync-icon")) {
                    WebPortalController.this.setIcon(url);
                }
            }
            // forms
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return WebPortalController.this.delegate.onJsAlert(message, result);
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return WebPortalController.this.delegate.onJsConfirm(message, result);
            }
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return WebPortalController.this.delegate.onJsPrompt(message, defaultValue, result);
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
                return WebPortalController.this.delegate.onShowFileChooser(callback, params);
            }
            // permission
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                WebPortalController.this.delegate.onPermissionRequested(request);
            }
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                WebPortalController.this.delegate.onPermissionRequestedCanceled(request);
            }
        };
        this.webView.setWebChromeClient(this.webChromeClient);
    }

    private void initWebViewClient() {
        // Main-frame errors use a two-step flow. onReceivedError sets the flag and loads
        // about:blank. onPageStarted keeps the flag for about:blank, so onPageFinished sees it and
        // loads the asset error page. That page's own start then clears the flag.
        webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The about:blank that onReceivedError loads keeps the flag for its onPageFinished.
                if (!"about:blank".equals(url)) WebPortalController.this.failedLoadingLastPage = false;
                Log.i(TAG, "WebViewClient onPageStarted " + url);
                // Bridge promises still pending from the previous page are rejected, because that
                // page can no longer receive their results.
                WebPortalController.this.webView.clearWebPromises(new Exception("new page load"));
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // The logged duration subtracts startLoadAt from the current time truncated to
                // whole seconds.
                Log.i(TAG, "WebViewClient onPageFinished " + (System.currentTimeMillis() / 1000 - startLoadAt) + "s " + url);
                if (WebPortalController.this.failedLoadingLastPage) {
                    WebPortalController.this.load(ASSET_ERROR_PAGE);
                    return;
                }
                // Theme detection and the finished callback run only for pages that loaded without
                // a main-frame error.
                WebPortalController.this.detectMetaTags();
                WebPortalController.this.delegate.onLoadingFinished();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // ignore request for iframe and resources
                if (!request.isForMainFrame()) return;
                // onPageFinished then switches to the error page
                WebPortalController.this.failedLoadingLastPage = true;
                WebPortalController.this.load("about:blank");
            }
            // url loading
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads feed shouldStopLoadingRequest. The deprecated one has no gesture
                // information and passes false.
                return shouldStopLoadingRequest(request.getUrl(), request.hasGesture());
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldStopLoadingRequest(Uri.parse(url), false);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
                // Read once into a local, because load calls can replace the field while this
                // callback runs.
                final WebArchive webArchive = WebPortalController.this.webArchive;
                if (webArchive != null && request.getMethod().equals("GET")) {
                    // abs appears only in log lines. It replaces the main resource URL inside the
                    // request URL with "/".
                    String abs = request.getUrl().toString().replace(webArchive.getMainWebResource().URL, "/");
                    WebResource resource = null;
                    if (request.getRequestHeaders().containsKey(HEADER_X_WEBARCHIVE_MAIN)) {
                        resource = webArchive.getMainWebResource();
                        Log.i(TAG, "[serve main] " + request.getMethod() + " " + abs);
                    } else {
                        Log.i(TAG, "[serve] " + request.getMethod() + " " + abs);
                        resource = webArchive.getResource(request.getUrl());
                    }
                    if (resource != null) {
                        return resource.buildResponse();
                    }
                }
                Log.i(TAG, "[load external] " + request.getMethod() + " " + request.getUrl().toString());
                // Returning null lets the WebView fetch the request itself. This happens for
                // non-GET requests, when no archive is active, and for URLs the archive does not
                // contain.
                return null;
            }
        };
        this.webView.setWebViewClient(this.webViewClient);
    }

    private void initWebDownloadListener() {
        webDownloadListener = (url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Downloads started by page navigation are reported as user-initiated, with the
            // server's Content-Disposition passed as the file name.
            this.delegate.onDownloadRequested(Uri.parse(url), contentDisposition, true);
        };
        this.webView.setDownloadListener(this.webDownloadListener);
    }

    private void initMetadata() {
        this.setIcon(this.params.icon);
        this.setTitle(this.params.title);
        // A theme color of 0 in params means unset, so white is used.
        this.setThemeColor(this.params.themeColor != 0 ? this.params.themeColor : Color.WHITE);
    }

    private void initTouchListener() {
        // Returning true consumes the touch, so the page only receives touches while blockedUI is
        // false.
        this.webView.setOnTouchListener((v, event) -> this.blockedUI);
    }

    // Web Promise

    private void initWebPromiseMethods() {
        // Each handler receives a WebPromise whose message carries the page's payload. Settling it
        // with resolve or reject answers that call. "setup" returns platform, placement and the
        // identifiers and features from params.
        this.webView.addMethodHandler("setup", promise -> {
            JSObject obj = new JSObject();
            obj.put("success", true);
            obj.put("platform", PORTAL_INFO_PLATFORM);
            obj.put("placement", PORTAL_INFO_PLACEMENT);
            obj.put("communityId", WebPortalController.this.params.communityId);
            obj.put("features", new JSArray(WebPortalController.this.params.features));
            obj.put("session", WebPortalController.this.params.session);
            obj.put("userId", WebPortalController.this.params.userId);
            obj.put("accountId", WebPortalController.this.params.accountId);
            promise.resolve(obj);
        });
        this.webView.addMethodHandler("ping", promise -> {
            promise.resolve("pong");
        });
        this.webView.addMethodHandler("update", promise -> {
            // "update" resolves with null and does nothing else.
            promise.resolve(null);
        });
        this.webView.addMethodHandler("getAccountToken", promise -> {
            // The account token is released only when the features list contains
            // access-account-token. Otherwise the call is rejected.
            if (!WebPortalController.this.params.features.contains("access-account-token")) {
                promise.reject(new Exception("Can not request account token! Missing \"access-account-token\" portal feature"));
                return;
            }
            promise.resolve(WebPortalController.this.params.accountToken);
        });
        this.webView.addMethodHandler("scanBarcode", promise -> {
            try {
                // A null payload leaves message null and selects SINGLE and BACK. A given object
                // defaults to an empty message, single and back. Only the exact strings
                // "continuous" and "front" pick the other values, so "Continuous" still yields
                // SINGLE. A payload that is not a JSONObject fails the cast and rejects. On
                // success, the delegate receives the promise and settles it.
                JSONObject options = (JSONObject) promise.getMessage().getPayload();
                String message = options == null ? null : options.optString("message", "");
                String modeName = options == null ? null : options.optString("mode", "single");
                WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningMode mode = (modeName != null && modeName.equals("continuous")) ?
                    WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningMode.CONTINUOUS :
                    WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningMode.SINGLE;
                String cameraName = options == null ? null : options.optString("camera", "back");
                WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningCamera camera = (cameraName != null && cameraName.equals("front")) ?
                    WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningCamera.FRONT :
                    WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningCamera.BACK;
                WebPortalDelegate.BarcodeScanningOptions barcodeScanningOptions = new WebPortalDelegate.BarcodeScanningOptions(camera, mode);
                WebPortalController.this.delegate.onStartBarcodeScanning(message, barcodeScanningOptions, promise);
            } catch (Exception e) {
                promise.reject(e);
            }
        });
        this.webView.addMethodHandler("close", promise -> {
            // Any payload reaches onCloseRequested in its string form.
            if (promise.getMessage().payload != null) {
                WebPortalController.this.delegate.onCloseRequested(promise.getMessage().payload.toString());
            } else {
                WebPortalController.this.delegate.onCloseRequested(null);
            }
        });
        this.webView.addMethodHandler("go", promise -> {
            try {
                // A payload that is not a String makes the cast throw, which rejects with a
                // generic message.
                String path = (String) promise.getMessage().getPayload();
                WebPortalController.this.delegate.onGoRequested(path);
                promise.resolve(null);
            } catch (Exception e) {
                e.printStackTrace();
                promise.reject(new Exception("failed to go to path"));
            }
        });
        this.webView.addMethodHandler("download", promise -> {
            try {
                // A null payload or a missing url throws inside the inner try, which rejects with
                // "requires a valid url param".
                JSONObject options = (JSONObject) promise.getMessage().getPayload();

                Uri uri;
                try {
                    // this will fail if no url param is given
                    uri = Uri.parse(options.getString("url"));

                    // Only network URIs are accepted, so schemes such as file or content are
                    // rejected.
                    if (!UriUtil.isNetworkUri(uri)) {
                        promise.reject(new Exception());
                        return;
                    }
                } catch (Exception e) {
                    promise.reject(new Exception("requires a valid url param"));
                    return;
                }

                String filename = null;
                if (options.has("filename")) {
                    // Wrapped as a Content-Disposition attachment value, so the delegate gets the
                    // same format as from the download listener. For example, "a.pdf" becomes
                    // attachment; filename="a.pdf".
                    filename = String.format("attachment; filename=\"%s\"", options.getString("filename"));
                }

                // Reported as not user-initiated, unlike downloads started by navigation.
                WebPortalController.this.delegate.onDownloadRequested(uri, filename, false);
                promise.resolve(null);
            } catch (Exception e) {
                e.printStackTrace();
                promise.reject(new Exception("failed to download file"));
            }
        });
        this.webView.addMethodHandler("requestStoreReview", promise -> {
            JSONObject options = (JSONObject) promise.getMessage().getPayload();
            try {
                // The description is null when the payload or its key is absent. An exception
                // thrown by the delegate rejects with that same exception.
                String description = options != null && options.has("description") ? options.getString("description") : null;
                WebPortalController.this.delegate.onRequestedStoreReview(description);
                promise.resolve(null);
            } catch (Exception e) {
                e.printStackTrace();
                promise.reject(e);
            }
        });
    }

    private void initWebArchiveStore() {
        // Built from the context passed to the constructor. loadWebArchive needs it.
        this.webArchiveStore = new WebArchiveStore(this.ctx);
    }
}

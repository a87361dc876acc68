/*
 * Fetches a portal's packaged web archive over HTTP through an OkHttp client with a disk cache,
 * offering a cache-only read and a read that must reach the server. load() runs both in order on a
 * new background thread through WebArchiveLoader. It first reports the cached copy to the
 * delegate, then a fresh copy from the server, and calls didFailProvisioning only when neither was
 * obtained. Only the most recent loader is kept. Starting a new load marks the previous one
 * canceled, which stops its delegate calls at its next check but does not abort a request already
 * in flight.
 */
package digital.layers.Portal.WebArchive;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.brotli.BrotliInterceptor;

public class WebArchiveStore {

    public static final String TAG = "WebArchiveStore";
    /**
     * File name appended to portal URLs that do not already point at a .webarchive file.
     */
    private static final String WebArchiveRelativeLocation = "portal.webarchive";

    /**
     * 1024 * 1024 * 70 = 73,400,320 bytes (70 MiB), the maximum size of the OkHttp disk cache.
     */
    private static final int CACHE_STORAGE_SIZE = 1024 * 1024 * 70;
    /**
     * Seconds a cached response may be past its freshness and still satisfy getUpdated, sent as
     * max-stale.
     */
    private static final int CACHE_MAX_STALE_NETWORK = 30;

    private OkHttpClient mClient;
    /**
     * The loader started most recently; load() cancels it before replacing it.
     */
    private WebArchiveLoader current;

    //----------------------------------------------------------------------------------------
    public WebArchiveStore(Context context) {
        File resolvedIntegrationDir = new File(context.getCacheDir(), "portals");

        // getDataDir exists only from API 24 (N). Older devices keep the cache under the cache
        // directory, which the system may clear when storage runs low.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            resolvedIntegrationDir = new File(context.getDataDir(), "portals");
        }

        //----------------------------------------------------------------------------------------
        Log.i(TAG, resolvedIntegrationDir.getAbsolutePath());

        // The Brotli interceptor requests compressed bodies and decodes br or gzip responses
        // before callers read them.
        mClient = new OkHttpClient.Builder()
                .cache(new Cache(
                        resolvedIntegrationDir,
                        CACHE_STORAGE_SIZE
                ))
                .addNetworkInterceptor(chain -> {
                    Response originalResponse = chain.proceed(chain.request());

                    return originalResponse.newBuilder()
                            .build();
                })
                .addInterceptor(BrotliInterceptor.INSTANCE)
                .build();
    }

    //----------------------------------------------------------------------------------------
    private URL buildWebArchiveURL(URL portal) {
        // A path that already ends in .webarchive is used as is, with its query.
        if(portal.getPath().endsWith(".webarchive")) {
            return portal;
        }

        //-----------------------------------------------------------------------------------------
        try {
            String portalPath = portal.getPath();

            if(!portalPath.endsWith("/")){
                portalPath += '/';
            }

            //-----------------------------------------------------------------------------------------
            return new URL(
                    portal.getProtocol(),
                    portal.getHost(),
                    portal.getPort(),
                    portalPath + WebArchiveRelativeLocation + (portal.getQuery() == null ? "" : "?" + portal.getQuery()),
                    null
            );
        }
        catch (Exception ignore) {
            // A URL that cannot be built yields null, which both getters treat as no archive.
            return null;
        }
    }

    //----------------------------------------------------------------------------------------
    public WebArchive getCached(URL portal) {
        URL location = buildWebArchiveURL(portal);

        if(location == null) {
            return null;
        }

        Log.i(TAG, "getCached: " + location.toString());

        //-----------------------------------------------------------------------------------------
        final Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .url(location)
                .build();

        //-----------------------------------------------------------------------------------------
        try {
            // FORCE_CACHE never goes to the network. When no usable cached copy exists, OkHttp
            // returns a synthetic 504, which the check below maps to null.
            Response response = mClient.newCall(request).execute();

            //-----------------------------------------------------------------------------------------
            //Network respponse code 504 is only present when wanting a cached response which isnt available
            if(response.code() == 504 || !validResponse(response)){
                // Failed responses are closed here. On success the response stays open and its
                // body stream is handed to WebArchive.
                response.close();
                return null;
            }

            //-----------------------------------------------------------------------------------------
            return new WebArchive(response.body().byteStream());
        }
        catch (IOException exception) {
            // I/O failures are printed and reported as null, the same as a cache miss.
            exception.printStackTrace();
        }

        //-----------------------------------------------------------------------------------------
        return null;
    }

    //----------------------------------------------------------------------------------------
    public WebArchive getUpdated(URL portal) {
        URL location = buildWebArchiveURL(portal);

        if(location == null)
            return null;

        Log.i(TAG, "getUpdated: " + location.toString());

        //-----------------------------------------------------------------------------------------
        final Request request = new Request.Builder()
                .header("Cache-Control", "max-stale=" + CACHE_MAX_STALE_NETWORK)
                .url(location)
                .build();

        try {
            //-----------------------------------------------------------------------------------------
            Response response = mClient.newCall(request).execute();
            // networkResponse() is null when OkHttp answered from cache alone, for example with a
            // copy less than 30 seconds stale. A conditional request answered 304 Not Modified
            // also fails isSuccessful, which passes only 200 to 299. Both cases return null,
            // meaning no newer version.
            Response networkResponse = response.networkResponse();

            //I believe this is how we find if the cache was miss. At this point we
            //got a response from the server
            if(  networkResponse == null
              || !networkResponse.isSuccessful()
              || !validResponse(networkResponse)){
                response.close();
                return null;
            }

            return new WebArchive(response.body().byteStream());
        }
        catch (IOException exception) {
            // Network errors, including having no connection, also end as null.
            exception.printStackTrace();
        }

        //-----------------------------------------------------------------------------------------
        return null;
    }

    //----------------------------------------------------------------------------------------
    public WebArchiveLoader load(URL portal, WebArchiveLoaderDelegate delegate) {
        // Only one loader is tracked. The previous one is only flagged, so its thread may still
        // finish an HTTP request but stops calling its delegate at its next canceled check.
        if(current != null) {
            current.cancel();
        }

        current = new WebArchiveLoader(portal, delegate);

        //----------------------------------------------------------------------------------------
        Thread thread = new Thread(current);
        // Each load gets its own plain thread, so every delegate callback arrives off the UI
        // thread.
        thread.start();

        return current;
    }

    //----------------------------------------------------------------------------------------
    private boolean validResponse(Response response) {
        return true;
    }

    //------------------------------------------------------------
    //  Internal classes
    //------------------------------------------------------------
    //region Internal classes
    //----------------------------------------------------------------------------------------
    public class WebArchiveLoader implements Runnable {
        private URL portal;
        private WebArchiveLoaderDelegate delegate;
        private Request ongoingRequest;
        /**
         * volatile, so a cancel() made on the caller's thread is seen by the loader thread without
         * locking.
         */
        private volatile boolean canceled = false;

        //----------------------------------------------------------------------------------------
        WebArchiveLoader(URL portal, WebArchiveLoaderDelegate delegate){
            // A null delegate throws Error at construction, so run() never has to check for it.
            if(delegate == null) {
                throw new Error("Must pass in a valid delegate for WebArchiveLoaderDelegate");
            }

            this.portal = portal;
            this.delegate = delegate;
        }

        public void cancel() {
            this.canceled = true;
        }

        @Override
        public void run() {
            //---------------------------------------------------------------------------------------
            WebArchive cached_archive = getCached(portal);

            // Cancellation is checked after each blocking fetch, so a superseded loader reports
            // nothing from that fetch.
            if(canceled) {
                return;
            }

            if(cached_archive != null) {
                // load() is called on the archive before the delegate sees it, still on this
                // background thread.
                cached_archive.load();

                delegate.didReceiveVersion(cached_archive);
            }
            else {
                delegate.didMissCachedVersion();
            }

            //---------------------------------------------------------------------------------------
            WebArchive updated_archive = getUpdated(portal);

            if(canceled) {
                return;
            }

            if(updated_archive != null) {
                updated_archive.load();

                // A cache hit followed by an update gives didReceiveVersion, then
                // didReceiveNewVersion. A miss followed by an update gives didMissCachedVersion,
                // then didReceiveVersion. A hit with no update gives only didReceiveVersion.
                if(cached_archive == null) {
                    delegate.didReceiveVersion(updated_archive);
                }
                else {
                    delegate.didReceiveNewVersion(updated_archive);
                }
            }

            if(canceled) {
                return;
            }

            // Reached only when neither source produced an archive, so a complete miss yields
            // didMissCachedVersion and then didFailProvisioning.
            if(cached_archive == null && updated_archive == null) {
                delegate.didFailProvisioning();
            }
        }
    }
    //endregion

    //----------------------------------------------------------------------------------------
    public interface WebArchiveLoaderDelegate {
        /**
         * Called from the loader's background thread; run() decides which sequence of calls each
         * outcome produces.
         */
        void didReceiveVersion(WebArchive webarchive);

        void didMissCachedVersion();

        void didReceiveNewVersion(WebArchive webarchive);

        void didFailProvisioning();
    }

}

/*
 * A WebView subclass that carries JSON messages both ways between page JavaScript and native code.
 * Incoming strings arrive through send(String), are filtered on a "layers" flag, parsed into a
 * WebMessage and routed by type. A response settles the pending WebPromise stored under its id. A
 * request goes to the handler registered for its method name, or the "*" fallback, and the outcome
 * of its promise is sent back as a response. Outgoing messages go through send(WebMessage), which
 * stores a promise when the message has an id; every outgoing message reaches the page as a
 * 'layers:android' CustomEvent dispatched on window from the UI thread.
 */
package digital.layers.Portal.Web;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.WeakHashMap;

public class WebViewBridge extends WebView {

    public static final String TAG = "LayersWebView";
    /**
     * Handlers for incoming requests keyed by method name; the "*" key is the fallback that
     * getMethodHandler looks up.
     */
    private HashMap<String, WebMessageHandler> methodHandlers = new HashMap<String, WebMessageHandler>();
    /**
     * Promises for outgoing requests still awaiting a reply, keyed by message id. Because this is
     * a WeakHashMap, an entry is kept only while its id string is strongly reachable elsewhere.
     */
    private WeakHashMap<String, WebPromise> requestPromises = new WeakHashMap<String, WebPromise>();

    public WebViewBridge(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Exposes this object to page JavaScript as window.LayersAndroidBridge; only methods
        // annotated @JavascriptInterface, here send(String), can be called from the page.
        addJavascriptInterface(this, "LayersAndroidBridge");
    }

    /**
     * Page JavaScript calls this on a WebView background thread, not the UI thread. Parse errors
     * are printed and swallowed; an exception thrown by a handler rejects its request.
     */
    @JavascriptInterface
    public void send(String payload) {
        try {
            JSObject json = new JSObject(payload);

            // Only objects carrying "layers": true count as bridge traffic; for example,
            // {"layers":false}, or a payload without the key, returns here without any log.
            if(!json.has("layers") || !json.getBool("layers")) {
                return;
            }

            WebMessage message = WebMessage.parse(json);

            // parse reports an unusable message as null, which is logged and dropped.
            if(message == null) {
                Log.w(TAG, "Received invalid message: " + payload);

                return;
            }

            if(message.type.equals(WebMessage.TYPE_RESPONSE)) {
                handleIncomingResponse(message);
            }
            else if(message.type.equals(WebMessage.TYPE_REQUEST)) {
                handleIncomingRequest(message);
            }
            else {
                Log.w(TAG, "Received invalid type message: " + message.type);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------
    //  Incoming WebMessage handlers
    //------------------------------------------------------------
    //region Bridge message handling
    public void addMethodHandler(String method, WebMessageHandler handler){
        // A duplicate name throws Error rather than Exception, so ordinary catch (Exception)
        // blocks do not catch it.
        if(methodHandlers.containsKey(method)){
            throw new Error("Method is already registered: " + method);
        }

        //--------------------------------------------------------
        methodHandlers.put(method, handler);
    }

    //------------------------------------------------------------
    public WebMessageHandler getMethodHandler(String method){
        // The containsKey check lets an exact name win over the "*" wildcard; when neither is
        // registered the result is null, which handleIncomingRequest turns into an "invalid
        // method" rejection.
        if(methodHandlers.containsKey(method)) {
            return methodHandlers.get(method);
        }

        //--------------------------------------------------------
        return methodHandlers.get("*");
    }

    //------------------------------------------------------------
    public synchronized void clearWebPromises(Exception reason) {
        // Rejects every pending outgoing request with the same reason, then empties the map, so
        // later responses for those ids are logged as not found. It shares its lock with
        // send(WebMessage) and handleIncomingResponse.
        for(WebPromise promise : requestPromises.values()) {
            promise.reject(reason);
        }

        requestPromises.clear();
    }
    //endregion

    //------------------------------------------------------------
    //  Outgoing WebMessage handlers
    //------------------------------------------------------------
    //region Outgoing WebMessagePromise handling
    public synchronized WebPromise send(WebMessage message) {
        //See if we have an ID. If no ID then we dont care about answers
        if(message.id == null){
            handleSendRequest(message);

            return null;
        }

        //--------------------------------------------------------
        if(requestPromises.containsKey(message.id)){
            // A second pending request with the same id throws Error, so an id must stay unique
            // until its reply arrives or clearWebPromises runs.
            throw new Error("Message id already present on pending requests");
        }

        // The promise is stored before the message goes out. Since handleIncomingResponse takes
        // the same lock, a reply cannot be matched before this registration has finished.
        WebPromise promise = new WebPromise(message);

        requestPromises.put(message.id, promise);

        handleSendRequest(message);

        return promise;
    }

    private synchronized void handleIncomingResponse(WebMessage message) {
        if(message.id == null) {
            //This is invalid, but we'll just skip for now
            Log.i(TAG, "handleIncomingResponse ignoring message with empty id");

            return;
        }

        WebPromise promise = requestPromises.get(message.id);

        if(promise == null){
            //This is invalid, but we'll just skip for now
            Log.i(TAG, "handleIncomingResponse failed to find promise: " + message.id);

            return;
        }

        if(promise.isFinished()) {
            //This is invalid, but we'll just skip for now
            Log.i(TAG, "handleIncomingResponse already finished promise: " + message.id);

            return;
        }

        //----------------------------------------------------------------------------------------
        //Fullfill promise
        requestPromises.remove(message.id);

        // The entry was removed above before settling, so a duplicate response with the same id is
        // logged as not found instead of settling twice.
        if(message.success) {
            promise.resolve(message.payload);
        }
        else {
            promise.reject(message.getException());
        }
    }

    private void handleIncomingRequest(WebMessage message) {
        // The request's answer is tied to this promise: whichever of resolve or reject happens is
        // turned into a response with makeResponse and sent back to the page.
        WebPromise promise = new WebPromise(message);

        //----------------------------------------------------------------------------------------
        promise.addRejectHandler((_promise, reason) -> {
            handleSendResponse(WebMessage.makeResponse(message, reason));
        }).addResolveHandler((_promise, payload) -> {
            handleSendResponse(WebMessage.makeResponse(message, payload));
        });

        Log.i(TAG, "handleIncomingRequest: " + message.build().toString());

        //----------------------------------------------------------------------------------------
        WebMessageHandler handler = getMethodHandler(message.method);

        // With neither an exact nor a "*" handler, the request is rejected, which sends an error
        // response back through the reject handler above.
        if(handler == null){
            promise.reject(new Exception("invalid method: " + message.method));
        }
        else {
            // An exception thrown by the handler becomes a rejection, so the page still receives
            // an error response.
            try {
                handler.handleWebPromise(promise);
            } catch (Exception e) {
                promise.reject(e);
            }
        }
    }

    private void handleSendRequest(WebMessage message){
        // Outgoing requests and responses share one delivery path.
        handleSendResponse(message);
    }

    private void handleSendResponse(WebMessage message){
        JSObject payload = message.build();
        // Wraps the built message as {"detail": message}, the init object of a CustomEvent, so
        // page listeners read it from event.detail.
        JSObject details = new JSObject();
        details.put("detail", payload);

        String detailStr = details.toString();

        Log.i(TAG, "handleSendResponse: " + details);
        // For a built message M this produces window.dispatchEvent(new
        // CustomEvent('layers:android', {"detail":M})).
        String js = String.format("window.dispatchEvent(new CustomEvent('layers:android', %s))", detailStr);

        // WebView methods must be called on the UI thread, and this can run on the JavaScript
        // bridge thread, so the evaluation is posted; the script's return value is ignored.
        post(() -> evaluateJavascript(js, data -> {
        }));
    }
    //endregion

    //------------------------------------------------------------
    //  Internal classes
    //------------------------------------------------------------
    //region Internal classes
    public interface WebMessageHandler {
        /**
         * Receives the promise of an incoming request: its resolve or reject value becomes the
         * reply, and an exception thrown here is caught and sent as a rejection.
         */
        void handleWebPromise(WebPromise promise);
    }

    //endregion
}

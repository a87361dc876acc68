/*
 * Promise that keeps the bridge message which triggered a registered method handler.
 */
package digital.layers.Portal.Web;

import digital.layers.Portal.Async.Promise;

public class WebPromise extends Promise<Object> {

    private WebMessage message;

    WebPromise(WebMessage message) {
        super();
        this.message = message;
    }

    public WebMessage getMessage() {
        return this.message;
    }

}

package digital.layers.Portal.Web;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

/**
 * A message of the portal bridge: {"layers": true, "type": "request", "id", "method", "payload"}
 * or {"layers": true, "type": "response", "id", "method", "success", "payload"}. A failed
 * response carries the error's message as its payload.
 */
public class WebMessage {
    public static final String TYPE_REQUEST = "request";
    public static final String TYPE_RESPONSE = "response";

    public String type;
    public String id;
    public String method;
    public boolean success = true;
    public Object payload;

    public static WebMessage parse(JSObject json) {
        WebMessage message = new WebMessage();
        message.type = json.getString("type");
        message.id = json.getString("id");
        message.method = json.getString("method");
        message.payload = json.isNull("payload") ? null : json.opt("payload");

        if (TYPE_REQUEST.equals(message.type)) {
            return message.method == null ? null : message;
        }
        if (TYPE_RESPONSE.equals(message.type)) {
            message.success = json.optBoolean("success", true);
            return message;
        }
        return null;
    }

    public static WebMessage makeResponse(WebMessage request, Object value) {
        WebMessage response = new WebMessage();
        response.type = TYPE_RESPONSE;
        response.id = request.id;
        response.method = request.method;

        if (value instanceof Throwable) {
            response.success = false;
            response.payload = ((Throwable) value).getMessage();
        } else {
            response.payload = value;
        }
        return response;
    }

    public Object getPayload() {
        return payload;
    }

    public Exception getException() {
        return new Exception(payload == null ? "request failed" : payload.toString());
    }

    public JSObject build() {
        JSObject json = new JSObject();
        json.put("layers", true);
        json.put("type", type);
        json.put("id", id);
        json.put("method", method);
        if (TYPE_RESPONSE.equals(type)) {
            json.put("success", success);
        }
        json.put("payload", payload == null ? JSONObject.NULL : payload);
        return json;
    }
}

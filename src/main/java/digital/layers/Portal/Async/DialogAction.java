package digital.layers.Portal.Async;

import com.getcapacitor.JSObject;

/**
 * A dialog shown in the portal's bottom sheet. PortalActivity reads its options from getInput();
 * the positive button resolves it, the negative button, back or a newer dialog reject it.
 */
public class DialogAction<T> extends Promise<T> {

    public enum Type {
        Default, Network, PermissionRequest, BarcodeScanning
    }

    public Type type = Type.Default;
    private final JSObject input = new JSObject();

    public JSObject getInput() {
        return input;
    }

    public DialogAction<T> setType(Type type) {
        this.type = type;
        return this;
    }

    public DialogAction<T> setMessage(String message) {
        input.put("message", message);
        return this;
    }

    public DialogAction<T> setTitle(String title) {
        input.put("title", title);
        return this;
    }

    public DialogAction<T> setSubtitle(String subtitle) {
        input.put("subtitle", subtitle);
        return this;
    }

    public DialogAction<T> setIcon(int drawable) {
        input.put("icon", drawable);
        return this;
    }

    public DialogAction<T> setPositiveAction(String text) {
        input.put("btnPositive", text);
        return this;
    }

    public DialogAction<T> setNegativeAction(String text) {
        input.put("btnNegative", text);
        return this;
    }

    public DialogAction<T> withInputText(String defaultText) {
        input.put("showInputText", true);
        input.put("defaultInputText", defaultText);
        return this;
    }
}

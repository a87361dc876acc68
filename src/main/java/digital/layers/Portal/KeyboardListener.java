package digital.layers.Portal;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells when the soft keyboard shows or hides: it is taken as up while the root view's visible
 * frame leaves out more than a sixth of the window.
 */
public class KeyboardListener {

    public interface Listener {
        void onKeyboardVisibilityChanged(boolean visible);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private boolean visible = false;

    public KeyboardListener(View root) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect frame = new Rect();
            root.getWindowVisibleDisplayFrame(frame);
            int windowHeight = root.getRootView().getHeight();
            boolean nowVisible = windowHeight - frame.bottom > windowHeight / 6;

            if (nowVisible == visible) return;
            visible = nowVisible;
            for (Listener listener : listeners) {
                listener.onKeyboardVisibilityChanged(visible);
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }
}

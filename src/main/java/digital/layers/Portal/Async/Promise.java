package digital.layers.Portal.Async;

import java.util.ArrayList;
import java.util.List;

/**
 * Settles once, by resolve or reject; later calls are ignored. Handlers run on the thread that
 * settles it, in the order they were added.
 */
public class Promise<T> {

    public interface ResolveHandler<T> {
        void onResolve(Promise<T> promise, T value);
    }

    public interface RejectHandler<T> {
        void onReject(Promise<T> promise, Exception reason);
    }

    public interface FinishHandler {
        void onFinish(Promise promise, boolean isResolved, Object value);
    }

    private final List<ResolveHandler<T>> resolveHandlers = new ArrayList<>();
    private final List<RejectHandler<T>> rejectHandlers = new ArrayList<>();
    private final List<FinishHandler> finishHandlers = new ArrayList<>();
    private boolean finished = false;

    public boolean isFinished() {
        return finished;
    }

    public Promise<T> addResolveHandler(ResolveHandler<T> handler) {
        resolveHandlers.add(handler);
        return this;
    }

    public Promise<T> addRejectHandler(RejectHandler<T> handler) {
        rejectHandlers.add(handler);
        return this;
    }

    public Promise<T> addFinishHandler(FinishHandler handler) {
        finishHandlers.add(handler);
        return this;
    }

    public void resolve(T value) {
        synchronized (this) {
            if (finished) return;
            finished = true;
        }

        for (ResolveHandler<T> handler : new ArrayList<>(resolveHandlers)) {
            handler.onResolve(this, value);
        }
        for (FinishHandler handler : new ArrayList<>(finishHandlers)) {
            handler.onFinish(this, true, value);
        }
    }

    public void reject(Exception reason) {
        synchronized (this) {
            if (finished) return;
            finished = true;
        }

        for (RejectHandler<T> handler : new ArrayList<>(rejectHandlers)) {
            handler.onReject(this, reason);
        }
        for (FinishHandler handler : new ArrayList<>(finishHandlers)) {
            handler.onFinish(this, false, reason);
        }
    }
}

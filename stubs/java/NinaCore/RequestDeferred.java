// Stand-in for the absent speech SDK core (NinaCore): a deferred result of one request (done, fail,
// progress callbacks; piping to another deferred), written from its callers.
package NinaCore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class RequestDeferred<D, F, P> {

    public interface Promise {
        enum State { PENDING, RESOLVED, REJECTED }
    }

    /** Request ids handed out to deferreds made without one; positive, as ERROR_* codes are negative. */
    private static final AtomicLong nextRequestId = new AtomicLong(1);

    private final long requestId;
    private Promise.State state = Promise.State.PENDING;
    private Object outcome;
    private final List<DeferredCallback<?>> doneCallbacks = new ArrayList<DeferredCallback<?>>();
    private final List<DeferredCallback<?>> failCallbacks = new ArrayList<DeferredCallback<?>>();
    private final List<DeferredCallback<?>> progressCallbacks = new ArrayList<DeferredCallback<?>>();

    public RequestDeferred() {
        this(nextRequestId.getAndIncrement());
    }

    public RequestDeferred(long requestId) {
        this.requestId = requestId;
    }

    public long getRequestId() {
        return requestId;
    }

    public synchronized Promise.State getState() {
        return state;
    }

    public boolean isPending() {
        return getState() == Promise.State.PENDING;
    }

    public RequestDeferred<D, F, P> done(DeferredCallback<? super D> callback) {
        return addCallback(doneCallbacks, Promise.State.RESOLVED, callback);
    }

    public RequestDeferred<D, F, P> fail(DeferredCallback<? super F> callback) {
        return addCallback(failCallbacks, Promise.State.REJECTED, callback);
    }

    public RequestDeferred<D, F, P> progress(DeferredCallback<? super P> callback) {
        synchronized (this) {
            progressCallbacks.add(callback);
        }
        return this;
    }

    /** A callback added after completion is called at once with the outcome. */
    private RequestDeferred<D, F, P> addCallback(List<DeferredCallback<?>> list, Promise.State when, DeferredCallback<?> callback) {
        Object value;
        synchronized (this) {
            if (state == Promise.State.PENDING) {
                list.add(callback);
                return this;
            }
            if (state != when) {
                return this;
            }
            value = outcome;
        }
        call(callback, value);
        return this;
    }

    /** Completes with a result. Only the first completion counts. */
    public synchronized void resolve(Object value) {
        complete(Promise.State.RESOLVED, value, doneCallbacks);
    }

    public void reject(F failure) {
        rejectWith(failure);
    }

    /** Rejects with a value of any type (subclasses override reject(Object) and call this through super). */
    public void reject(Object... failure) {
        rejectWith(failure.length == 0 ? null : failure[0]);
    }

    private synchronized void rejectWith(Object failure) {
        complete(Promise.State.REJECTED, failure, failCallbacks);
    }

    private void complete(Promise.State newState, Object value, List<DeferredCallback<?>> callbacks) {
        if (state != Promise.State.PENDING) {
            Logger.debug("RequestDeferred", "ignored completion of finished request " + requestId);
            return;
        }
        state = newState;
        outcome = value;
        for (DeferredCallback<?> callback : new ArrayList<DeferredCallback<?>>(callbacks)) {
            call(callback, value);
        }
        doneCallbacks.clear();
        failCallbacks.clear();
        progressCallbacks.clear();
    }

    /** Progress is passed on only while the request is pending. */
    public void notifyProgress(Object value) {
        List<DeferredCallback<?>> callbacks;
        synchronized (this) {
            if (state != Promise.State.PENDING) {
                return;
            }
            callbacks = new ArrayList<DeferredCallback<?>>(progressCallbacks);
        }
        for (DeferredCallback<?> callback : callbacks) {
            call(callback, value);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void call(DeferredCallback<?> callback, Object value) {
        try {
            ((DeferredCallback) callback).onResult(value);
        } catch (RuntimeException e) {
            // one failing callback does not keep the others from their result
            Logger.logException("RequestDeferred", "callback failed", e);
        }
    }

    /**
     * Passes this deferred's result, failure and progress on to the target. The failure goes
     * through reject(F), so a target's own reject override sees it.
     */
    public void pipe(final RequestDeferred<D, F, P> target) {
        done(new DeferredCallback<D>() {
            @Override
            public void onResult(D value) {
                target.resolve(value);
            }
        });
        fail(new DeferredCallback<F>() {
            @Override
            public void onResult(F value) {
                target.reject(value);
            }
        });
        progress(new DeferredCallback<P>() {
            @Override
            public void onResult(P value) {
                target.notifyProgress(value);
            }
        });
    }
}

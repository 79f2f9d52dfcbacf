/*
 * A Future settled once, by either complete or cancel, both of which release a one-count latch
 * that get waits on. isDone means the latch reached zero, whichever path got there. The response
 * and cancelled flag are volatile and written before countDown, so a waiter woken by the latch
 * sees them.
 */
package future;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import response.FutureResponseParcel;

/**
 * A network request's pending response. With a listener the response goes to the listener, and
 * get() is not supported.
 */
public final class FutureResponse implements Future<FutureResponseParcel> {
    public final boolean hasListener;
    public volatile boolean cancelled;
    private volatile FutureResponseParcel response;
    private final CountDownLatch done = new CountDownLatch(1);

    public FutureResponse(boolean hasListener) {
        this.hasListener = hasListener;
    }

    public void complete(FutureResponseParcel response) {
        this.response = response;
        done.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterrupt) {
        // Once complete or cancel has run, later cancels return false.
        if (isDone()) {
            return false;
        }
        cancelled = true;
        done.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public FutureResponseParcel get() throws InterruptedException {
        if (hasListener) {
            throw new IllegalStateException("NO SUPPORT");
        }
        done.await();
        // Checked after waking, so cancel turns a waiting get into a CancellationException; a
        // complete after cancel stores its response, but get still throws.
        if (cancelled) throw new CancellationException();
        return response;
    }

    @Override
    public FutureResponseParcel get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (hasListener) {
            throw new IllegalStateException("NO SUPPORT");
        }
        // await returns false when the time runs out before complete or cancel.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("no response in " + timeout + " " + unit);
        }
        if (cancelled) throw new CancellationException();
        return response;
    }
}

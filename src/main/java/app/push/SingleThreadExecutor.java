/*
 * Runs tasks one at a time in submission order on a single named thread. The core timeout lets
 * that thread exit when idle, and a new one starts for the next task.
 */
package app.push;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** One named worker thread that stops after keepAliveMs without work. */
public class SingleThreadExecutor extends ThreadPoolExecutor {
    public SingleThreadExecutor(int keepAliveMs, String name) {
        // The unbounded queue never rejects a task for lack of capacity.
        super(1, 1, keepAliveMs, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory(name));
        allowCoreThreadTimeOut(true);
    }
}

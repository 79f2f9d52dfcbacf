/*
 * Sets up WorkManager for tests so that enqueued work runs on the calling thread, and clears its
 * statics between tests.
 */
package com.galmero.cattery;

import android.content.Context;
import android.util.Log;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/**
 * What androidx.work:work-testing's WorkManagerTestInitHelper does (that artifact is not on Maven Central).
 * Written in Java because createTestWorkManager is Kotlin-internal (invisible to Kotlin callers, plain public to Java).
 */
public final class TestWork {
    private TestWork() {}

    public static WorkManager init(Context context) {
        // Synchronous executors run each task inside the submitting call, so no background thread
        // is involved.
        Configuration config = new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG)
                .setExecutor(new SynchronousExecutor())
                .setTaskExecutor(new SynchronousExecutor())
                .build();
        WorkManagerImpl impl = WorkManagerImplExtKt.createTestWorkManager(
                context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()));
        // With the delegate set, WorkManager.getInstance returns this test instance instead of
        // building one.
        WorkManagerImpl.setDelegate(impl);
        return WorkManager.getInstance(context);
    }

    /**
     * Forget WorkManager's process-wide singletons. Robolectric reuses one class loader (sandbox) for all tests of
     * an SDK, so statics survive between tests: a second WorkManager.initialize() would otherwise throw
     * "WorkManager is already initialized" or silently reuse the instance bound to an earlier test's Application.
     */
    public static void resetSingletons() throws ReflectiveOperationException {
        // Both statics must be cleared; clearing only the delegate would leave getInstance a
        // stored default instance.
        WorkManagerImpl.setDelegate(null);
        java.lang.reflect.Field f = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        // The field is private, so access must be opened first; a missing field throws
        // NoSuchFieldException.
        f.setAccessible(true);
        f.set(null, null);
    }
}

/*
 * Runnable that ends the process with the stored pid through Process.killProcess when run.
 */
package app.push;

import android.os.Process;

public final class KillProcessTask implements Runnable {
    public final int pid;

    public KillProcessTask(int pid) {
        this.pid = pid;
    }

    @Override
    public void run() {
        Process.killProcess(pid);
    }
}

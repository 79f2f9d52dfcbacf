/*
 * Creates threads whose name, and for some kinds daemon status or priority, is picked by the
 * integer kind fixed at construction, so one factory instance always yields the same profile of
 * thread.
 */
package app.widget;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
        /**
         * Selects the thread profile: 0 to 5 map to fixed names, and any other value, negatives
         * included, falls to the default branch.
         */
        public final int kind;
        public NamedThreadFactory(int kind) { this.kind = kind; }
        @Override public Thread newThread(Runnable r) {
            switch (kind) {
                case 0: {
                    // Daemon thread, so it does not keep the process alive.
                    Thread t = new Thread(r, "cattery-widget");
                    t.setDaemon(true);
                    return t;
                }
                case 1: return new Thread(r, "gv-probe");
                case 2: return new Thread(r, "gv-preview-load");
                case 3: return new Thread(r, "gv-preview-io");
                case 4: return new Thread(r, "gv-export-prepare");
                case 5: return new Thread(r, "gv-video-warm");
                default: {
                    Thread t = new Thread(r, "gv-photo");
                    // One below normal: NORM_PRIORITY is 5, so these threads run at priority 4.
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    return t;
                }
            }
        }
    }

/*
 * Runs one of two export actions chosen by kind. Kind 0 checks free space, composes the exporter's
 * plan through MediaComposer and posts a ComposeDoneTask to the exporter's handler with either the
 * result or the thrown error. Any other kind cancels an export that has not yet finished.
 */
package com.galmero.gv_native.engine;

import android.os.Handler;

import androidx.media3.transformer.Transformer;

import app.export.ComposeDoneTask;

public final class ExportRunnable implements Runnable {
    public final int kind;
    public final GvExporter exporter;

    public ExportRunnable(GvExporter gvExporter, int kind) {
        this.kind = kind;
        this.exporter = gvExporter;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GvExporter gvExporter = this.exporter;
                Handler handler = gvExporter.handler;
                try {
                    // Runs first, so a shortfall is caught below and posted like any other error.
                    gvExporter.checkFreeSpace();
                    ComposeResult composeResult = MediaComposer.INSTANCE.compose(gvExporter.context, gvExporter.plan, false, new ExportCancelCheck(gvExporter), true);
                    handler.post(new ComposeDoneTask(10, gvExporter, composeResult));
                    break;
                } catch (Throwable error) {
                    handler.post(new ComposeDoneTask(11, gvExporter, error));
                    break;
                }
            default:
                GvExporter gvExporter2 = this.exporter;
                // A finished export is left untouched.
                if (!gvExporter2.finished) {
                    gvExporter2.cancelled = true;
                    try {
                        Transformer transformer = gvExporter2.transformer;
                        if (transformer != null) {
                            transformer.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                    // Reached even if transformer.cancel throws, since that exception is
                    // swallowed.
                    gvExporter2.fail(new ExportError("CANCELLED", "已取消", null));
                    break;
                }
                break;
        }
    }
}

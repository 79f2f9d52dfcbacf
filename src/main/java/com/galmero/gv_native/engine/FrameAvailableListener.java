/*
 * Tells a waiting decoder or transcoder that its SurfaceTexture has a new frame. Kind picks the
 * target's type: 0 is VideoFrameDecoder, 1 is VideoTranscoder and any other value is
 * VideoSegmentSource. The listener sets that target's frameAvailable flag and wakes every thread
 * waiting on the target's lock.
 */
package com.galmero.gv_native.engine;

import android.graphics.SurfaceTexture;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final int kind;
    public final Object target;

    public FrameAvailableListener(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        switch (this.kind) {
            case 0:
                VideoFrameDecoder videoFrameDecoder = (VideoFrameDecoder) this.target;
                // The flag is written inside the same lock the waiters use, so a thread that
                // checks the flag and then waits under that lock cannot miss the signal.
                synchronized (videoFrameDecoder.frameLock) {
                    videoFrameDecoder.frameAvailable = true;
                    videoFrameDecoder.frameLock.notifyAll();
                }
                break;
            case 1:
                VideoTranscoder videoTranscoder = (VideoTranscoder) this.target;
                synchronized (videoTranscoder.frameLock) {
                    videoTranscoder.frameAvailable = true;
                    videoTranscoder.frameLock.notifyAll();
                }
                break;
            default:
                VideoSegmentSource videoSegmentSource = (VideoSegmentSource) this.target;
                synchronized (videoSegmentSource.lock) {
                    videoSegmentSource.frameAvailable = true;
                    videoSegmentSource.lock.notifyAll();
                }
                break;
        }
    }
}

// Plain stand-in for CameraX's androidx.camera.core.ImageProxy (CameraX is served by no registry): an analysis
// frame. Whoever plays the camera implements it; closing it tells the camera the frame is done with.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    Image getImage();

    ImageInfo getImageInfo();
}

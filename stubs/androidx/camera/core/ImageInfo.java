// Plain stand-in for CameraX's androidx.camera.core.ImageInfo: what a frame says about itself.
package androidx.camera.core;

public interface ImageInfo {
    // Clockwise rotation, in degrees, that turns the frame upright.
    int getRotationDegrees();
}

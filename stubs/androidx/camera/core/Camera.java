// Plain stand-in for CameraX's androidx.camera.core.Camera: a bound camera. Whoever plays the camera implements it.
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();
}

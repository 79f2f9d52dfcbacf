// Plain stand-in for CameraX's androidx.camera.core.CameraInfo: facts about a camera.
package androidx.camera.core;

public interface CameraInfo {
    // Clockwise rotation, in degrees, from the sensor's image to the device's natural orientation.
    int getSensorRotationDegrees();
}

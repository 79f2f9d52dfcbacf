// Plain stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider with the device's one camera (CameraX
// is served by no registry, and a camera is a device). bindToLifecycle gives back that camera with its sensor
// rotation; whoever plays the camera hands frames to deliver(), which go on to the bound analysis use cases while
// their lifecycle is started, and are closed otherwise.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final Map<UseCase, LifecycleOwner> bound = new LinkedHashMap<>();
    private volatile int sensorRotationDegrees = 90;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // The context is ignored and the future is already done. CameraX's getInstance first
        // initializes its camera stack, so its future may complete later.
        return Futures.immediateFuture(INSTANCE);
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // The selector is ignored, whereas CameraX uses it to choose the camera.
        for (UseCase u : useCases) bound.put(u, owner);
        int rotation = sensorRotationDegrees;
        return () -> () -> rotation;
    }

    public synchronized void unbindAll() {
        bound.clear();
    }

    // The device side: the camera's mounting, and a frame from its sensor.
    public void setSensorRotationDegrees(int degrees) {
        sensorRotationDegrees = degrees;
    }

    public void deliver(ImageProxy frame) {
        ImageAnalysis target = null;
        synchronized (this) {
            for (Map.Entry<UseCase, LifecycleOwner> e : bound.entrySet()) {
                if (e.getKey() instanceof ImageAnalysis
                        && e.getValue().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    target = (ImageAnalysis) e.getKey();
                }
            }
        }
        if (target == null) frame.close();
        else target.deliver(frame);
    }
}

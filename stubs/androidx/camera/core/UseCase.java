// Plain stand-in for CameraX's androidx.camera.core.UseCase: what a camera is bound to.
package androidx.camera.core;

public abstract class UseCase {
}

// Stand-in for androidx.camera.core.UseCase (CameraX: served only at versions needing AndroidX newer
// than this build links): something a camera is bound to.
package androidx.camera.core;

public abstract class UseCase {
}

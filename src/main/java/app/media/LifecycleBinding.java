/*
 * Relays the start, stop and destroy events of an observed lifecycle to the controller through
 * annotation-based observer callbacks, one controller method per event. Each callback passes on
 * the owner that the event reports, not the stored owner field, and does nothing else.
 */
package app.media;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

public final class LifecycleBinding implements LifecycleObserver {

    public final LifecycleOwner owner;
    public final LifecycleController controller;

    public LifecycleBinding(LifecycleOwner owner, LifecycleController controller) {
        this.owner = owner;
        this.controller = controller;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy(LifecycleOwner owner) {
        this.controller.ownerDestroyed(owner);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart(LifecycleOwner owner) {
        this.controller.ownerStarted(owner);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop(LifecycleOwner owner) {
        this.controller.ownerStopped(owner);
    }
}

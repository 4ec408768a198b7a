/*
 * Keeps two insertion-ordered sets under one lock: bound holds owners from their first start until
 * destroyed, and active holds them only between start and stop.
 */
package app.media;

import androidx.lifecycle.LifecycleOwner;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps which bound lifecycle owners are started.
 */
public final class LifecycleController {
    public final Set<LifecycleOwner> bound = new LinkedHashSet<>();
    public final Set<LifecycleOwner> active = new LinkedHashSet<>();

    public synchronized void ownerStarted(LifecycleOwner owner) {
        bound.add(owner);
        active.add(owner);
    }

    public synchronized void ownerStopped(LifecycleOwner owner) {
        // Stopping leaves the owner bound, so a later start reactivates it; starting an owner
        // twice changes nothing, since both are sets.
        active.remove(owner);
    }

    public synchronized void ownerDestroyed(LifecycleOwner owner) {
        active.remove(owner);
        bound.remove(owner);
    }
}

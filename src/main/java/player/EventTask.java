/*
 * invoke casts each listener it receives to ListenerSet.Listener; the switch has only a default
 * branch, so every kind passes value to onValueChanged.
 */
package player;

/**
 * Kind 1: tells a listener the new value.
 */
public final class EventTask implements ListenerSet.Event {
    public final int value;
    public final int kind;

    public EventTask(int value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void invoke(Object listener) {
        switch (kind) {
            default:
                ((ListenerSet.Listener) listener).onValueChanged(value);
        }
    }
}

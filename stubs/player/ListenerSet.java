// Stand-in for the player library's set of listeners that events are sent to.
package player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerSet {
    public final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void sendEvent(int eventFlag, Event event) {
        for (Object listener : listeners) {
            event.invoke(listener);
        }
    }

    public interface Event {
        void invoke(Object listener);
    }

    public interface Listener {
        void onValueChanged(int value);
    }
}

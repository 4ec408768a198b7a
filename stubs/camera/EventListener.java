// Stand-in for the camera library's consumer of events.
package camera;

public interface EventListener {
    void accept(Object value);
}

/*
 * The engine field is mutable, so engineOf returns whichever engine is set at call time.
 */
package app.capture;

/**
 * Holds the processing engine of a session.
 */
public final class SessionHost {
    public ProcessingEngine engine;

    public SessionHost(ProcessingEngine engine) {
        this.engine = engine;
    }

    public static ProcessingEngine engineOf(SessionHost host) {
        return host.engine;
    }
}

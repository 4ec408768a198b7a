/*
 * Holds one ComponentConfig and exposes a shared instance, created eagerly from a default config.
 */
package app.media;

public final class ComponentHolder {

    public final ComponentConfig delegate;
    public static final ComponentHolder instance = new ComponentHolder(new ComponentConfig());

    public ComponentHolder(ComponentConfig delegate) {
        this.delegate = delegate;
    }
}

package app.media;

/**
 * Default configuration held by ComponentHolder; it carries no settings of its own.
 */
public final class ComponentConfig {
}

/*
 * Only exposes one static map shared process-wide that keeps keys in insertion order.
 */
package app.media;

import java.util.LinkedHashMap;

public abstract class ResultCache {

    public static final LinkedHashMap registry = new LinkedHashMap();
}

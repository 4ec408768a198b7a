/*
 * Records the single outcome a channel call delivers through ResultCallback and renders it as a
 * string for assertions: not implemented first, then an error with code, message and details,
 * otherwise ok with the value. Each callback sets done last, after its other fields.
 */
package com.yoshinn.paperkeep;

import results.ResultCallback;

/** Plays the Dart side of one call: keeps the reply it gets. */
public final class Reply implements ResultCallback {
    /**
     * Volatile and written after the result fields, so a thread that reads done as true also sees
     * those fields.
     */
    public volatile boolean done;
    public Object value;
    public String code;
    public String message;
    public Object details;
    public boolean notImplemented;

    @Override
    public void success(Object result) {
        value = result;
        done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        this.details = details;
        done = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        done = true;
    }

    @Override
    public String toString() {
        if (notImplemented) {
            return "not implemented";
        }
        if (code != null) {
            return "error " + code + " " + message + " " + details;
        }
        // Byte arrays print only their length, keeping image replies short.
        return "ok " + (value instanceof byte[] ? "<" + ((byte[]) value).length + " bytes>" : value);
    }
}

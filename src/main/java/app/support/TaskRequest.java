/*
 * Carries one audio call to TaskRunner: the path to probe, the channel call it came from, and the
 * callback that receives the reply.
 */
package app.support;

import channels.MethodCall;
import results.ResultCallback;

/**
 * One audio call waiting for its probe.
 */
public final class TaskRequest {
    public final String path;
    public final MethodCall call;
    public final ResultCallback result;

    public TaskRequest(String path, MethodCall call, ResultCallback result) {
        this.path = path;
        this.call = call;
        this.result = result;
    }
}

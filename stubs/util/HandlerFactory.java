// Stand-in for the player library's clock that makes handlers; the caller hands it in.
package util;

import android.os.Handler;
import android.os.Looper;

public interface HandlerFactory {
    HandlerWrapper createHandler(Looper looper, Handler.Callback callback);
}

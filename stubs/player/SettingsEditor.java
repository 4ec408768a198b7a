// Stand-in for the player library's settings editor: it lives on one looper's thread, sends its
// messages there and has the listeners that hear of changes.
package player;

import android.os.Handler;
import android.os.Looper;

public final class SettingsEditor {
    public final Handler handler;
    public final ListenerSet listeners = new ListenerSet();

    public SettingsEditor(Looper looper, Handler.Callback callback) {
        this.handler = new Handler(looper, callback);
    }

    public void checkThread() {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Settings are edited on the wrong thread");
        }
    }

    public void sendMessage(int what, Object value, int arg) {
        handler.obtainMessage(what, arg, 0, value).sendToTarget();
    }
}

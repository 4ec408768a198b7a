// Stand-in for Flutter's MethodChannel: registers its handler on the messenger under its name.
package channels;

import bridge.Messenger;
import channel.ResultHandler;

public final class MethodChannel {
    public final Messenger messenger;
    public final String name;
    /**
     * The codec is only stored here, while Flutter's MethodChannel encodes each call and reply
     * with its codec.
     */
    public final int codec;

    public MethodChannel(Messenger messenger, String name, int codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setHandler(ResultHandler handler) {
        messenger.handlers.put(name, handler);
    }
}

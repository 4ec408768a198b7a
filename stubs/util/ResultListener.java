// Stand-in for the player library's listener told that a result is ready.
package util;

public interface ResultListener {
    void onResult();
}

/*
 * The switch has only a default branch, so every kind releases target as an AudioSource and then
 * sets completer to null. Because release comes first, the future completes only after release
 * returns, and a throwing release leaves it unset.
 */
package runnables;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import audio.AudioSource;

/**
 * Kind 24: releases the audio source, then sets the completer.
 */
public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object completer;

    public ActionTask(int kind, Object target, Object completer) {
        this.kind = kind;
        this.target = target;
        this.completer = completer;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                ((AudioSource) target).release();
                ((Completer) completer).set(null);
        }
    }
}

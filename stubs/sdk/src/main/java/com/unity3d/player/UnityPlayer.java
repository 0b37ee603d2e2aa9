/* Stand-in for the Unity engine's player view (an engine, not rebuilt): only the members the app calls. */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain solid view where the engine would draw the game. The lifecycle calls have no engine to
 * drive; the messages sent to the game's objects are kept, "object.method(arg)" in order, for a run
 * to read. The game's own calls back into the app are made by the run.
 */
public class UnityPlayer extends FrameLayout {
    public static final List<String> messages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(0xFF1565C0);
    }

    /**
     * Only records the message as "object.method(arg)" in messages, so nothing in a game runs; the
     * Unity player passes it on to the named game object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String arg) {
        messages.add(gameObject + "." + method + "(" + arg + ")");
    }

    public void quit() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /** The engine takes every key and motion event handed to it. */
    public boolean injectEvent(InputEvent event) {
        return true;
    }
}

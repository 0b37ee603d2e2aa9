/*
 * A Handler that passes messages to a listener held only through a weak reference, so queued
 * messages do not keep the listener reachable. Once the listener is collected, messages are
 * silently dropped.
 */
package kr.co.drareno.lib;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakRefHandler extends Handler {
    public interface IOnHandlerMessage {
        void handleMessage(Message msg);
    }

    private final WeakReference<IOnHandlerMessage> messageRef;

    public WeakRefHandler(IOnHandlerMessage handlerMessage) {
        messageRef = new WeakReference<IOnHandlerMessage>(handlerMessage);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        IOnHandlerMessage handlerMessage = messageRef.get();
        if (handlerMessage == null) {
            return;
        }

        handlerMessage.handleMessage(msg);
    }
}

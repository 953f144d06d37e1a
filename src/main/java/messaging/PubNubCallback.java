package messaging;

import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

/**
 * Set on TCApplication (setCallback); PubNubListener hands it every message that arrives.
 */
public interface PubNubCallback {
    /**
     * Called after the message's text has already gone to RxBus as a MessageEvent.
     */
    void onMessage(PNMessageResult message);
}

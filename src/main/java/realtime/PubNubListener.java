/*
 * Only message does any work: it turns the message body into text, posts it as a MessageEvent on
 * RxBus, then passes the raw PNMessageResult to whatever PubNubCallback TCApplication currently
 * holds. status only logs the category, and the remaining overrides are empty, so those events are
 * ignored.
 */
package realtime;

import android.content.Context;

import com.google.gson.JsonElement;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig2.Log2;
import com.melvovio.app.utils.MessageEvent;
import com.melvovio.app.utils.RxBus;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult;
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult;
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;

import messaging.PubNubCallback;

/**
 * Listener of the event's PubNub client: every message becomes a MessageEvent on RxBus and is
 * handed to the callback set on TCApplication, if any. Other kinds of events are not used.
 */
public class PubNubListener extends SubscribeCallback {

    private final Context context;

    public PubNubListener(Context context) {
        this.context = context;
    }

    @Override
    public void message(PubNub pubnub, PNMessageResult message) {
        JsonElement body = message.getMessage();
        // A plain string message is shown as it is; any other JSON as its text form.
        String text = body == null || body.isJsonNull() ? "" : body.isJsonPrimitive() ? body.getAsString() : body.toString();
        // The bus gets the text before the callback runs, so bus subscribers receive every message
        // even when no callback is set.
        RxBus.Rx.get().send(new MessageEvent(text));

        // The application context must be a TCApplication or this cast throws; the callback is
        // read on each message, so a newly set one takes effect at once.
        PubNubCallback callback = ((TCApplication) context.getApplicationContext()).getCallback();
        if (callback != null) {
            callback.onMessage(message);
        }
    }

    @Override
    public void status(PubNub pubnub, PNStatus status) {
        // Only the category is logged; nothing here reacts to connection changes or errors.
        Log2.log("PubNub", "Status: " + status.getCategory());
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
    }

    @Override
    public void signal(PubNub pubnub, PNSignalResult signal) {
    }

    @Override
    public void uuid(PubNub pubnub, PNUUIDMetadataResult result) {
    }

    @Override
    public void channel(PubNub pubnub, PNChannelMetadataResult result) {
    }

    @Override
    public void membership(PubNub pubnub, PNMembershipResult result) {
    }

    @Override
    public void messageAction(PubNub pubnub, PNMessageActionResult result) {
    }

    @Override
    public void file(PubNub pubnub, PNFileEventResult result) {
    }
}

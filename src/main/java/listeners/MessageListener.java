package listeners;

import com.google.gson.JsonElement;

/**
 * Implemented by a shown dialog that wants the realtime messages; TCApplication hands it the text
 * of each message (and the raw payload when there is one) instead of a toast.
 */
public interface MessageListener {
    /**
     * message is the text to show. payload is null when the message has no raw payload.
     */
    void onMessage(String message, JsonElement payload);
}

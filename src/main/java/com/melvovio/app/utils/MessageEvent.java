package com.melvovio.app.utils;

/**
 * The text of one realtime message, carried on RxBus.
 */
public class MessageEvent {

    /**
     * Set once; subscribers only read it.
     */
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String get() {
        return message;
    }
}

/*
 * One process-wide PublishSubject: subscribers receive only events sent after they subscribe, and
 * nothing is replayed.
 */
package com.melvovio.app.utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Application-wide bus for realtime messages: PubNubListener sends, TCApplication subscribes to
 * RxBus.Rx.get().getInstance().
 */
public class RxBus {

    /**
     * toSerialized lets send be called from several threads without interleaving onNext calls.
     */
    private final Subject<MessageEvent> bus = PublishSubject.<MessageEvent>create().toSerialized();

    public static final class Rx {
        private static final RxBus BUS = new RxBus();

        public static RxBus get() {
            return BUS;
        }
    }

    public Observable<MessageEvent> getInstance() {
        return bus;
    }

    public void send(MessageEvent event) {
        bus.onNext(event);
    }
}

// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.communication.broadcast;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Sends messages on named channels to every subscriber of the channel; a subscriber gets the
 * sender's id (K) with the message (V).
 */
public interface Broadcaster<K, V> {

    void subscribe(String channelName, BiConsumer<K, V> receiver);

    /** The message is built by the supplier when it is sent. */
    void publish(String channelName, Supplier<V> message);
}

// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.broadcast;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Broadcasters between the application nodes. Messages reach the subscribers of this node, with
 * this node's server id as the sender; the transport to other machines is not part of this build.
 * An unreliable broadcaster does not retry: a subscriber's failure is logged and the others still
 * get the message.
 */
public final class DistributedBroadcasterFactory {

    private static final Logger LOGGER = Logger.getLogger(DistributedBroadcasterFactory.class.getName());
    private static final DistributedBroadcasterFactory INSTANCE = new DistributedBroadcasterFactory();

    private DistributedBroadcasterFactory() {
    }

    public static DistributedBroadcasterFactory INSTANCE() {
        return INSTANCE;
    }

    public <V> Broadcaster<Long, V> createUnreliableBroadcaster(String name, Class<V> messageType) {
        return new LocalBroadcaster<>(name, messageType);
    }

    private static final class LocalBroadcaster<V> implements Broadcaster<Long, V> {
        private final String name;
        private final Class<V> messageType;
        private final Map<String, List<BiConsumer<Long, V>>> subscribers = new ConcurrentHashMap<>();

        LocalBroadcaster(String name, Class<V> messageType) {
            this.name = name;
            this.messageType = messageType;
        }

        @Override
        public void subscribe(String channelName, BiConsumer<Long, V> receiver) {
            subscribers.computeIfAbsent(channelName, c -> new CopyOnWriteArrayList<>()).add(receiver);
        }

        @Override
        public void publish(String channelName, Supplier<V> message) {
            List<BiConsumer<Long, V>> receivers = subscribers.get(channelName);
            if (receivers == null || receivers.isEmpty()) {
                return;
            }
            V value = messageType.cast(message.get());
            Long sender = PCAppDistribution.INSTANCE().getServerId();
            for (BiConsumer<Long, V> receiver : receivers) {
                try {
                    receiver.accept(sender, value);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "[PC] Subscriber of " + name + "/" + channelName + " failed", e);
                }
            }
        }
    }
}

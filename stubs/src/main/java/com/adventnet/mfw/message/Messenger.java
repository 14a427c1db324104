// Stand-in for the maker's application framework: the listeners subscribed to each message topic of this server.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Messenger {

  private static final Map<String, List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

  private Messenger() {
  }

  private static String key(String topic, boolean local) {
    return topic + (local ? "#local" : "#cluster");
  }

  /** Adds the listener to the topic; the filter, when given, is the framework's and is not applied here. */
  public static void subscribe(String topic, MessageListener listener, boolean local, Object filter) {
    List<MessageListener> listeners = LISTENERS.computeIfAbsent(key(topic, local), k -> new CopyOnWriteArrayList<>());
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public static void unsubscribe(String topic, MessageListener listener, boolean local) {
    List<MessageListener> listeners = LISTENERS.get(key(topic, local));
    if (listeners != null) {
      listeners.remove(listener);
    }
  }

  public static boolean hasListener(String topic, boolean local) {
    List<MessageListener> listeners = LISTENERS.get(key(topic, local));
    return listeners != null && !listeners.isEmpty();
  }
}

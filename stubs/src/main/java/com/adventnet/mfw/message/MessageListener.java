// Stand-in for the maker's application framework: a listener that Messenger tells of each message on the topics it subscribed to.
package com.adventnet.mfw.message;

public interface MessageListener {
    void onMessage(Object message);
}

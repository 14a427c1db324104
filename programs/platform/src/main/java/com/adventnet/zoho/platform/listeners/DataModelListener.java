/*
 * Receives messages through the MessageListener interface and ignores them, since onMessage is
 * empty.
 */
package com.adventnet.zoho.platform.listeners;

import com.adventnet.mfw.message.MessageListener;

public class DataModelListener implements MessageListener {
  public void onMessage(Object msg) {
  }
}

// Stand-in for the sign-in service's ticket cache: the ticket (header X-Ticket) that each signed-in request carried, and its user.
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TicketManager {
  private static final Map<String, Long> TICKETS = new ConcurrentHashMap<String, Long>();

  /** Notes that the ticket signs in the user (called by the sign-in stand-in's filter). */
  public static void remember(String ticket, long zuid) {
    TICKETS.put(ticket, zuid);
  }

  /** The user the ticket signs in, or null. */
  static Long getZUID(String ticket) {
    return ticket == null ? null : TICKETS.get(ticket);
  }

  /** The tickets that sign the user in. */
  static List<String> getTickets(long zuid) {
    List<String> tickets = new ArrayList<String>();
    for (Map.Entry<String, Long> entry : TICKETS.entrySet()) {
      if (entry.getValue() == zuid) {
        tickets.add(entry.getKey());
      }
    }
    return tickets;
  }

  /** Forgets the ticket; its user is looked up again from its next request. */
  public static void clearCache(String ticket) {
    if (ticket != null) {
      TICKETS.remove(ticket);
    }
  }
}

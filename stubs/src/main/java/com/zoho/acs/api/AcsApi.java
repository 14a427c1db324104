// Stand-in for the maker's push notification service (a plain stand-in: devices are registered in memory, and a notification is logged for each registered device, not sent).
package com.zoho.acs.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/** The push notification service: devices registered for users, and notifications to them. */
public final class AcsApi
{
	private static final Logger LOGGER = Logger.getLogger(AcsApi.class.getName());
	private static final Map<String, List<Device>> DEVICES = new ConcurrentHashMap<>();
	private static volatile boolean initialized;

	private AcsApi()
	{
	}

	/** Readies the service; its calls need it first. */
	public static void initialize()
	{
		initialized = true;
	}

	private static void checkInitialized()
	{
		if (!initialized)
		{
			throw new IllegalStateException("AcsApi.initialize() was not called");
		}
	}

	/** Registering devices and notifying them. */
	public static final class Notification
	{
		private Notification()
		{
		}

		/** Registers the device for the user, in place of one with the same installation id; whether it was registered. */
		public static boolean register(String zuid, Device device)
		{
			checkInitialized();
			List<Device> devices = DEVICES.computeIfAbsent(zuid, k -> new CopyOnWriteArrayList<>());
			devices.removeIf(d -> d.getInstallationID() != null && d.getInstallationID().equals(device.getInstallationID()));
			devices.add(device);
			return true;
		}

		/** Removes the user's device of the same installation id; whether there was one. */
		public static boolean unregister(String zuid, Device device)
		{
			checkInitialized();
			List<Device> devices = DEVICES.get(zuid);
			return devices != null && devices.removeIf(d -> d.getInstallationID() != null && d.getInstallationID().equals(device.getInstallationID()));
		}

		/** Notifies each registered device of the user, with the badge count the app shows; the number of devices notified. */
		public static int sendCustomNotification(String zuid, int badgeCount, UnsPush push, String message, String sound)
		{
			checkInitialized();
			List<Device> devices = DEVICES.getOrDefault(zuid, List.of());
			for (Device device : devices)
			{
				LOGGER.info("Notification for user " + zuid + " to device " + device.getInstallationID() + ": " + push + ", badge " + badgeCount);
			}
			return devices.size();
		}
	}
}

package com.lge.smartcall.notification;

/**
 * Title and text of a notification shown by PushNotification.
 */
public class NotificationMessage {
	private final String title;
	private final String description;

	/**
	 * Both values are kept as given, null included, and never change afterwards.
	 */
	public NotificationMessage(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}

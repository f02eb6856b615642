/*
 * Told when a user joins or leaves the session, with the user in the event.
 */
package com.zenvotro.sharedlet;

public interface SessionListener
{
	void userJoined(SessionEvent event);

	void userLeft(SessionEvent event);
}

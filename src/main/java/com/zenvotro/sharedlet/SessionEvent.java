/*
 * An event object whose source is a User, passed to a SessionListener.
 */
package com.zenvotro.sharedlet;

import com.zenvotro.concepts.User;

import java.util.EventObject;

/**
 *	A user who joined or left, as its source
 */
public class SessionEvent extends EventObject
{
	public SessionEvent(User user)
	{
		super(user);
	}
}

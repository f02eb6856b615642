/*
 * A session ID that is just the meeting ID, which toString returns unchanged.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.concepts.SessionID;

public class SessionIDImpl implements SessionID
{
	private String meetingID;

	public SessionIDImpl(String meetingID)
	{
		this.meetingID = meetingID;
	}

	public String toString()
	{
		return meetingID;
	}
}

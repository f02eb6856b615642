/*
 * One object serves as both selector and destination: the publisher makes it, the caller sets the
 * user ID, and sendMessage or request reads that ID back as the to property.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_UserDestinationSelector;

/**
 *	A user's destination on a stream: messages sent to it carry the user ID in the "to" property
 */
public class GMS_UserDestination implements GMS_UserDestinationSelector, GMS_Destination
{
	String userID;

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	public void setUserID(UserID userID)
	{
		this.userID = userID.getID();
	}
}

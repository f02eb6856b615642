/*
 * Names one user, by a string or by a UserID, so that user's destination can be found.
 */
package com.zenvotro.gxo;

import com.zenvotro.concepts.UserID;

public interface GMS_UserDestinationSelector
{
	void setUserID(String userID) throws GXO_Exception;

	void setUserID(UserID userID) throws GXO_Exception;
}

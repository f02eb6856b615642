/*
 * A service for the current session: its ID, its participants, this process's user, named
 * parameters and role holders, and listeners for users who join and leave.
 */
package com.zenvotro.sharedlet;

import com.zenvotro.concepts.SessionID;
import com.zenvotro.concepts.User;

import java.util.Vector;

public interface SessionManager extends SharedletService
{
	void setSessionParameter(String parm, Object value);

	/**
	 * Assigns the named role to the user with the given ID.
	 */
	void setSessionRole(String role, String userID);

	void addSessionListener(SessionListener listener);

	void removeSessionListener(SessionListener listener);

	User getMyUser();

	Object getSessionParameter(String parm);

	Vector getParticipants();

	String getSessionRoleID(String role);

	SessionID getSessionID();
}

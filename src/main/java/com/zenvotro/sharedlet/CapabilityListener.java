/*
 * Notified of capability changes for its own sharedlet MIME type, here or for a remote user, and
 * of role changes.
 */
package com.zenvotro.sharedlet;

import com.zenvotro.concepts.UserID;

public interface CapabilityListener
{
	String getSharedletMIME();

	void capabilityChanged(String capability, boolean enabled);

	void remoteCapabilityChanged(String capability, boolean enabled, UserID userID);

	void roleChanged(String role);
}

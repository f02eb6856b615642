/*
 * A service that answers which capabilities and moderatable elements a sharedlet MIME type has,
 * both here and for remote users, and lets them be enabled or disabled. Listeners registered here
 * learn of capability and role changes. Calls about another user's settings may throw
 * PermissionDeniedException.
 */
package com.zenvotro.sharedlet;

import com.zenvotro.concepts.UserID;

import java.util.Vector;

public interface CapabilitiesManager extends SharedletService
{
	String getRole(String sharedletMIME);

	void addCapabilityListener(CapabilityListener capabilityListener);

	void removeCapabilityListener(CapabilityListener capabilityListener);

	boolean isCapable(String sharedletMIME, String capability);

	/**
	 * Asks about the given user, not this process, for that MIME type and capability.
	 */
	boolean isRemoteCapable(String sharedletMIME, String capability, UserID userID)
			throws PermissionDeniedException;

	boolean isRemoteModeratable(String sharedletMIME, String moderateElement, UserID userID)
			throws PermissionDeniedException;

	void setRemoteMode(short mode, UserID userID) throws PermissionDeniedException;

	void enableRemoteModeratable(String sharedletMIME, String moderatableElement, UserID userID)
			throws PermissionDeniedException;

	String getCurrentApplicationRole();

	/**
	 * The application roles, in a Vector.
	 */
	Vector getApplicationRoles();

	void setRemoteApplicationRole(UserID userID, String role) throws PermissionDeniedException;

	String getRemoteApplicationRole(UserID userID) throws PermissionDeniedException;

	void disableRemoteModeratable(String sharedletMIME, String moderatableElement, UserID userID)
			throws PermissionDeniedException;

	void enableCapability(String sharedletMIME, String capability) throws PermissionDeniedException;

	void disableCapability(String sharedletMIME, String capability) throws PermissionDeniedException;

	boolean isLocalModeratable(String sharedletMIME, String moderatableElement);

	/**
	 * The moderatable elements of the named sharedlet.
	 */
	Vector getModeratableElements(String sharedlet);
}

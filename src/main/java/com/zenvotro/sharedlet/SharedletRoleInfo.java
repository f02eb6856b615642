/*
 * Holds a role's ID with the Vectors of capability names and moderatable element names it grants,
 * as DefaultSharedletManager reads them from the role.<id>.capabilities and role.<id>.moderatable
 * parameters.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

public class SharedletRoleInfo
{
	private String id;
	private Vector roleCapabilities;
	private Vector roleModeratableElements;

	public SharedletRoleInfo(String id, Vector roleCapabilities, Vector roleModeratableElements)
	{
		this.id = id;
		this.roleCapabilities = roleCapabilities;
		this.roleModeratableElements = roleModeratableElements;
	}

	public String getID()
	{
		return id;
	}

	public Vector getRoleCapabilities()
	{
		return roleCapabilities;
	}

	public Vector getRoleModeratableElements()
	{
		return roleModeratableElements;
	}
}

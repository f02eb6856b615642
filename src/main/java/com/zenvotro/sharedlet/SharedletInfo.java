/*
 * Holds a sharedlet's MIME type and the Vectors of role and moderatable-element infos it is built
 * with; the getters return those same Vectors, so changes made through them show in this object.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

/**
 *	A sharedlet's definition: its MIME type, its roles and its moderatable elements
 */
public class SharedletInfo
{
	/**
	 * The key that DefaultSharedletManager.getInfo matches to find this info.
	 */
	private String mimeType;
	private Vector roleInfos;
	private Vector moderatableInfos;

	public SharedletInfo(String mimeType, Vector roleInfos, Vector moderatableInfos)
	{
		this.mimeType = mimeType;
		this.roleInfos = roleInfos;
		this.moderatableInfos = moderatableInfos;
	}

	public String getMIMEType()
	{
		return mimeType;
	}

	/**
	 *	SharedletRoleInfos, the first of them the fallback
	 */
	public Vector getRoleInfos()
	{
		return roleInfos;
	}

	/**
	 *	ModeratableElementInfos
	 */
	public Vector getModeratableInfos()
	{
		return moderatableInfos;
	}
}

/*
 * Holds a moderatable element's name with the Vector of capability names it takes; it keeps the
 * Vector it is given, not a copy.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

public class ModeratableElementInfo
{
	private String name;
	private Vector capabilities;

	public ModeratableElementInfo(String name, Vector capabilities)
	{
		this.name = name;
		this.capabilities = capabilities;
	}

	public String getName()
	{
		return name;
	}

	public Vector getCapabilities()
	{
		return capabilities;
	}
}

package com.zenvotro.sharedlet;

import java.util.Vector;

public class CapabilityList
{
	private Vector capabilities;

	public CapabilityList(Vector capabilities)
	{
		this.capabilities = capabilities;
	}
}

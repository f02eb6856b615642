/*
 * A named token with a grant counter; toString shows name#count, for example floor#2 after two
 * increments.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.sharedlet.Token;

public class TokenImpl implements Token
{
	private String name;
	private int id = 0;

	public TokenImpl(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 *	One more for each grant
	 */
	public void incrementID()
	{
		id++;
	}

	public String toString()
	{
		return name + "#" + id;
	}
}

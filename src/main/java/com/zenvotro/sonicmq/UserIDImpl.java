/*
 * A user ID held as a string; two are equal when their strings are, and the hash follows the
 * string, so it can key hash tables.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.concepts.UserID;

public class UserIDImpl implements UserID
{
	private String id;

	public UserIDImpl(String id)
	{
		this.id = id;
	}

	public String getID()
	{
		return id;
	}

	public boolean equals(Object o)
	{
		return (o instanceof UserIDImpl) && id.equals(((UserIDImpl) o).id);
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	public String toString()
	{
		return id;
	}
}

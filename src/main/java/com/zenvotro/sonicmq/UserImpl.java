/*
 * A participant record: first and last name, a UserID, and a Hashtable of string properties that
 * setProperty fills. Equality and hashing use only the UserID, so records with the same ID and
 * different names are equal.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;

import java.util.Hashtable;

public class UserImpl implements User
{
	private String firstName;
	private String lastName;
	private UserID userID;
	private Hashtable properties = new Hashtable();

	public UserImpl(String firstName, String lastName, UserID userID)
	{
		this.firstName = firstName;
		this.lastName = lastName;
		this.userID = userID;
	}

	public UserID getUserID()
	{
		return userID;
	}

	public void setProperty(String name, String value)
	{
		// Hashtable throws NullPointerException on a null name or value.
		properties.put(name, value);
	}

	public boolean equals(Object o)
	{
		return (o instanceof UserImpl) && userID.equals(((UserImpl) o).userID);
	}

	public int hashCode()
	{
		return userID.hashCode();
	}

	public String toString()
	{
		return firstName + " " + lastName + " (" + userID + ")";
	}
}

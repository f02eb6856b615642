/*
 * A checked exception thrown when a naming look-up, bind or list fails.
 */
package com.zenvotro.naming;

public class NamingException extends Exception
{
	public NamingException(String msg)
	{
		super(msg);
	}
}

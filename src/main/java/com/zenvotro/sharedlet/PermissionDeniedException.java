/*
 * A checked exception for an action the caller may not perform, with or without a message.
 */
package com.zenvotro.sharedlet;

public class PermissionDeniedException extends Exception
{
	public PermissionDeniedException()
	{
	}

	public PermissionDeniedException(String msg)
	{
		super(msg);
	}
}

/*
 * A checked exception of the messaging layer that wraps the failure that caused it.
 */
package com.zenvotro.gxo;

public class GXO_Exception extends Exception
{
	public GXO_Exception(Throwable cause)
	{
		super(cause);
	}
}

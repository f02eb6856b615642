/*
 * A stream message carrying named properties, set as strings and read back as objects.
 */
package com.zenvotro.gxo;

public interface GMS_Message
{
	void setProperty(String name, String value) throws GXO_Exception;

	Object getProperty(String name) throws GXO_Exception;
}

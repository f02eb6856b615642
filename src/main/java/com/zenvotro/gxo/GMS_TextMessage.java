/*
 * A stream message whose content is one string.
 */
package com.zenvotro.gxo;

public interface GMS_TextMessage extends GMS_Message
{
	void setText(String text) throws GXO_Exception;

	String getText() throws GXO_Exception;
}

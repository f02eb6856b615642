/*
 * Receives a stream's messages by handing each one to the listener that is set.
 */
package com.zenvotro.gxo;

public interface GMS_StreamSubscriber
{
	void setMessageListener(GMS_MessageListener listener) throws GXO_Exception;
}

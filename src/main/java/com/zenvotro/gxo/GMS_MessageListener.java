/*
 * Receives stream messages: plain ones through onMessage, and ones that await an answer through
 * onRequest.
 */
package com.zenvotro.gxo;

public interface GMS_MessageListener
{
	void onMessage(GMS_Message message);

	/**
	 *	A message that waits for an answer, given through the replyer
	 */
	void onRequest(GMS_Message request, GMS_MessageReplyer replyer);
}

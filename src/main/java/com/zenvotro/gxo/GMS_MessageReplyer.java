/*
 * Sends a reply message back for the request that a listener received.
 */
package com.zenvotro.gxo;

public interface GMS_MessageReplyer
{
	void reply(GMS_Message request, GMS_Message reply) throws GXO_Exception;
}

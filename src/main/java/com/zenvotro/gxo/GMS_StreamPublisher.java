/*
 * Sends a stream's messages: make one with createMessage, then broadcast it to all, send it to one
 * destination, or send it as a request and wait for the reply.
 */
package com.zenvotro.gxo;

public interface GMS_StreamPublisher
{
	/**
	 *	@param reserved 0
	 *	@param type 1 for a GMS_TextMessage, 3 for a GMS_ObjectMessage
	 */
	GMS_Message createMessage(short reserved, short type) throws GXO_Exception;

	void broadcast(GMS_Message message) throws GXO_Exception;

	void sendMessage(GMS_Message message, GMS_Destination destination) throws GXO_Exception;

	/**
	 *	The reply, or null when none comes within millis
	 */
	GMS_Message request(GMS_Message message, GMS_Destination destination, long millis) throws GXO_Exception;

	/**
	 * Gives a selector to fill with a user ID, which GMS_Stream.findDestination then turns into a
	 * destination.
	 */
	GMS_UserDestinationSelector createDestinationSelector(String type) throws GXO_Exception;
}

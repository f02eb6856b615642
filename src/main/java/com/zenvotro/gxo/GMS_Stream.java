/*
 * A named channel of messages that makes publishers and subscribers, and turns a user selector
 * into a destination for addressed sends.
 */
package com.zenvotro.gxo;

public interface GMS_Stream
{
	GMS_StreamPublisher createPublisher() throws GXO_Exception;

	GMS_StreamSubscriber createSubscriber() throws GXO_Exception;

	/**
	 *	The destination of the user that the selector names
	 */
	GMS_Destination findDestination(GMS_UserDestinationSelector selector) throws GXO_Exception;
}

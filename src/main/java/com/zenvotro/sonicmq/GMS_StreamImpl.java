/*
 * Ties a stream to one topic on a shared connection. Each call makes a new publisher or
 * subscriber, each with its own JMS session, and JMS failures are wrapped in GXO_Exception.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.gxo.GXO_Exception;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;

/**
 *	A stream is a JMS topic. Each publisher and subscriber has a JMS session of its own.
 */
public class GMS_StreamImpl implements GMS_Stream
{
	private Connection connection;
	private String topicName;

	public GMS_StreamImpl(Connection connection, String topicName)
	{
		this.connection = connection;
		this.topicName = topicName;
	}

	public GMS_StreamPublisher createPublisher() throws GXO_Exception
	{
		try
		{
			return new GMS_StreamPublisherImpl(connection, topicName);
		}
		catch (JMSException e)
		{
			throw new GXO_Exception(e);
		}
	}

	public GMS_StreamSubscriber createSubscriber() throws GXO_Exception
	{
		try
		{
			return new GMS_StreamSubscriberImpl(connection, topicName);
		}
		catch (JMSException e)
		{
			throw new GXO_Exception(e);
		}
	}

	public GMS_Destination findDestination(GMS_UserDestinationSelector selector)
	{
		// The selector made by createDestinationSelector is itself the destination, so this only
		// casts it; a selector of another class fails the cast.
		return (GMS_UserDestination) selector;
	}
}

/*
 * Publishes on one topic through a session and producer made in the constructor and shared by
 * broadcast and sendMessage, which add the to property only for addressed sends. request instead
 * opens a short-lived session with a temporary reply queue, sends the request on the topic with
 * JMSReplyTo set, and waits up to the given time for the subscriber's reply before closing
 * everything.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.gxo.GXO_Exception;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;

public class GMS_StreamPublisherImpl implements GMS_StreamPublisher
{
	private Connection connection;
	private String topicName;
	private Session session;
	private MessageProducer producer;

	GMS_StreamPublisherImpl(Connection connection, String topicName) throws JMSException
	{
		this.connection = connection;
		this.topicName = topicName;
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer = session.createProducer(session.createTopic(topicName));
	}

	public GMS_Message createMessage(short reserved, short type)
	{
		// Any type other than 3, such as 1, gives a text message; reserved is never read.
		return (type == 3) ? new GMS_ObjectMessageImpl(null) : new GMS_TextMessageImpl(null);
	}

	public void broadcast(GMS_Message message) throws GXO_Exception
	{
		send(message, null);
	}

	public void sendMessage(GMS_Message message, GMS_Destination destination) throws GXO_Exception
	{
		// The destination must be a GMS_UserDestination, and its user ID becomes the to property.
		send(message, ((GMS_UserDestination) destination).userID);
	}

	// the JMS session is used by one thread at a time
	private synchronized void send(GMS_Message message, String to) throws GXO_Exception
	{
		try
		{
			producer.send(((GMS_MessageImpl) message).toJMS(session, to));
		}
		catch (JMSException e)
		{
			throw new GXO_Exception(e);
		}
	}

	/**
	 *	Waits for the reply on a JMS session of its own, so that other senders are not held up
	 */
	public GMS_Message request(GMS_Message message, GMS_Destination destination, long millis)
			throws GXO_Exception
	{
		try (Session requestSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE))
		{
			TemporaryQueue replyQueue = requestSession.createTemporaryQueue();
			MessageConsumer consumer = requestSession.createConsumer(replyQueue);
			Message request = ((GMS_MessageImpl) message).toJMS(requestSession,
					((GMS_UserDestination) destination).userID);
			// Set before sending so the subscriber knows where to answer.
			request.setJMSReplyTo(replyQueue);
			requestSession.createProducer(requestSession.createTopic(topicName)).send(request);

			// With 0, JMS receive waits without limit; with 500, it returns null if no reply comes
			// within half a second.
			Message reply = consumer.receive(millis);
			consumer.close();
			// The consumer is closed before the queue is deleted, and closing the session at the
			// end of the try closes the producer too.
			replyQueue.delete();
			return (reply == null) ? null : GMS_MessageImpl.fromJMS(reply);
		}
		catch (JMSException e)
		{
			throw new GXO_Exception(e);
		}
	}

	/**
	 * The type argument is not read: every selector is a GMS_UserDestination.
	 */
	public GMS_UserDestinationSelector createDestinationSelector(String type)
	{
		return new GMS_UserDestination();
	}
}

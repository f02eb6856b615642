/*
 * Listens on one topic through its own session and skips messages addressed to another user,
 * comparing the to property with this process's user from the SessionManager in the naming tree.
 * Plain messages go to the listener's onMessage; a request goes to onRequest with a replyer that
 * sends the answer to the request's reply queue, correlated by the request's message ID. Failures
 * while delivering are logged, not thrown.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.util.misc.LogManager;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

/**
 *	Hands on the messages of a stream that are addressed to everyone or to this process's user.
 *	A message with a JMSReplyTo is a request, and its reply goes there.
 */
public class GMS_StreamSubscriberImpl implements GMS_StreamSubscriber, MessageListener
{
	private Session session;
	private MessageConsumer consumer;
	private MessageProducer replyProducer;
	private GMS_MessageListener listener;

	GMS_StreamSubscriberImpl(Connection connection, String topicName) throws JMSException
	{
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// noLocal: a process never receives its own messages
		consumer = session.createConsumer(session.createTopic(topicName), null, true);
		// Made without a destination so that each reply can go to the reply queue named in its
		// request.
		replyProducer = session.createProducer(null);
	}

	public void setMessageListener(GMS_MessageListener listener) throws GXO_Exception
	{
		this.listener = listener;
		try
		{
			// From here on, JMS calls onMessage for each arriving message.
			consumer.setMessageListener(this);
		}
		catch (JMSException e)
		{
			throw new GXO_Exception(e);
		}
	}

	public void onMessage(Message message)
	{
		try
		{
			String to = message.getStringProperty("to");
			// A message with no to is for everyone; if myUserID gives null, every addressed
			// message is skipped.
			if (to != null && !to.equals(myUserID()))
				return;

			GMS_MessageImpl gmsMessage = GMS_MessageImpl.fromJMS(message);
			if (message.getJMSReplyTo() == null)
			{
				listener.onMessage(gmsMessage);
				return;
			}
			listener.onRequest(gmsMessage, (request, reply) -> {
				try
				{
					Message jmsReply = ((GMS_MessageImpl) reply).toJMS(session, null);
					// The requester can match the reply to its request by this correlation ID.
					jmsReply.setJMSCorrelationID(message.getJMSMessageID());
					replyProducer.send(message.getJMSReplyTo(), jmsReply);
				}
				catch (JMSException e)
				{
					// The failure goes back to the listener that called reply.
					throw new GXO_Exception(e);
				}
			});
		}
		catch (Exception e)
		{
			LogManager.err("GMS", "Unable to deliver message", e);
		}
	}

	/**
	 *	The user of this process, as its SessionManager has it
	 */
	private static String myUserID()
	{
		try
		{
			SessionManager sessionManager = (SessionManager)
					ContextManager.getInitialContext().lookup("services/SessionManager");
			return sessionManager.getMyUser().getUserID().getID();
		}
		catch (NamingException e)
		{
			return null;
		}
	}
}

/*
 * Keeps a message's properties in a map until it is sent: toJMS makes the JMS message through the
 * subclass and copies each property across, and fromJMS rebuilds a text or object message from a
 * received one. Only those two kinds are rebuilt, so a received message of another JMS kind fails
 * the cast.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_Message;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.util.Enumeration;
import java.util.HashMap;

/**
 *	A message's content and properties, made into a JMS message when it is sent. The
 *	properties are JMS string properties of the same names.
 */
public abstract class GMS_MessageImpl implements GMS_Message
{
	/**
	 * Values are Strings, as setProperty takes them, and toJMS casts them back.
	 */
	private HashMap properties = new HashMap();

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	protected abstract Message createJMSMessage(Session session) throws JMSException;

	/**
	 *	@param to the user it is addressed to, or null for everyone
	 */
	Message toJMS(Session session, String to) throws JMSException
	{
		Message message = createJMSMessage(session);
		for (Object name : properties.keySet())
			message.setStringProperty((String) name, (String) properties.get(name));
		// The to property is set after the others, so it overrides a property of that name set by
		// hand.
		if (to != null)
			message.setStringProperty("to", to);
		return message;
	}

	static GMS_MessageImpl fromJMS(Message message) throws JMSException
	{
		GMS_MessageImpl gmsMessage = (message instanceof TextMessage)
				? new GMS_TextMessageImpl(((TextMessage) message).getText())
				: new GMS_ObjectMessageImpl(((ObjectMessage) message).getObject());
		Enumeration names = message.getPropertyNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			// Every JMS property, including to, is read as a string and kept, so a received
			// message still shows whom it was addressed to.
			gmsMessage.properties.put(name, message.getStringProperty(name));
		}
		return gmsMessage;
	}
}

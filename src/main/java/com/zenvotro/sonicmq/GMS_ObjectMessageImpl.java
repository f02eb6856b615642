/*
 * An object message kept as one Serializable until it is sent.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.gxo.GMS_ObjectMessage;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

import java.io.Serializable;

public class GMS_ObjectMessageImpl extends GMS_MessageImpl implements GMS_ObjectMessage
{
	private Serializable object;

	GMS_ObjectMessageImpl(Serializable object)
	{
		this.object = object;
	}

	public void setObject(Serializable object)
	{
		this.object = object;
	}

	public Object getObject()
	{
		return object;
	}

	protected Message createJMSMessage(Session session) throws JMSException
	{
		// Called once for each send, so each send carries the object as it is at that moment.
		return session.createObjectMessage(object);
	}
}

/*
 * Opens one ActiveMQ connection in init and makes streams on it whose topic names are prefixed
 * with the meeting ID, which keeps apart streams of different meetings on the same broker. init
 * needs session_param/meetingID already bound in the initial context, and createStream needs the
 * connection that init makes. Streams are remembered by name for findStream; suspend, resume and
 * shutdown stop, start and close the shared connection and log any failure instead of throwing it.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sonicmq.GMS_StreamImpl;
import com.zenvotro.util.misc.LogManager;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import org.apache.activemq.ActiveMQConnectionFactory;

import java.util.Arrays;
import java.util.Hashtable;

/**
 *	The streams of this process over the message broker (system property "broker"), on one
 *	connection. A stream is the topic <meetingID>/<stream name>.
 */
public class DefaultCommService implements CommunicationService
{
	private Connection connection;
	private String meetingID;
	private Hashtable streams = new Hashtable();

	public void init()
	{
		// Without the broker system property, a broker on the local host at port 61616 is used.
		String broker = System.getProperty("broker", "tcp://localhost:61616");
		try
		{
			meetingID = (String) ContextManager.getInitialContext().lookup("session_param/meetingID");
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(broker);
			// Received object messages are deserialized only for classes in these packages, which
			// include this code's com.zenvotro classes.
			factory.setTrustedPackages(Arrays.asList("java.lang", "java.util", "com.zenvotro"));
			connection = factory.createConnection();
			// JMS delivers nothing to consumers until the connection is started.
			connection.start();
		}
		catch (Exception e)
		{
			// Any failure here, including a missing meetingID, ends init with an unchecked
			// exception that names the broker.
			throw new IllegalStateException("Unable to connect to the message broker at " + broker, e);
		}
		LogManager.log("CommunicationService", "Connected to " + broker);
	}

	public GMS_Stream findStream(String name)
	{
		return (GMS_Stream) streams.get(name);
	}

	public GMS_Stream createStream(String name)
	{
		// For meeting m1 and stream name chat, the topic is m1/chat.
		GMS_Stream stream = new GMS_StreamImpl(connection, meetingID + "/" + name);
		// Creating a stream under a name already used replaces the one remembered before.
		streams.put(name, stream);
		return stream;
	}

	public void suspend()
	{
		try
		{
			// Stopping pauses delivery to every subscriber of every stream on this connection.
			connection.stop();
		}
		catch (JMSException e)
		{
			LogManager.err("CommunicationService", "Unable to suspend", e);
		}
	}

	public void resume()
	{
		try
		{
			connection.start();
		}
		catch (JMSException e)
		{
			LogManager.err("CommunicationService", "Unable to resume", e);
		}
	}

	public void shutdown()
	{
		try
		{
			connection.close();
		}
		catch (JMSException e)
		{
			LogManager.err("CommunicationService", "Unable to close the connection", e);
		}
	}
}

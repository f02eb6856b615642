/*
 * Ends the whole server process in two cases: when no user is present for a configured number of
 * minutes, or when another instance on the same stream started earlier. init reads the timeout and
 * starts ServiceInitializer. That thread opens the shutdown stream, broadcasts its start time,
 * then retries the session manager lookup before starting ShutdownThread and registering
 * MySessionListener. Joins and leaves switch the shutdown thread's flag and deadline. shutdown
 * stops the other services in reverse order and exits.
 */
package com.zenvotro.sessionserver;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.SessionEvent;
import com.zenvotro.sharedlet.SessionListener;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.util.misc.LogManager;

//Here is the service that shuts the session down if no one joins
public class ShutdownService implements SharedletService 
{
	private Context context;
	/**
	 * Kept at 30 when the parameter is missing or not a number.
	 */
	private long shutdownMinutes = 30;
	private MySessionListener sessionListener;
	private ServiceInitializer initializer;
	//Used for communication with other sessions
	public static final String s_sharedletMIME =
		"application/x-sharedletservice-shutdown";

	public void init()
	{
		context = ContextManager.getInitialContext();

		try
		{
			shutdownMinutes =
				Integer.parseInt(
					(String) context.lookup("session_param/shutdownMinutes"));
		}
		catch (NamingException | NumberFormatException ne)
		{
			//If we can't get the parameter.	Default = 30 minutes
			LogManager.err(
				"ShutdownService ",
				"Unable to get shutdown parameter");
		}

		//Do the heavy part in a different thread to prevent the shared session manager to block on init()
		initializer = new ServiceInitializer(this);
		// The thread does the stream setup and the retrying lookup, so init returns at once.
		initializer.start();
	}

	private class ServiceInitializer extends Thread implements GMS_MessageListener
	{
		private ShutdownService shutdownService;
		private GMS_Stream stream;
		private GMS_StreamPublisher    publisher;
		private GMS_StreamSubscriber   subscriber;
		
		/**
		 * Set when init builds the initializer and used as this instance's identity in duplicate
		 * detection, where the earlier start time wins.
		 */
		private long startTime = System.currentTimeMillis();
		private  boolean stopped = false;

		ServiceInitializer(ShutdownService s)
		{
			shutdownService = s;
		}
		
		public synchronized void setStopped(boolean v)
		{
			stopped = true;
		}
		
		public synchronized boolean isStopped()
		{
			return stopped;
		}
		
		public void run()
		{
			try
			{
				//Set up the enviroment.	
				CommunicationService communicationService =
					(CommunicationService) context.lookup("services/CommunicationService");
	
				// Any failure in this setup reaches the outer catch, which exits the process with
				// status 0.
				stream = communicationService.createStream(s_sharedletMIME);
				publisher = stream.createPublisher();
				subscriber = stream.createSubscriber();
				subscriber.setMessageListener(this);
				
				//PUBLISH DETECTION	
				sendCommand("detect");
						
				sessionListener = new MySessionListener();
				SessionManager sessionManager = null;
				int waitCount = 0;
				int maxWait = 60;
	
				// Tries up to 60 times, one second apart. If every attempt fails, run simply ends
				// with no shutdown thread and no session listener. The shutdown thread is only
				// built once the lookup succeeds, so its deadline counts from that moment.
				while (waitCount < maxWait && !isStopped())
				{
					try
					{
						sessionManager =
							(SessionManager) context.lookup("services/SessionManager");
						sessionListener.m_shutdownThread = new ShutdownThread();
						sessionListener.m_shutdownThread.start();
						sessionManager.addSessionListener(sessionListener);
						//everything setted
						return;
					}
					catch (NamingException ne)
					{
						try
						{
							Thread.currentThread().sleep(1000);
						}
						catch (Exception ex)
						{
							// An interrupted sleep ends the thread without further retries.
							return;
						}
						waitCount++;
						continue;
					}
				}
			}
			catch (Exception ne)
			{
				LogManager.err(
					"ShutdownService ",
					"Unable to get initialized. Exiting",
					ne);
	
				System.exit(0);
			}
		}

		//SEND STARTUP MESSAGE TO DETECT DUPLICATE SESSIONS
		private void sendCommand(String command)
		{
			try
			{
				GMS_TextMessage msg = (GMS_TextMessage) publisher.createMessage(
					(short) 0,
					(short) 1);
				
				msg.setProperty("command", command);
				// The text is this instance's start time in milliseconds, parsed by the receiving
				// instance's onMessage.
				msg.setText(Long.toString(startTime));
				publisher.broadcast(msg);
				
				LogManager.log(
					"ShutdownService",
					"Send duplicate server detection message " + startTime);
			}
			catch (GXO_Exception gxo)
			{
				LogManager.err( "ShutdownService", "Unable to send duplicate server detection message.",gxo);
			}
		}
		
		public void onRequest(GMS_Message msg, GMS_MessageReplyer replyer)
		{
		}

		public void onMessage(GMS_Message msg)
		{
			try
			{
				String cmd = (String) msg.getProperty("command");
				long time = Long.parseLong(((GMS_TextMessage) msg).getText());
	
				//Check if we are dup
				if (cmd.equals("detect") == true)
				{
					// For example, suppose X started at 1000 and Y at 2000. X receiving Y's detect
					// with 2000 replies with a response carrying 1000, and Y, seeing 1000 <= 2000,
					// shuts down, so the later instance stops.
					if (time <= startTime)
					{
						//Kill us we are a duplicate
						shutdownService.shutdown();
					}
					else
					{
						//we're cool....dups present
						sendCommand("response");
					}
				}
				else if (cmd.equals("response") == true)
				{
					// A response from a newer instance is only logged and does not stop this one.
					if (time <= startTime)
					{
						//Kill us we are a duplicate
						shutdownService.shutdown();
					}
					else
					{
						//we're cool....dups present
						LogManager.err(
							"ShutdownServer",
							"!!!!!Wait a minute....some told me to shutdown but they are newer" +
								"My Time: " +
								startTime +
								" Their Time: " +
								time);
					}
				}
			}
			catch (Exception ne)
			{
				LogManager.err(
					"ShutdownService",
					"Unable to process message",
					ne);
			}
		}
	}
	
	public void shutdown()
	{
		// This stops the initializer's retry loop before the other services are shut down.
		initializer.setStopped(true);
		//shutdown all the services at the server
		SharedletService[] services = DefaultSessionLogicServer.s_services;

		// Runs from the last service to the first. It skips null entries and this service, and
		// logs each failure without stopping the loop.
		for (int i = services.length - 1; i >= 0; i--)
		{
			try
			{
				if ((services[i] != null) &&
					!(services[i] instanceof ShutdownService))
				{
					LogManager.log(
						0,
						"ShutdownService",
						"Shutting down " + services[i]);
	
					services[i].shutdown();
				}
			}
			catch (Exception e)
			{
				LogManager.err(
					"ShutdownService",
					"Error while shutting down " + services[i],
					e);
			}
		}

		//finally, shutdown all the remain threads
		try
		{
			LogManager.log("ShutdownService", "Shutting down shutdown thread");
			// If setup never created the listener or thread, the exception here is swallowed and
			// the exit still happens.
			sessionListener.m_shutdownThread.interrupt();
			LogManager.log(
				"ShutdownService",
				"Shutdown thread dead...sleeping 2 seconds.");
			Thread.currentThread().sleep(2000);
		}
		catch (Exception ex)
		{
		}

		LogManager.log("ShutdownService", "Exiting.....");
		System.exit(0);
	}

	public void suspend()
	{
	}

	public void resume()
	{
	}
	//The session listener listens for user joins and leaves
	private class MySessionListener implements SessionListener
	{
		protected ShutdownThread m_shutdownThread;
		
		public void userJoined(SessionEvent e)
		{
			try
			{
				SessionManager sessionManager =
					(SessionManager) context.lookup("services/SessionManager");

				// Once the shutdown thread has ended, joins have no effect.
				if (!m_shutdownThread.isAlive())
					return;

				LogManager.log(
					5,
					"ShutdownService",
					"User Joined. Cancel shutdown");
					
				//Cancel shutdown
				m_shutdownThread.setShutdown(false);
			}
			catch (NamingException ne)
			{
				LogManager.err("ShutdownService", "can't find sessionManager", ne);
			}
		}

		public void userLeft(SessionEvent e)
		{
			try
			{
				SessionManager sessionManager =
					(SessionManager) context.lookup("services/SessionManager");

				LogManager.log(
					0,
					"ShutdownService",
					"UserLeft,total user:"
						+ sessionManager.getParticipants().size());
						
				//If all the user left then schedule shutdown.
				if ((sessionManager.getParticipants()).size() <= 0)
				{
					m_shutdownThread.setShutdown(true);

					LogManager.log(
						0,
						"ShutdownService",
						"Sleep "+ shutdownMinutes +" minuts Then Shutdown If no user join.");
				}
			}
			catch (NamingException ne)
			{
				LogManager.err("ShutdownService", "can't find sessionManager", ne);
			}
		}
	}

	//ShutdownThread.
	private class ShutdownThread extends Thread
	{
		/**
		 * Becomes false on the first setShutdown call of either kind and only chooses the log
		 * message when shutting down.
		 */
		private boolean noOneJoined = true;
		private volatile long deadline;
		volatile boolean m_stop;

		private ShutdownThread()
		{
			// Sleep shutdownMinutes minute.	Then Shudown if no user join the session.
			deadline =
				System.currentTimeMillis()
					+ shutdownMinutes * 60 * 1000;

			// Starts armed, so if nobody ever joins, the server shuts down after shutdownMinutes
			// from construction.
			m_stop = true;
		}

		public void run()
		{
			try
			{
				while (true)
				{
					// The deadline is checked once a minute, so the exit can come up to about a
					// minute after it passes; with 30 minutes, that is around minute 30 or 31.
					sleep(60000);

					if (m_stop
						&& (System.currentTimeMillis() >= deadline))
					{
						if (noOneJoined)
						{
							LogManager.log(
								0,
								"ShutdownServer",
								"Shutting down due to no one joining");
						}

						// shutdown itself calls System.exit, so the log line and exit below are
						// reached only if it returns.
						shutdown();

						LogManager.log("ShutdownService", "Shut Down This Session");
						
						//Kill us server
						System.exit(0);
					}
				}
			}
			catch (InterruptedException e)
			{
				// The interrupt sent by shutdown ends the loop here.
				LogManager.err("ShutdownService", "sleep interrupted", e);
			}
		}

		synchronized public void setShutdown(boolean stop)
		{
			noOneJoined = false;
			
			// Arming resets the deadline, while disarming leaves it as it was for the next time
			// the flag is set.
			if (stop)
			{
				// Sleep shutdownMinutes minutes.	Then Shutdown if no user join the session.
				deadline =
					System.currentTimeMillis()
						+ shutdownMinutes * 60 * 1000;
			}

			m_stop = stop;
		}
	}

}

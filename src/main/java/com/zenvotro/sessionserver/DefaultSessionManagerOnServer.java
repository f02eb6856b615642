/*
 * Runs the server side of a meeting session: it tracks who is present and tells clients about
 * joins, departures and configuration. init reads the meeting ID, finds or creates a public and a
 * private message stream, attaches listeners, loads invitees and client configuration, and starts
 * a background thread. Clients send join, leave, yes and config messages on the private stream,
 * which PrivateMessageListener handles. The server broadcasts keep-alive queries and user events
 * on the public stream. Every 60 seconds the thread compares the users who replied with the
 * participant list, dropping the silent ones and adding the newcomers. participants, reportedIn
 * and leftUsers are shared between the listener and that thread and are guarded by lock.
 */
package com.zenvotro.sessionserver;

import com.zenvotro.concepts.SessionID;
import com.zenvotro.concepts.User;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GMS_UserDestinationSelector;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.SessionEvent;
import com.zenvotro.sharedlet.SessionListener;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.framework.SessionIDImpl;
import com.zenvotro.sonicmq.UserIDImpl;
import com.zenvotro.sonicmq.UserImpl;
import com.zenvotro.util.misc.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class DefaultSessionManagerOnServer implements SessionManager
{

	/**
	 * Base stream name; init appends "/public" and "/private" to name the two streams it finds or
	 * creates.
	 */
	private static final String SESSION_MANAGER_MIME_TYPE = "application/x-sharedletservice-sessionmanager";
	/**
	 * Carries broadcasts and directed messages to clients; sendUserEvent and sendKeepAlive
	 * synchronize on this object so that creating a message and broadcasting it are not
	 * interleaved between threads.
	 */
	private GMS_StreamPublisher publicPublisher;
	private GMS_StreamPublisher privatePublisher;
	private GMS_StreamSubscriber publicSubscriber;
	private GMS_StreamSubscriber privateSubscriber;
	private GMS_Stream publicStream;
	private GMS_Stream privateStream;
	private Thread aliveThread;
	/**
	 * Volatile so the keep-alive thread sees a value set by shutdown on another thread; the loop
	 * tests it only at the top of each cycle.
	 */
	private volatile boolean shutdownRequested = false;

	/**
	 * Hashtable rejects null keys and values, so setSessionParameter with a null argument throws
	 * NullPointerException; setSessionRole behaves the same way.
	 */
	private Hashtable sessionParameters = new Hashtable();
	private Hashtable sessionRoles = new Hashtable();

	/**
	 * Used for holding client configuration that should be
	 * transmitted to client
	 */
	private Hashtable clientConfig = new Hashtable();

	/**
	 * Lock object for multithreaded access to the participant vectors
	 */
	private Object lock = new String();

	/**
	 * Hashtable that stores user object per invitation list index
	 */
	private Hashtable inviteeTable = new Hashtable();

	/**
	 * Holds current participants in vector.  Is protected with lock object
	 */
	private Vector participants = new Vector();

	/**
	 * Protected with lock object.  Used to detect which users have reported in
	 * upon request of server.
	 */
	private Vector reportedIn = new Vector();

	/**
	 * Protected with lock object.  Holds user who exited just before a periodic check for who is alive.  Users who
	 * in this vector, but still report as being alive are ignored.
	 */
	private Vector leftUsers = new Vector();

	private Vector sessionListeners = new Vector();
	private SessionID sessionID;

	/**
	 * Fixed identity returned by getMyUser, built from the "<server>" placeholder for both names
	 * and the ID.
	 */
	private User serverUser = new UserImpl("<server>", "<server>", new UserIDImpl("<server>"));

	/**
	 * Read in init; it builds sessionID and is sent as MEETINGID by fetchUserInfo, and stays null
	 * if the lookup fails.
	 */
	private String meetingID;
	private Context context;

	public void setSessionParameter(String parm, Object value)
	{
		sessionParameters.put(parm, value);
	}

	/**
	 * Each role maps to one user ID, so setting a role again replaces the earlier holder.
	 */
	public void setSessionRole(String role, String userID)
	{
		sessionRoles.put(role, userID);
	}

	public void addSessionListener(SessionListener listener)
	{
		sessionListeners.addElement(listener);
	}

	public void removeSessionListener(SessionListener listener)
	{
		sessionListeners.removeElement(listener);
	}

	/**
	 * Each listener gets its own SessionEvent, and an exception from one listener is logged so the
	 * remaining listeners are still notified.
	 */
	protected void fireUserJoinedEvent(User user)
	{
		// Notify session listeners
		Enumeration enumeration = sessionListeners.elements();
		while (enumeration.hasMoreElements())
		{
			SessionListener sl = (SessionListener) enumeration.nextElement();
			try
			{
				sl.userJoined(new SessionEvent(user));
			}
			catch (Exception exp)
			{
				LogManager.err("SessionManager", "User join caused exception in listener", exp);
			}
		}
	}

	protected void fireUserLeftEvent(User user)
	{
		// Notify session listeners
		Enumeration enumeration = sessionListeners.elements();
		while (enumeration.hasMoreElements())
		{
			SessionListener sl = (SessionListener) enumeration.nextElement();
			try
			{
				sl.userLeft(new SessionEvent(user));
			}
			catch (Exception exp)
			{
				LogManager.err("SessionManager", "User left caused exception in listener", exp);
			}
		}
	}

	public User getMyUser()
	{
		return serverUser;
	}

	public Object getSessionParameter(String parm)
	{
		return sessionParameters.get(parm);
	}

	/**
	 * Returns the live Vector rather than a copy, so callers see later joins and leaves; the same
	 * object is placed into clientConfig under "?participants".
	 */
	public Vector getParticipants()
	{
		return participants;
	}

	public String getSessionRoleID(String role)
	{
		return (String) sessionRoles.get(role);
	}

	public SessionID getSessionID()
	{
		return sessionID;
	}

	/**
	 * A failed meeting ID lookup is only logged, so init continues with a null meetingID and
	 * sessionID.
	 */
	public void init()
	{
		LogManager.log("SessionManager", "Initializing SessionManager");

		context = ContextManager.getInitialContext();

		// Get sessionID for this session manager
		try
		{
			meetingID = (String) context.lookup("session_param/meetingID");
			sessionID = new SessionIDImpl(meetingID);
		}
		catch (NamingException exp)
		{
			LogManager.err("SessionManager", "Unable to get my user object or meeting id", exp);
		}

		try
		{
			CommunicationService cs = (CommunicationService) context.lookup("services/CommunicationService");

			publicStream = cs.findStream(SESSION_MANAGER_MIME_TYPE + "/public");
			privateStream = cs.findStream(SESSION_MANAGER_MIME_TYPE + "/private");

			// An existing stream with this name is reused; a new one is created only when
			// findStream returns null.
			if (publicStream == null)
				publicStream = cs.createStream(SESSION_MANAGER_MIME_TYPE + "/public");

			if (privateStream == null)
				privateStream = cs.createStream(SESSION_MANAGER_MIME_TYPE + "/private");

			// Initialize publishers and subscribers
			publicPublisher = publicStream.createPublisher();
			privatePublisher = privateStream.createPublisher();
			publicSubscriber = publicStream.createSubscriber();
			privateSubscriber = privateStream.createSubscriber();

			publicSubscriber.setMessageListener(new PublicMessageListener());
			privateSubscriber.setMessageListener(new PrivateMessageListener());
		}
		catch (NamingException exp)
		{
			LogManager.err("SessionManager", "Unable to locate communication service", exp);
		}
		catch (GXO_Exception gxo)
		{
			LogManager.err("SessionManager", "Unable to initialize stream", gxo);
		}

		loadInvitees();

		// Begin monitoring for user being alive
		aliveThread = new Thread()
		{
			public void run()
			{
				while (!shutdownRequested)
				{
					sendKeepAlive();

					try
					{
						sleep(60000);
					}
					catch (Exception exp)
					{
					}

					checkAliveReplies();
				}
			}
		};

		aliveThread.start();

		// Runs after the thread has started, so the first config requests can arrive before
		// clientConfig is filled.
		loadClientConfig();
	}

	public void suspend()
	{
		return;
	}

	public void shutdown()
	{
		// Only sets the flag and does not interrupt the thread, so the thread can run up to one
		// more sleep and one more reconciliation before it stops.
		shutdownRequested = true;
	}

	public void resume()
	{
		return;
	}

	/**
	 * Matches by user ID and fires the left event with the caller's user object even when no entry
	 * matched. It synchronizes on this, not on lock.
	 */
	protected synchronized void removeUser(User user)
	{
		// Use userID instead of equals method
		User myUser = null;
		Enumeration enumeration = participants.elements();
		while (enumeration.hasMoreElements())
		{
			User existingUser = (User) enumeration.nextElement();
			if (existingUser.getUserID().equals(user.getUserID()))
			{
				myUser = existingUser;
				participants.removeElement(myUser);
				LogManager.log("SessionManager", "User " + myUser.getUserID() + " has left.");
			}
		}

		if (myUser == null)
			LogManager.err("SessionManager", "Received user left " + user.getUserID() + " and could not find in internal table.  Firing leave anyways");

		// Notify listeners
		fireUserLeftEvent(user);
	}

	/**
	 * Matches by user ID. An existing entry is replaced by the new object, which goes to the end
	 * of the list, and the joined event fires only for a new ID. For example, if A is already
	 * present and A arrives again, the old A is removed and the new A appended, with no event.
	 */
	protected synchronized void addUser(User user)
	{
		// Use userID instead of equals method
		boolean preExisted = false;
		Enumeration enumeration = participants.elements();
		while (enumeration.hasMoreElements())
		{
			User existingUser = (User) enumeration.nextElement();
			if (existingUser.getUserID().equals(user.getUserID()))
			{
				preExisted = true;
				participants.removeElement(existingUser);
				LogManager.err("SessionManager", "User " + existingUser + " is duplicate.  Using new user info.");
			}
		}

		LogManager.log(8, "SessionManager", "Added user " + user);
		participants.addElement(user);

		if (!preExisted)
		{
			// Notify listeners
			fireUserJoinedEvent(user);
		}
	}

	/**
	 * Broadcasts an object message created with codes 0 and 3; property "t" holds the event type
	 * and the body is the User. Failures are only logged, so local state and what clients see can
	 * differ.
	 */
	private void sendUserEvent(User user, String eventType)
	{
		try
		{
			synchronized (publicPublisher)
			{
				GMS_ObjectMessage gmsMsg = null;
				gmsMsg = (GMS_ObjectMessage) publicPublisher.createMessage((short) 0, (short) 3);
				gmsMsg.setProperty("t", eventType);
				gmsMsg.setObject(user);
				publicPublisher.broadcast(gmsMsg);
			}
		}
		catch (GXO_Exception gxo)
		{
			LogManager.err("SessionManager", "Unable to send '" + eventType + "' message", gxo);
		}
	}

	private void reserved()
	{
	}

	/**
	 * Holds lock for the whole reconciliation. Matching against reportedIn uses User.equals
	 * through removeElement and contains, while addUser and removeUser compare user IDs.
	 */
	private void checkAliveReplies()
	{
		synchronized (lock)
		{
			LogManager.log("SessionManager", String.valueOf(reportedIn.size()) + " users reported in.");

			LogManager.log(9, "SessionManager", "Following users reported in: ");
			if (reportedIn.size() > 0)
			{
				Enumeration enumeration = reportedIn.elements();
				while (enumeration.hasMoreElements())
				{
					User user = (User) enumeration.nextElement();
					LogManager.log(9, "SessionManager", user.toString());
				}
			}

			// Detect users who are no longer present, on a copy since removeUser removes from participants
			Enumeration enumeration = ((Vector) participants.clone()).elements();
			// Example: participants {A, B} and reportedIn {A, C}. A is removed from reportedIn and
			// kept. B did not reply, so it is removed and "leave" is broadcast. reportedIn is now
			// {C}, and the next loop adds C and broadcasts "join" unless C is in leftUsers.
			while (enumeration.hasMoreElements())
			{
				User user = (User) enumeration.nextElement();

				// if told they were left, then the reported in vector should NOT contain them
				if (!reportedIn.removeElement(user))
				{
					// User does not seem to be present anymore
					removeUser(user);

					// Inform other users of departure
					sendUserEvent(user, "leave");

					LogManager.log("SessionManager", "User " + user.getUserID() + " not alive");
				}
			}

			// Detect new users reported in
			enumeration = reportedIn.elements();
			// Only users who reported in but were not participants remain here.
			while (enumeration.hasMoreElements())
			{
				User user = (User) enumeration.nextElement();

				// Check if alive again and make sure did not just exit
				if (!leftUsers.contains(user))
				{
					addUser(user);

					// Notify others of user return
					sendUserEvent(user, "join");

					LogManager.log("SessionManager", "User " + user.getUserID() + " is alive again");
				}
				else
					LogManager.warn("SessionManager", "Get user " + user.getUserID() + " reporting after" + "he/she leaves, ignore ...");
			}

			// now clear both as everyone just reports for this time period
			leftUsers.removeAllElements();
			reportedIn.removeAllElements();
		}
	}

	/**
	 * Sends a text message created with codes 0 and 1, with body "alive?" and a "time" property
	 * holding the current milliseconds. Replies come back as "yes" messages, which the private
	 * listener records in reportedIn.
	 */
	private void sendKeepAlive()
	{
		try
		{
			synchronized (publicPublisher)
			{
				GMS_TextMessage gmsMsg = null;
				gmsMsg = (GMS_TextMessage) publicPublisher.createMessage((short) 0, (short) 1);

				String timestamp = Long.toString(System.currentTimeMillis());
				gmsMsg.setProperty("time", timestamp);

				gmsMsg.setText("alive?");

				LogManager.log(9, "SessionManager", "Sending keep alive @ " + timestamp);

				publicPublisher.broadcast(gmsMsg);
			}
		}
		catch (GXO_Exception gxo)
		{
			LogManager.err("SessionManager", "Unable to send checking alive message", gxo);
		}
	}

	/**
	 * Entries are keyed by the names listed under session_param/invitee. The listeners look them
	 * up by the user ID text from messages, and users fetched later are stored under that ID.
	 */
	private void loadInvitees()
	{
		try
		{
			Enumeration enumeration = context.list("session_param/invitee");
			while (enumeration.hasMoreElements())
			{
				String index = (String) enumeration.nextElement();
				User user = (User) context.lookup("session_param/invitee/" + index);
				LogManager.log("SessionManager", "\tInvittee: " + user);
				inviteeTable.put(index, user);
			}
		}
		catch (NamingException exp)
		{
			LogManager.err("SessionManager", "Unable to get invitee list", exp);
		}
	}

	/**
	 * Copies session parameters for clients. Keys starting with invitee, host, meetingID or
	 * user.ID are skipped, and non-String values are dropped through the ignored
	 * ClassCastException. For example, if roles.possible has children "0" and "1", they become the
	 * keys "roles.possible/0" and "roles.possible/1".
	 */
	private void loadClientConfig()
	{
		try
		{
			Enumeration enumeration = context.list("session_param");
			while (enumeration.hasMoreElements())
			{
				String index = (String) enumeration.nextElement();
				if (index.startsWith("roles.possible"))
				{
					Enumeration rolesEnum = context.list("session_param/roles.possible");
					while (rolesEnum.hasMoreElements())
					{
						String roleIndex = "roles.possible/" + rolesEnum.nextElement();
						String roleValue = (String) context.lookup("session_param/" + roleIndex);
						clientConfig.put(roleIndex, roleValue);
					}
				}
				else
				{
					Object obj = null;
					if (!index.startsWith("invitee")
							&& !index.startsWith("host")
							&& !index.startsWith("meetingID")
							&& !index.startsWith("user.ID"))
					{
						try
						{
							// Only string parameters are passed on to clients
							obj = (String) context.lookup("session_param/" + index);
							clientConfig.put(index, obj);
						}
						catch (ClassCastException e)
						{
						}
					}
				}
			}
		}
		catch (NamingException exp)
		{
			LogManager.err("SessionManager", "Unable to prepare client needed configurateion", exp);
		}
	}

	/**
	 * Starts with a fallback user whose names are the user ID and whose role is "participant". If
	 * the lookup, URL or connection fails, that fallback is returned after logging.
	 */
	private User fetchUserInfo(String userID)
	{
		User user = new UserImpl(userID, userID, new UserIDImpl(userID));
		user.setProperty("role", "participant");
		Properties info = null;

		try
		{
			String userInfoJSPURL = (String) context.lookup("session_param/userInfoJSPURL");

			// The reply is parsed as a Properties file, and FIRSTNAME, LASTNAME and roles.current
			// are read from it.
			URL url = new URL(userInfoJSPURL + "?COMMAND=GETINFO"
					+ "&MEETINGID=" + meetingID
					+ "&USERID=" + userID);

			info = new Properties();
			try (InputStream stream = url.openStream())
			{
				info.load(stream);
			}
			String firstname = info.getProperty("FIRSTNAME");
			String lastname = info.getProperty("LASTNAME");
			String role = info.getProperty("roles.current");
			// If either name is missing, both become "<unknown>"; a missing roles.current defaults
			// the role to "participant".
			if (firstname == null || lastname == null)
			{
				LogManager.err("SessionManager", "Unable to get user info for user " + userID);
				firstname = "<unknown>";
				lastname = "<unknown>";
			}
			user = new UserImpl(firstname, lastname, new UserIDImpl(userID));
			if (role == null)
				user.setProperty("role", "participant");
			else
				user.setProperty("role", role);
		}
		catch (NamingException exp)
		{
			LogManager.err("SessionManager", "Unable to get parameter for userInforJSPURL", exp);
		}
		catch (MalformedURLException exp)
		{
			LogManager.err("SessionManager", "unable to find the URL specified", exp);
		}
		catch (IOException exp)
		{
			LogManager.err("SessionManager", "Unable to connect to the specified URL", exp);
		}

		return user;
	}

	class PrivateMessageListener implements GMS_MessageListener
	{
		/**
		 * The text body is the sender's user ID and property "t" selects the action. A user not
		 * among the invitees is fetched each time here and, unlike in onRequest and sendConfig,
		 * not stored in inviteeTable.
		 */
		public void onMessage(com.zenvotro.gxo.GMS_Message message)
		{
			GMS_TextMessage gmsMsg = (GMS_TextMessage) message;

			try
			{
				String msgType = (String) gmsMsg.getProperty("t");
				String userID = gmsMsg.getText();

				com.zenvotro.concepts.User user = (com.zenvotro.concepts.User) inviteeTable.get(userID);

				if (user == null)
				{
					LogManager.warn("SessionManager", "Did not find user " + userID + " in invitee list for message");
					user = fetchUserInfo(userID);
				}

				// Marking the joiner as reported in keeps the next reconciliation from dropping a
				// user who joined after the last "alive?" was sent.
				if (msgType.equals("join"))
				{
					synchronized (lock)
					{
						addUser(user);
						// a user who joins counts as reported in for this period
						if (!reportedIn.contains(user))
							reportedIn.addElement(user);
					}

					LogManager.log("SessionManager", "A user has joined " + user);

					// Notify others of user joined
					sendUserEvent(user, "join");
				}
				else if (msgType.equals("leave"))
				{
					LogManager.log("SessionManager", "A user has left: " + userID);

					// Recording the user in leftUsers stops a "yes" that arrives in the same
					// period from bringing them back during checkAliveReplies.
					synchronized (lock)
					{
						removeUser(user);
						leftUsers.addElement(user);
					}

					// Notify others that the user is gone
					sendUserEvent(user, "leave");

				}
				else if (msgType.equals("yes"))
				{
					// A duplicate reply is logged and not added twice, so each user counts once
					// per period.
					synchronized (lock)
					{
						if (reportedIn.contains(user))
							LogManager.warn("SessionManager", "A user " + user + " reported in more than once");
						else
							reportedIn.addElement(user);
					}
				}
				else if (msgType.equals("config"))
				{
					LogManager.log("SessionManager", "A user " + userID + " just joined and request for config");

					try
					{
						sendConfig(userID);
					}
					catch (GXO_Exception gxo)
					{
						LogManager.err("SessionManager", "Unable to send config to user: " + userID);
					}
				}
				else
					LogManager.warn("SessionManager", "Received unrecognized message '" + msgType);
			}
			catch (GXO_Exception gxo)
			{
				LogManager.err("SessionManager", "Unable to extract join message user object", gxo);
			}
		}

		/**
		 * Request and reply form of the config exchange. Only a text request carrying a user ID is
		 * answered; otherwise the method returns without a reply.
		 */
		public void onRequest(com.zenvotro.gxo.GMS_Message request, com.zenvotro.gxo.GMS_MessageReplyer replyer)
		{
			try
			{
				String userID = null;
				com.zenvotro.concepts.User user = null;

				if (request instanceof GMS_TextMessage)
				{
					GMS_TextMessage msg = (GMS_TextMessage) request;
					userID = msg.getText();
				}

				LogManager.log("SessionManager", "[" + userID + "] Received request for config");

				if (userID == null)
					return;

				user = (com.zenvotro.concepts.User) inviteeTable.get(userID);

				if (user == null)
				{
					LogManager.log("SessionManager", "[" + userID + "] Did not find user in invitation list...look in JSP");
					user = fetchUserInfo(userID);
					inviteeTable.put(userID, user);
				}

				LogManager.log("SessionManager", "[" + user + "] Got user info.");

				// clientConfig is shared, so the requester's own entry is added just for this
				// reply and removed afterwards.
				clientConfig.put(userID, user);
				clientConfig.put("?participants", participants);

				GMS_ObjectMessage message = (GMS_ObjectMessage)
						publicPublisher.createMessage((short) 0, (short) 3);

				message.setObject(clientConfig);

				replyer.reply(request, message);

				addUser(user);
				if (!reportedIn.contains(user))
					reportedIn.addElement(user);
				clientConfig.remove(userID);
			}
			catch (GXO_Exception gxo)
			{
				LogManager.err("SessionManager", "Unable to reply to state update request", gxo);
			}

		}
	}

	class PublicMessageListener implements GMS_MessageListener
	{
		public void onMessage(com.zenvotro.gxo.GMS_Message message)
		{
		}

		public void onRequest(com.zenvotro.gxo.GMS_Message request, com.zenvotro.gxo.GMS_MessageReplyer replyer)
		{
		}
	}

	/**
	 * Does the same work as onRequest but sends the shared clientConfig, marked "t" = "config",
	 * only to this user. It does this through a user destination selector on the public stream,
	 * and GXO_Exception is passed on to the caller.
	 */
	private void sendConfig(String userID) throws GXO_Exception
	{
		com.zenvotro.concepts.User user = (com.zenvotro.concepts.User) inviteeTable.get(userID);

		if (user == null)
		{
			LogManager.log("SessionManager", "[" + userID + "] Did not find user in invitation list...look in JSP");
			user = fetchUserInfo(userID);
			inviteeTable.put(userID, user);
		}

		LogManager.log("SessionManager", "[" + user + "] Got user info.");

		clientConfig.put(userID, user);
		clientConfig.put("?participants", participants);

		GMS_ObjectMessage message = (GMS_ObjectMessage) publicPublisher.createMessage((short) 0, (short) 3);
		message.setProperty("t", "config");
		message.setObject(clientConfig);

		GMS_UserDestinationSelector destSelector = (GMS_UserDestinationSelector)
				publicPublisher.createDestinationSelector("GMS_UserDestinationSelector");
		destSelector.setUserID(userID);
		// The destination comes from the public stream, so the reply travels over the same
		// publisher used for broadcasts.
		GMS_Destination gmsDest = publicStream.findDestination(destSelector);
		publicPublisher.sendMessage(message, gmsDest);

		addUser(user);
		reportedIn.add(user);
		clientConfig.remove(userID);
	}
}

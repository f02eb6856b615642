/*
 * Runs one DefaultSessionLogicServer inside this JVM on an in-VM ActiveMQ broker and talks to it
 * as its clients do, with plain JMS text and object messages on topics named "test/" plus a stream
 * name. startServer starts the server once for all tests and opens the single session and producer
 * that send, listen and await share. send publishes a command, optionally with a temporary reply
 * queue; listen subscribes to a topic, and await reads from it until a message with the wanted
 * properties arrives. The server's state outlives each test, so
 * capabilitiesAnswerAndAskRemoteUsers restores the mode and role it changes.
 */
package com.zenvotro.sessionserver;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.sharedlet.Token;
import com.zenvotro.sonicmq.UserIDImpl;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The server of meeting "test" (src/test/resources/meeting.properties) in this JVM, and its
 * clients in plain JMS, as README describes them.
 */
class SessionServerTest
{
	/**
	 * ServerProcessTest also uses this to start child JVMs from the same Java installation.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	private static final String BROKER = "vm://test?broker.persistent=false&broker.useJmx=false";
	private static final String SESSION_PRIVATE = "application/x-sharedletservice-sessionmanager/private";
	private static final String SESSION_PUBLIC = "application/x-sharedletservice-sessionmanager/public";
	private static final String TOKEN_PRIVATE = "application/x-sharedletservice-token/private";
	private static final String TOKEN_PUBLIC = "application/x-sharedletservice-token/public";
	private static final String CAPABILITIES = "application/x-sharedletservice-capabilitiesmanager";

	/**
	 * Each startPortal call replaces this, and stopPortal destroys only the latest process.
	 */
	private static Process portal;
	/**
	 * startServer resets this to the thread that calls init, so the sharedlet logic's thread can
	 * be told apart from it.
	 */
	private static Thread serverThread = Thread.currentThread();
	private static Connection connection;
	private static Session session;
	private static MessageProducer producer;

	/**
	 * The portal stand-in, answering the sample data; its URL
	 */
	static String startPortal() throws Exception
	{
		int port;
		// Binding port 0 and closing the socket finds a port free at that moment, which the child
		// then binds.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// The paths are relative, so the tests run from the project root: config holds the meeting
		// files and stubs/users the user files.
		portal = new ProcessBuilder(JAVA, "stubs/PortalStandIn.java", "" + port, "config", "stubs/users").start();
		// The child prints its first line only after its HTTP server has started, so reading it
		// waits until the pages answer.
		new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine();
		return "http://localhost:" + port + "/";
	}

	@AfterAll
	static void stopPortal()
	{
		portal.destroy();
	}

	@BeforeAll
	static void startServer() throws Exception
	{
		// The server takes its settings from these system properties, so they are set before init;
		// jsp points at meeting.properties on the test classpath.
		System.setProperty("userJsp", startPortal() + "user");
		System.setProperty("jsp", SessionServerTest.class.getResource("/meeting.properties").toString());
		System.setProperty("broker", BROKER);
		serverThread = Thread.currentThread();
		new DefaultSessionLogicServer().init();

		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(BROKER);
		// By default ActiveMQ refuses to deserialize ObjectMessage bodies whose classes are not
		// trusted, and the tests read Hashtable, Vector, Token and UserImpl bodies.
		factory.setTrustAllPackages(true);
		connection = factory.createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The producer has no destination, so each send names its topic.
		producer = session.createProducer(null);
	}

	/**
	 * Completes the shared future with the calling thread and context; a CompletableFuture keeps
	 * only its first completion, so a later init changes nothing.
	 */
	public static class Logic implements SharedletSessionLogic
	{
		static CompletableFuture<Object[]> started = new CompletableFuture<>();

		public void init(Context context)
		{
			started.complete(new Object[] {Thread.currentThread(), context});
		}
	}

	@Test
	void aSharedletLogicStartsOnItsOwnThreadWithTheMeetingContext() throws Exception
	{
		Object[] started = Logic.started.get(5, TimeUnit.SECONDS);
		assertNotSame(serverThread, started[0]);
		Context context = (Context) started[1];
		assertSame(ContextManager.getInitialContext(), context);
		assertEquals("test", context.lookup("session_param/meetingID"));
	}

	@Test
	void participantsJoinLeaveAndGetTheConfiguration() throws Exception
	{
		// Topic subscribers get only messages published after they subscribe, so both listen
		// before anything is sent.
		MessageConsumer sessionPublic = listen(SESSION_PUBLIC);
		MessageConsumer tokenPublic = listen(TOKEN_PUBLIC);

		// an invitee asks by request and reply, and is asked its mode as it joins
		Hashtable config = (Hashtable) ((ObjectMessage) send(true, SESSION_PRIVATE, "alice")).getObject();
		assertEquals("Alice Adams (alice)", config.get("alice").toString());
		assertEquals("Test meeting", config.get("title"));
		assertEquals("application/x-sharedletservice-capabilitiesmanager:Master", config.get("roles.possible/host"));
		// The meeting ID itself is not among the entries sent to clients.
		assertNull(config.get("meetingID"));
		await(tokenPublic, 5000, "c", "query-mode", "id", "alice");

		// users who are not invited ask by message, and are looked up on the user info page
		send(false, SESSION_PRIVATE, "bob", "t", "config");
		config = (Hashtable) ((ObjectMessage) await(sessionPublic, 5000, "t", "config", "to", "bob")).getObject();
		assertEquals("Bob Brown (bob)", config.get("bob").toString());
		send(false, SESSION_PRIVATE, "zed", "t", "config");
		config = (Hashtable) ((ObjectMessage) await(sessionPublic, 5000, "t", "config", "to", "zed")).getObject();
		assertEquals("<unknown> <unknown> (zed)", config.get("zed").toString());

		// a message for another process's user is not the server's
		send(false, SESSION_PRIVATE, "ghost", "t", "join", "to", "bob");
		send(false, SESSION_PRIVATE, "carol", "t", "join", "to", "<server>");
		Message joined = await(sessionPublic, 5000, "t", "join");
		assertEquals("Carol Clark (carol)", ((ObjectMessage) joined).getObject().toString());
		send(false, SESSION_PRIVATE, "carol", "t", "leave");
		Message left = await(sessionPublic, 5000, "t", "leave");
		assertEquals("Carol Clark (carol)", ((ObjectMessage) left).getObject().toString());
		// UserImpl equality is by ID, so this checks that no participant with carol's ID remains.
		assertFalse(participants().contains(((ObjectMessage) left).getObject()));
	}

	@Test
	void participantsWhoDoNotAnswerTheKeepAliveAreDroppedInOneRound() throws Exception
	{
		MessageConsumer sessionPublic = listen(SESSION_PUBLIC);
		// a user who joins counts as reported in until the next "alive?"
		for (String user : List.of("dave", "erin", "frank"))
			send(false, SESSION_PRIVATE, user, "t", "join");
		// Object messages are join and leave events; the first TextMessage marks the start of a
		// keep-alive round.
		while (!(await(sessionPublic, 70000) instanceof TextMessage))
			;
		// users who are not invited answer by message: frank is kept, gina left after answering,
		// hank and ivy join after the "alive?"
		for (String message : List.of("frank yes", "gina join", "gina yes", "gina leave", "hank join"))
			send(false, SESSION_PRIVATE, message.split(" ")[0], "t", message.split(" ")[1]);
		// A config request, like alice's, makes ivy join after the round has begun.
		send(true, SESSION_PRIVATE, "ivy");

		// the round's events come before the next "alive?"
		List<String> events = new ArrayList<>();
		// Collects every event up to the TextMessage that starts the next round.
		for (Message message; !((message = await(sessionPublic, 70000)) instanceof TextMessage); )
			events.add(event(message));
		assertTrue(events.containsAll(List.of("leave <unknown> <unknown> (dave)", "leave <unknown> <unknown> (erin)")),
				events.toString());
		for (String user : List.of("frank", "hank", "ivy"))
			assertFalse(events.contains("leave <unknown> <unknown> (" + user + ")"), events.toString());
		assertEquals(1, events.stream().filter("join <unknown> <unknown> (gina)"::equals).count(), events.toString());
	}

	private static String event(Message message) throws JMSException
	{
		// For example "leave <unknown> <unknown> (dave)"; a TextMessage gives its t property and a
		// trailing space.
		return message.getStringProperty("t") + " " + (message instanceof ObjectMessage o ? o.getObject() : "");
	}

	@Test
	void tokensFollowTheirOwnersAndMasters() throws Exception
	{
		MessageConsumer tokens = listen(TOKEN_PUBLIC);

		// No master is registered yet, so u1's create is denied.
		token("create", "u1", "pen");
		await(tokens, 5000, "c", "denied", "id", "u1");
		token("master", "m1", null);
		token("create", "m1", "pen");
		assertEquals("pen", ((Token) ((ObjectMessage) await(tokens, 5000, "c", "grant", "id", "m1")).getObject()).getName());
		token("request", "u1", "pen");
		await(tokens, 5000, "c", "denied", "id", "u1");
		token("status", "u1", null);
		Vector status = (Vector) ((ObjectMessage) await(tokens, 5000, "c", "status", "id", "u1")).getObject();
		assertEquals("pen", ((Token) status.get(0)).getName());

		// a master gives to anyone, the token goes back to it on release, an owner gives to masters only
		token("give", "m1", "pen", "u1");
		await(tokens, 5000, "c", "grant", "id", "u1");
		token("release", "u1", "pen");
		await(tokens, 5000, "c", "grant", "id", "m1");
		token("give", "m1", "pen", "u1");
		await(tokens, 5000, "c", "grant", "id", "u1");
		// only the owner releases it, and a token that does not exist is not released
		token("release", "u2", "pen");
		Context context = ContextManager.getInitialContext();
		// The release goes to onMessage directly, so an exception over the unknown token "none"
		// would reach the test thread.
		GMS_TextMessage release = (GMS_TextMessage) ((CommunicationService) context.lookup("services/CommunicationService"))
				.findStream(TOKEN_PRIVATE).createPublisher().createMessage((short) 0, (short) 1);
		release.setText("release");
		release.setProperty("id", "u1");
		release.setProperty("1", "none");
		assertDoesNotThrow(() -> ((ServerTokenService) context.lookup("services/TokenService")).onMessage(release));
		token("master", "m2", null);
		token("give", "u1", "pen", "m2");
		await(tokens, 5000, "c", "grant", "id", "m2");
		// After giving the pen to m2, u1 no longer owns it, so this give is denied even though m1
		// is a master.
		token("give", "u1", "pen", "m1");
		await(tokens, 5000, "c", "denied", "id", "u1");

		// a master takes an owned token
		token("request", "m1", "pen");
		// The holder, m2, is told to release, with the token name as text, before m1 is granted
		// the pen.
		assertEquals("pen", ((TextMessage) await(tokens, 5000, "c", "release", "id", "m2")).getText());
		await(tokens, 5000, "c", "grant", "id", "m1");

		// a leaver's token goes to its last master, or is lost until a new master registers
		token("give", "m1", "pen", "u2");
		await(tokens, 5000, "c", "grant", "id", "u2");
		send(false, SESSION_PRIVATE, "u2", "t", "leave");
		await(tokens, 5000, "c", "grant", "id", "m1");
		// With m2 no longer a master, nobody can take the pen when m1 leaves holding it, until m3
		// registers.
		token("nomaster", "m2", null);
		send(false, SESSION_PRIVATE, "m1", "t", "leave");
		token("master", "m3", null);
		await(tokens, 5000, "c", "grant", "id", "m3");

		// a token with no master left is free once released
		token("nomaster", "m3", null);
		token("release", "m3", "pen");
		token("request", "u1", "pen");
		await(tokens, 5000, "c", "grant", "id", "u1");
	}

	@Test
	void capabilitiesAnswerAndAskRemoteUsers() throws Exception
	{
		CapabilitiesManager capabilities = (CapabilitiesManager)
				ContextManager.getInitialContext().lookup("services/CapabilitiesManager");

		// alice answers "t" to whatever the server asks her
		Session aliceSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer aliceProducer = aliceSession.createProducer(null);
		// The selector limits this consumer to messages for alice, each answered with "t" on its
		// reply destination.
		aliceSession.createConsumer(aliceSession.createTopic("test/" + CAPABILITIES), "to = 'alice'").setMessageListener(m -> {
			try
			{
				aliceProducer.send(m.getJMSReplyTo(), aliceSession.createTextMessage("t"));
			}
			catch (JMSException e)
			{
				throw new RuntimeException(e);
			}
		});
		assertTrue(capabilities.isRemoteCapable("application/x-wb", "draw", new UserIDImpl("alice")));
		// Nobody answers for this user, and the result is false.
		assertFalse(capabilities.isRemoteModeratable("application/x-wb", "pen", new UserIDImpl("nobody")));

		// a remote change goes to the listeners of its sharedlet only
		BlockingQueue<String> relayed = new LinkedBlockingQueue<>();
		capabilities.addCapabilityListener(new Listener("application/x-other", relayed));
		capabilities.addCapabilityListener(new Listener("application/x-wb", relayed));
		// The body is the user, s the sharedlet MIME type, c the capability and e "1" for enabled;
		// only the x-wb listener relays it.
		ObjectMessage change = session.createObjectMessage(new UserIDImpl("alice"));
		change.setStringProperty("s", "application/x-wb");
		change.setStringProperty("c", "draw");
		change.setStringProperty("e", "1");
		producer.send(session.createTopic("test/" + CAPABILITIES), change);
		assertEquals("application/x-wb draw true alice", relayed.poll(5, TimeUnit.SECONDS));

		assertEquals("host", capability("query-role", "", ""));
		assertEquals("f", capability("query-cap", "application/x-wb", "draw"));
		assertEquals("t", capability("query-mod", "application/x-wb", "pen"));
		assertEquals("f", capability("query-mod", "application/x-wb", "eraser"));
		assertEquals("t", capability("setapprole", "", "Guest"));
		assertEquals("guest", capability("query-role", "", ""));
		// Under role guest, the x-wb sharedlet's role is Viewer.
		assertEquals("Viewer", capabilities.getRole("application/x-wb"));
		// the sharedlets take their roles in it, and their listeners are told
		assertEquals("application/x-wb Viewer", relayed.poll(5, TimeUnit.SECONDS));
		assertEquals("t", capability("query-mod", "application/x-wb", "pen"));
		assertEquals("t", capability("enable", "application/x-other", "pen"));
		// In slave mode, isRemoteCapable throws PermissionDeniedException instead of asking alice.
		assertEquals("t", capability("set-mode", "", "slave"));
		assertThrows(PermissionDeniedException.class,
				() -> capabilities.isRemoteCapable("application/x-wb", "draw", new UserIDImpl("alice")));
		// The server is shared by every test in this class, so master mode and the host role are
		// restored for the others.
		capability("set-mode", "", "master");
		capability("setapprole", "", "host");
	}

	/**
	 * Relays remote capability changes and role changes for one MIME type into a queue; local
	 * capability changes are ignored.
	 */
	private static class Listener implements CapabilityListener
	{
		private String mime;
		private BlockingQueue<String> relayed;

		Listener(String mime, BlockingQueue<String> relayed)
		{
			this.mime = mime;
			this.relayed = relayed;
		}

		public String getSharedletMIME()
		{
			return mime;
		}

		public void remoteCapabilityChanged(String capability, boolean enabled, UserID userID)
		{
			relayed.add(mime + " " + capability + " " + enabled + " " + userID.getID());
		}

		public void capabilityChanged(String capability, boolean enabled)
		{
		}

		public void roleChanged(String role)
		{
			relayed.add(mime + " " + role);
		}
	}

	private static Vector participants() throws Exception
	{
		return ((SessionManager) ContextManager.getInitialContext().lookup("services/SessionManager")).getParticipants();
	}

	private static String capability(String command, String sharedlet, String element) throws Exception
	{
		return ((TextMessage) send(true, CAPABILITIES, command, "sharedlet", sharedlet, "element", element,
				"requestor", "alice")).getText();
	}

	private static void token(String command, String userID, String token, String... recipient) throws Exception
	{
		// The user goes in id, the token name in 1 and an optional recipient in 2; absent values
		// are set as null.
		send(false, TOKEN_PRIVATE, command, "id", userID, "1", token, "2", recipient.length > 0 ? recipient[0] : null);
	}

	/**
	 * Sends a text message with these properties (name, value, ...) and, as a request, returns the reply
	 */
	private static Message send(boolean request, String stream, String text, String... properties) throws JMSException
	{
		TextMessage message = session.createTextMessage(text);
		// Properties come as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2)
			message.setStringProperty(properties[i], properties[i + 1]);
		if (!request)
		{
			producer.send(session.createTopic("test/" + stream), message);
			return null;
		}
		// The reply comes back on a temporary queue named in JMSReplyTo.
		TemporaryQueue replies = session.createTemporaryQueue();
		MessageConsumer consumer = session.createConsumer(replies);
		message.setJMSReplyTo(replies);
		producer.send(session.createTopic("test/" + stream), message);
		// Waits up to 5 seconds; a null reply fails the assertion below.
		Message reply = consumer.receive(5000);
		consumer.close();
		assertNotNull(reply, "no reply to " + text);
		return reply;
	}

	private static MessageConsumer listen(String stream) throws JMSException
	{
		return session.createConsumer(session.createTopic("test/" + stream));
	}

	/**
	 * The next message that has these properties (name, value, ...)
	 */
	private static Message await(MessageConsumer consumer, long millis, String... properties) throws JMSException
	{
		// The time left is recomputed after every receive, so skipped messages do not extend the
		// wait, and receive never gets 0, which would block without limit.
		long deadline = System.currentTimeMillis() + millis;
		for (long left = millis; left > 0; left = deadline - System.currentTimeMillis())
		{
			Message message = consumer.receive(left);
			boolean matches = (message != null);
			// Messages that do not match are consumed and lost to later awaits on this consumer;
			// with no properties, the first message received matches.
			for (int i = 0; matches && i < properties.length; i += 2)
				matches = properties[i + 1].equals(message.getStringProperty(properties[i]));
			if (matches)
				return message;
		}
		return fail("no message with " + String.join(" ", properties));
	}
}

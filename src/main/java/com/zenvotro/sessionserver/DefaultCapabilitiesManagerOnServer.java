/*
 * Tracks this session's capability mode and application role, and exchanges role and capability
 * commands with peer managers over a messaging stream. init must run first: it looks up services
 * and session parameters, parses every possible role definition into a per-sharedlet role map,
 * derives this manager's own mode, builds moderatable-element lists for each sharedlet, and then
 * opens a publisher and subscriber on the stream. Outbound queries and commands go through
 * sendCommand as request/reply text messages addressed to one user. Inbound ones arrive in
 * onRequest, and broadcast capability changes arrive in onMessage, which passes them to registered
 * listeners by MIME. The mode, the current application role and the two moderatable tables are
 * shared state that setApplicationRole rebuilds.
 */
package com.zenvotro.sessionserver;

import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_Destination;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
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
import com.zenvotro.sharedlet.CapabilitiesManager;
import com.zenvotro.sharedlet.CapabilityListener;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.ModeratableElementInfo;
import com.zenvotro.sharedlet.PermissionDeniedException;
import com.zenvotro.sharedlet.SessionManager;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletRoleInfo;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class DefaultCapabilitiesManagerOnServer implements
		CapabilitiesManager, GMS_MessageListener, CapabilityListener {

	/**
	 * Passed as the wait limit to publisher.request in sendCommand; every caller treats a null
	 * reply as a failed command.
	 */
	private static final int REQUEST_TIMEOUT = 2000;

	/**
	 * Serves as the key for this manager's own entry in a role definition and as the name of its
	 * stream. Method parameters with the same name shadow it, so only init and getSharedletMIME
	 * read the field.
	 */
	private static String sharedletMIME = "application/x-sharedletservice-capabilitiesmanager";

	private boolean initialized = false;

	private Hashtable capabilityStates = new Hashtable();

	/**
	 * Maps a sharedlet MIME to the element names that the current role lists and the sharedlet
	 * also defines. initSharedlet fills it, and setApplicationRole clears it.
	 */
	private Hashtable moderatableElementsByMime = new Hashtable();

	/**
	 * Maps a sharedlet MIME to the elements whose capabilities all pass isCapable. Enable and
	 * disable requests add and remove names here, and isLocalModeratable answers from it.
	 */
	private Hashtable localModeratableByMime = new Hashtable();

	/**
	 * Maps an application role name, as listed under roles.possible, to a Hashtable of sharedlet
	 * MIME to role ID, built by parseRoleDefinition.
	 */
	private Hashtable rolesByApplicationRole = new Hashtable();

	/**
	 * Always stored lower-cased, both in init and in setApplicationRole.
	 */
	private String currentApplicationRole;
	
	// 0 = slave, 1 = moderator, 2 = master
	private short currentMode = 0;

	/**
	 * Each fire method walks this list and filters listeners by their getSharedletMIME.
	 */
	private Vector capabilityListeners = new Vector();

	/*
	 * Command names exchanged with remote capability managers.
	 */
	private static final String FUNC_QUERY_CAP = "query-cap";

	/**
	 * Answered with "t" or "f" from isLocalModeratable on the receiving side.
	 */
	private static final String FUNC_QUERY_MOD = "query-mod";

	/**
	 * Answered with the receiver's currentApplicationRole as the reply text.
	 */
	private static final String FUNC_QUERY_ROLE = "query-role";

	/**
	 * The element property carries "slave", "moderator" or "master", and the receiver sets its own
	 * currentMode from it.
	 */
	private static final String FUNC_SET_MODE = "set-mode";

	/**
	 * The element property carries the new role name, which the receiver passes to
	 * setApplicationRole.
	 */
	private static final String FUNC_SETAPPROLE = "setapprole";

	/**
	 * Both commands name a moderatable element, which the receiver adds to or removes from its
	 * local list.
	 */
	private static final String FUNC_ENABLE = "enable";

	private static final String FUNC_DISABLE = "disable";

	/**
	 * Created in init; it builds every outgoing message, sends requests and broadcasts.
	 */
	private GMS_StreamPublisher publisher;

	private GMS_StreamSubscriber subscriber;

	/**
	 * sendCommand uses it to resolve a single user's destination.
	 */
	private GMS_Stream stream;

	/**
	 * Sent as the requestor property of commands and as the object payload of capability
	 * broadcasts.
	 */
	private UserID myUserID;

	private SharedletManager sharedletManager;

	public DefaultCapabilitiesManagerOnServer() {

	}

	/**
	 * Gives the role ID that the current application role assigns to the given MIME. It returns
	 * null, with a warning, when there is no definition for the current role or no entry for that
	 * MIME.
	 */
	public String getRole(String sharedletMIME) {
		Hashtable roleDefinition = (Hashtable) rolesByApplicationRole
				.get(currentApplicationRole);
		String role = (roleDefinition == null) ? null
				: (String) roleDefinition.get(sharedletMIME);
		if (role == null) {
			LogManager.warn("CapabilitiesManager", "Found sharedlet "
					+ sharedletMIME + " has no role.");
		}
		return role;
	}

	public void addCapabilityListener(CapabilityListener capabilityListener) {
		capabilityListeners.addElement(capabilityListener);
	}

	public void removeCapabilityListener(CapabilityListener capabilityListener) {
		capabilityListeners.removeElement(capabilityListener);
	}

	public boolean isCapable(String sharedletMIME, String capability) {
		return false;
	}

	/**
	 * Only moderator or master mode may ask. The result is true only if the remote reply text is
	 * exactly "t"; a missing reply or a messaging exception gives false.
	 */
	public boolean isRemoteCapable(String sharedletMIME, String capability,
			UserID userID) throws PermissionDeniedException {

		// A slave can not get remote capability
		if (currentMode == 0)
			throw new PermissionDeniedException();
		else {
			try {
				GMS_TextMessage reply = sendCommand(FUNC_QUERY_CAP,
						sharedletMIME, capability, userID);
				if (reply == null) {
					LogManager.err(
							"CapabilitiesManager",
							"Unable to get capability '"
									+ capability
									+ "' status for remote user '"
									+ userID.getID()
									+ "'.  defaulting to not allowed.");
					return false;
				} else {
					return reply.getText().equals("t");
				}
			} catch (GXO_Exception ex) {
				LogManager
						.err(
								"CapabilitiesManager",
								"Unable to get remote capability setting for user: "
										+ userID + " sharedlet: "
										+ sharedletMIME + " cap: " + capability //$NON-NLS-1$
										+ "", ex);
				return false;
			}
		}
	}

	/**
	 * Follows the same rules as isRemoteCapable, but the remote side answers from its local
	 * moderatable list.
	 */
	public boolean isRemoteModeratable(String sharedletMIME,
			String moderateElement, UserID userID)
			throws PermissionDeniedException {
		// A slave can not get remote capability
		if (currentMode == 0)
			throw new PermissionDeniedException();
		else {
			try {
				GMS_TextMessage reply = sendCommand(FUNC_QUERY_MOD,
						sharedletMIME, moderateElement, userID);
				if (reply == null) {
					LogManager.err("CapabilitiesManager",
							"Unable to get modertable '" + moderateElement
									+ "' status for remote user '"
									+ userID.getID()
									+ "'.  defaulting to not allowed.");
					return false;
				} else {
					return reply.getText().equals("t");
				}
			} catch (GXO_Exception ex) {
				LogManager.err("CapabilitiesManager",
						"Unable to get remote modertable setting for user: "
								+ userID + " sharedlet: " + sharedletMIME
								+ " mod: " + moderateElement + "", ex); //$NON-NLS-1$
				return false;
			}
		}
	}

	/**
	 * Only master mode may change another user's mode. A mode outside 0 to 2 leaves strMode empty,
	 * and the empty string is still sent. The receiver then matches no name, keeps its mode, and
	 * still replies "t". Failures are only logged; the caller is never told.
	 */
	public void setRemoteMode(short mode, UserID userID)
			throws PermissionDeniedException {
		// Need to be a master to set remote mode
		if (currentMode != 2)
			throw new PermissionDeniedException();
		else {
			String strMode = "";
			switch (mode) {
			case 0:
				strMode = "slave";
				break;
			case 1:
				strMode = "moderator";
				break;
			case 2:
				strMode = "master";
				break;
			}

			try {
				GMS_TextMessage reply = sendCommand(FUNC_SET_MODE,
						"", strMode, userID);

				if (reply == null) {
					LogManager
							.err(
									"CapabilitiesManager",
									"Unable to set remote capability manager of remote user '"
											+ userID.getID()
											+ "' to mode '" + strMode + "'."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (GXO_Exception ex) {
				LogManager
						.err(
								"CapabilitiesManager",
								"Unable to set remote capability manager of remote user '"
										+ userID.getID()
										+ "' to mode '" + strMode + "'."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public void enableRemoteModeratable(String sharedletMIME,
			String moderatableElement, UserID userID)
			throws PermissionDeniedException {
		return;
	}

	public String getCurrentApplicationRole() {
		return currentApplicationRole;
	}

	/**
	 * Copies the keys into a new Vector, so callers can change the result freely. The order
	 * follows Hashtable enumeration, not the order the parameters were declared in.
	 */
	public Vector getApplicationRoles() {
		Vector roles = new Vector();
		Enumeration enumeration = rolesByApplicationRole.keys();
		while (enumeration.hasMoreElements()) {
			roles.addElement(enumeration.nextElement());
		}

		return roles;
	}

	public void setRemoteApplicationRole(UserID userID, String role)
			throws PermissionDeniedException {
		if (currentMode != 2)
			throw new PermissionDeniedException(
					"You must be in master mode set application role"); //$NON-NLS-1$
		else {
			try {
				// The role is sent lower-cased. A null role throws a NullPointerException here,
				// before anything is sent.
				GMS_TextMessage reply = sendCommand(FUNC_SETAPPROLE,
						"", role.toLowerCase(), userID);

				if (reply == null) {
					LogManager.err("CapabilitiesManager",
							"Unable to set remote application role '" + role
									+ "' status for remote user '"
									+ userID.getID() + "'."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (GXO_Exception e) {
				LogManager.err("CapabilitiesManager",
						"Unable to set remote application role: "
								+ userID + " application role: " + role, e); //$NON-NLS-1$ //$NON-NLS-2$
			}

		}
	}

	/**
	 * Both a missing reply and a messaging error return "", so callers cannot tell a failure from
	 * an empty role name.
	 */
	public String getRemoteApplicationRole(UserID userID)
			throws PermissionDeniedException {

		if (currentMode == 0)
			throw new PermissionDeniedException(
					"Can not get remote appliaction role in slave mode"); //$NON-NLS-1$
		else {

			try {
				GMS_TextMessage reply = sendCommand(FUNC_QUERY_ROLE,
						"", "", userID);
				if (reply == null) {
					LogManager
							.err(
									"CapabilitiesManager",
									"Unable to get remote app role for remote user '"
											+ userID); //$NON-NLS-1$
					return "";
				} else {
					return reply.getText();
				}
			} catch (GXO_Exception e) {
				LogManager.err("CapabilitiesManager",
						"Unable to get remote application role for user: "
								+ userID, e); //$NON-NLS-1$ //$NON-NLS-2$
				return "";
			}
		}
	}

	public void disableRemoteModeratable(String sharedletMIME,
			String moderatableElement, UserID userID)
			throws PermissionDeniedException {
		return;
	}

	// Init the Default Capabilities Manager

	public void init() {
		// The steps must run in order: services, then the current role, then all role definitions,
		// then the own mode, then the sharedlet tables, and last the stream.
		Context context = ContextManager.getInitialContext();
		try {
			sharedletManager = (SharedletManager) context
					.lookup("services/SharedletManager");
			// If either lookup fails, the error is only logged and init goes on.
			myUserID = ((SessionManager) context
					.lookup("services/SessionManager")).getMyUser()
					.getUserID();
		} catch (NamingException ex) {
			LogManager
					.err(
							"CapabilitiesManager", "Unable to locate a needed service", ex); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try {
			// A missing roles.current parameter ends init here, before any stream is set up, so
			// the remote methods have no publisher.
			currentApplicationRole = (String) context
					.lookup("session_param/roles.current");
			currentApplicationRole = currentApplicationRole.toLowerCase();
			LogManager.log(7, "CapabilitiesManager", "Found current application role: "
					+ currentApplicationRole);
		} catch (NamingException ex) {
			LogManager
					.err("CapabilitiesManager", "Unable to find current role.  Missing roles.current parameter");
			return;
		}

		Enumeration roles = null;
		try {
			// Each key under roles.possible names an application role, and its value is a comma
			// list such as "text/x-a:master,text/x-b:slave". That list becomes {text/x-a=master,
			// text/x-b=slave}. Roles parsed before a naming error stay registered.
			roles = context
					.list("session_param/roles.possible");
			while (roles.hasMoreElements()) {
				String key = (String) roles.nextElement();
				Object o = context.lookup("session_param/roles.possible"
						+ "/" + key); //$NON-NLS-1$
				Hashtable ht = parseRoleDefinition((String) o);
				rolesByApplicationRole.put(key, ht);
			}
		} catch (NamingException ex) {
			LogManager.err("CapabilitiesManager",
					"Unable to build application roles", ex);
		}

		Hashtable roleDefinition;
		roleDefinition = (Hashtable) rolesByApplicationRole
				.get(currentApplicationRole);
		// The current role must appear among the possible roles, because the own mode and every
		// sharedlet's role come from its definition.
		if (roleDefinition == null) {
			LogManager.err("CapabilitiesManager",
					"Current role definition of " + currentApplicationRole
							+ " not defined.");
			return;
		}

		// A role string other than the three known names leaves currentMode unchanged, which is 0
		// unless set earlier.
		String role = (String) roleDefinition.get(sharedletMIME);
		if (role == null) {
			LogManager.log("CapabilitiesManager",
					"No role defined for self.  Assuming slave");
			currentMode = 0;
		} else {
			role = role.toLowerCase();
			if (role.equals("master"))
				currentMode = 2;
			else if (role.equals("moderator"))
				currentMode = 1;
			else if (role.equals("slave"))
				currentMode = 0;
		}

		/*
		 * Now lets select the roles for them. There might be different roles
		 * playable depending on mode
		 */
		Vector sharedlets = sharedletManager.getSharedletInfos();
		// Each sharedlet gets its preferred role ID from the definition, or null when it has no
		// entry. initSharedlet then falls back to the sharedlet's first role.
		Enumeration e1 = sharedlets.elements();
		while (e1.hasMoreElements()) {
			SharedletInfo sharedlet = (SharedletInfo) e1.nextElement();
			initSharedlet(sharedlet, (String) roleDefinition.get(sharedlet
					.getMIMEType()));
		}

		CommunicationService comm = null;
		try {
			comm = (CommunicationService) context
					.lookup("services/CommunicationService");
			// An existing stream with this MIME is reused and is created only when none exists.
			// Registering this object as the listener is what routes incoming requests and
			// broadcasts to onRequest and onMessage.
			stream = comm.findStream(sharedletMIME);
			if (stream == null)
				stream = comm.createStream(sharedletMIME);

			publisher = stream.createPublisher();
			subscriber = stream.createSubscriber();
			subscriber.setMessageListener(this);
		} catch (NamingException ex1) {
			LogManager.err("CapabilitiesManager",
					"Unable to locate communication service", ex1); //$NON-NLS-1$

		} catch (GXO_Exception ex1) {
			LogManager.err("CapabilitiesManager",
					"Unable to initialize stream", ex1);
		}
		// This is reached even when stream setup failed, so the flag only shows that init got past
		// role selection.
		initialized = true;
	}

	/**
	 * A request carries the command name as its text and its arguments in the sharedlet, element
	 * and requestor properties. One reply is created before dispatch. An unknown command is still
	 * answered, but its reply has no text set. Only GXO_Exception is caught, and then no reply is
	 * sent.
	 */
	public void onRequest(GMS_Message msg, GMS_MessageReplyer replyer) {
		String method = "<unknown>"; //$NON-NLS-1$
		try {
			GMS_TextMessage msg1 = (GMS_TextMessage) msg;
			String sharedletMime = (String) msg.getProperty("sharedlet"); //$NON-NLS-1$
			String param1 = (String) msg.getProperty("element"); //$NON-NLS-1$
			String requestor = (String) msg.getProperty("requestor"); //$NON-NLS-1$
			method = msg1.getText();
			LogManager.log("CapabilitiesManager", "Request '" + method
					+ "' for sharedlet '" + sharedletMime + "', element '"
					+ param1 + "'");
			GMS_TextMessage reply = (GMS_TextMessage) publisher
					.createMessage((short) 0, (short) 1);
			// An unknown mode name leaves currentMode as it was, but the reply is still "t".
			if (method.equals(FUNC_SET_MODE)) {
				if (param1.equals("master"))
					currentMode = 2;
				else if (param1.equals("slave"))
					currentMode = 0;
				else if (param1.equals("moderator"))
					currentMode = 1;

				reply.setText("t"); //$NON-NLS-1$
			} else if (method.equals(FUNC_SETAPPROLE)) {
				// The role switch and the rebuild of the tables run before the reply goes out, so
				// the requester waits for them within its timeout.
				setApplicationRole(param1, requestor);
				reply.setText("t"); //$NON-NLS-1$
			} else if (method.equals(FUNC_QUERY_CAP)) {
				if (isCapable(sharedletMime, param1)) {
					reply.setText("t"); //$NON-NLS-1$
				} else {
					reply.setText("f"); //$NON-NLS-1$
				}
			} else if (method.equals(FUNC_QUERY_MOD)) {
				if (isLocalModeratable(sharedletMime, param1)) {
					reply.setText("t"); //$NON-NLS-1$
				} else {
					reply.setText("f"); //$NON-NLS-1$
				}
			} else if (method.equals(FUNC_QUERY_ROLE)) {
				reply.setText(currentApplicationRole);
			} else if (method.equals(FUNC_ENABLE)) {
				enableModeratableElement(sharedletMime, param1);
				reply.setText("t");
			} else if (method.equals(FUNC_DISABLE)) {
				disableModeratableElement(sharedletMime, param1);
				reply.setText("t");
			}
			// The reply is tied to the original message so the requester's blocking request
			// receives it.
			replyer.reply(msg, reply);
		} catch (GXO_Exception ex) {
			LogManager.err("CapabilitiesManager",
					"Error while handling request '" + method + "'", ex); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Reads the broadcast made by sendRemoteCapabilityChanged: s is the MIME, c the capability, e
	 * is "1" or "0", and the object is the sender's UserID. Any value of e other than "1" means
	 * disabled.
	 */
	public void onMessage(GMS_Message message) {
		try {
			GMS_ObjectMessage boolmsg = (GMS_ObjectMessage) message;
			String sharedletMime = (String) message.getProperty("s"); //$NON-NLS-1$
			String capability = (String) message.getProperty("c"); //$NON-NLS-1$
			boolean enabled = ((String) message.getProperty("e")).equals("1"); //$NON-NLS-1$

			UserID userID = (UserID) boolmsg.getObject();
			LogManager.log("CapabilitiesManager",
					"Got remote cap changed: sharedlet=" + sharedletMime + ", capability="
							+ capability + ",enabled=" + enabled + ",userID=" + userID);
			fireRemoteCapabilityChanged(sharedletMime, capability, enabled, userID);
		} catch (GXO_Exception ex) {
			LogManager.err("CapabilityManager",
					"Error in receiving remote cap changed", ex); //$NON-NLS-1$
		}
	}

	public void suspend() {
	}

	public void shutdown() {
	}

	public void resume() {
	}

	public String getSharedletMIME() {
		return sharedletMIME;
	}

	public void remoteCapabilityChanged(String capability, boolean enabled,
			UserID userID) {
		return;
	}

	public void capabilityChanged(String capability, boolean enabled) {
		return;
	}

	/**
	 * Maps a role name to a mode without regard to case. An unrecognized name is logged and leaves
	 * the mode unchanged.
	 */
	public void roleChanged(String role) {
		role = role.toLowerCase();
		if (role.equals("master"))
			currentMode = 2;
		else if (role.equals("moderator"))
			currentMode = 1;
		else if (role.equals("slave"))
			currentMode = 0;
		else {
			LogManager.err("CapabilityManager",
					"Unrecognized capability mode: " + role);
		}
	}

	/**
	 * Returns false when the sharedlet has no table, for example before init or after a role
	 * switch to an undefined role.
	 */
	public boolean isLocalModeratable(String sharedletMIME,
			String moderatableElement) {
		Vector moderatableElements = (Vector) localModeratableByMime
				.get(sharedletMIME);
		if (moderatableElements == null)
			return false;
		else
			return moderatableElements.contains(moderatableElement);
	}

	/**
	 * The object message is broadcast to every subscriber of the stream rather than to one user.
	 * Send errors are logged and not passed on.
	 */
	protected void sendRemoteCapabilityChanged(String sharedletMIME,
			String capability, boolean enabled) {
		try {
			GMS_ObjectMessage boolmsg = (GMS_ObjectMessage) publisher
					.createMessage((short) 0, (short) 3);
			boolmsg.setProperty("s", sharedletMIME); //$NON-NLS-1$
			boolmsg.setProperty("c", capability); //$NON-NLS-1$
			boolmsg.setProperty("e", enabled ? "1" : "0"); //$NON-NLS-1$
			boolmsg.setObject(myUserID);
			LogManager.log(
							10,
							"CapabilitiesManager",
							"Sent broadcast 'remote cap change'," + "sharedlet="
									+ sharedletMIME + ",cap=" + capability + ",enable="
									+ enabled);
			publisher.broadcast(boolmsg);
		} catch (GXO_Exception ex) {
			LogManager.err(
									10,
									"CapabilitiesManager",
									"Unable to send 'remote cap change',"
											+ "sharedlet=" + sharedletMIME
											+ ",cap=" + capability + ",enable=" + enabled, ex);
		}
	}

	/**
	 * Matches listeners by exact MIME equality.
	 */
	protected void fireRemoteCapabilityChanged(String sharedletMIME,
			String capability, boolean enabled, UserID userID) {
		Enumeration listeners = capabilityListeners.elements();
		while (listeners.hasMoreElements()) {
			CapabilityListener listener = (CapabilityListener) listeners
					.nextElement();
			if (listener.getSharedletMIME().equals(sharedletMIME))
				listener.remoteCapabilityChanged(capability, enabled, userID);
		}
	}

	/**
	 * Notifies the listeners of the given sharedlet of a capability change
	 * and broadcasts the change to remote users.
	 * 
	 * @param capability
	 *            java.lang.String
	 * @param enabled
	 *            boolean
	 */
	protected void fireCapabilityChange(String sharedletMIME,
			String capability, boolean enabled) {
		// The broadcast is sent once per matching listener. Two listeners for the same MIME
		// therefore cause two broadcasts, and no matching listener means nothing is broadcast.
		Enumeration listeners = capabilityListeners.elements();
		while (listeners.hasMoreElements()) {
			CapabilityListener listener = (CapabilityListener) listeners
					.nextElement();
			if (listener.getSharedletMIME().equals(sharedletMIME)) {
				listener.capabilityChanged(capability, enabled);
				sendRemoteCapabilityChanged(sharedletMIME, capability, enabled);
			}
		}
	}

	/**
	 * "*" selects every listener; any other value matches by substring. For example, "chat"
	 * matches a listener for "text/x-chat-room". Listeners whose MIME has no entry in the current
	 * definition are not called.
	 */
	protected void fireApplicationRoleChange(String sharedletMIME) {
		Enumeration listeners = capabilityListeners.elements();
		Hashtable roleDefinition = (Hashtable) rolesByApplicationRole
				.get(currentApplicationRole);
		while (listeners.hasMoreElements()) {
			CapabilityListener listener = (CapabilityListener) listeners
					.nextElement();
			if (sharedletMIME.equals("*")
					|| listener.getSharedletMIME().indexOf(sharedletMIME) >= 0) {
				String role = (String) roleDefinition.get(listener
						.getSharedletMIME());
				if (role != null) {
					listener.roleChanged(role);
				}
			}
		}
	}

	/**
	 * The tables are cleared and the current role is updated before the definition is checked. A
	 * switch to an undefined role therefore leaves every moderatable table empty while reporting
	 * the new role. This manager's own currentMode is not recomputed here. A request for the role
	 * already in use returns early and keeps the tables.
	 */
	private void setApplicationRole(String role, String requestor) {
		role = role.toLowerCase();
		if (role.equals(currentApplicationRole)) {
			LogManager.log(7, "CapabilityManager", "Already in " //$NON-NLS-1$
					+ currentApplicationRole + ".  Ignoring request"); //$NON-NLS-1$
			return;
		}
		Hashtable roleDefinition = (Hashtable) rolesByApplicationRole.get(role);
		localModeratableByMime.clear();
		moderatableElementsByMime.clear();

		currentApplicationRole = role;
		if (roleDefinition == null) {
			LogManager.err("CapabilitiesManager",
					"Current role definition of " + currentApplicationRole
							+ " not defined.");
			return;
		}

		// The sharedlets take their roles in the new application role
		Enumeration e1 = sharedletManager.getSharedletInfos().elements();
		while (e1.hasMoreElements()) {
			SharedletInfo sharedlet = (SharedletInfo) e1.nextElement();
			initSharedlet(sharedlet, (String) roleDefinition.get(sharedlet
					.getMIMEType()));
		}
		fireApplicationRoleChange("*");
	}

	/**
	 * Builds a text command, resolves the destination of the single target user, and blocks in
	 * publisher.request until a reply arrives or the timeout ends. It returns the reply or null,
	 * and messaging errors propagate as GXO_Exception.
	 */
	private GMS_TextMessage sendCommand(String command,
			String sharedletMime, String param1, UserID sendTo)
			throws GXO_Exception {
		GMS_TextMessage message = (GMS_TextMessage) publisher
				.createMessage((short) 0, (short) 1);

		message.setProperty("sharedlet", sharedletMime); //$NON-NLS-1$
		message.setProperty("element", param1); //$NON-NLS-1$
		message.setProperty("requestor", myUserID.toString()); //$NON-NLS-1$
		message.setText(command);

		LogManager.log(
						10,
						"CapabilitiesManager", "Sent command '" + command + "'," + "sharedlet=" //$NON-NLS-3$
								+ sharedletMime + ",param=" + param1);

		GMS_UserDestinationSelector selector = (GMS_UserDestinationSelector) publisher
				.createDestinationSelector("GMS_UserDestinationSelector");
		selector.setUserID(sendTo);

		GMS_Destination dest = stream.findDestination(selector);
		GMS_TextMessage reply = (GMS_TextMessage) publisher.request(
				message, dest, REQUEST_TIMEOUT);
		if (reply != null) {
			LogManager.log(
							10, "CapabilitiesManager", "Received reply '" + reply.getText() + "'");
		} else {
			LogManager.err("CapabilitiesManager", "No reply.");
		}
		return reply;
	}

	/**
	 * Acts only when the element is currently in the local list. Each capability of each matching
	 * element info is disabled with forceSet true, and then the element is removed. A MIME with no
	 * table makes this a no-op.
	 */
	private void disableModeratableElement(String sharedletMime,
			String element) {
		Vector elems = (Vector) localModeratableByMime.get(sharedletMime);
		if (elems == null)
			return;

		int index = elems.indexOf(element);
		if (index < 0)
			return;
		else {
			SharedletInfo sInfo = sharedletManager.getInfo(sharedletMime);
			Vector keys = sInfo.getModeratableInfos();
			Enumeration elementEnum = keys.elements();
			while (elementEnum.hasMoreElements()) {
				ModeratableElementInfo info = (ModeratableElementInfo) elementEnum
						.nextElement();
				if (info.getName().equals(element)) {
					Enumeration capEnum = info.getCapabilities().elements();
					while (capEnum.hasMoreElements()) {
						String cap = (String) capEnum.nextElement();
						disableCapabilityInternal(sharedletMime, cap, true);
					}
				}
			}
			elems.removeElementAt(index);
		}
	}

	/**
	 * Mirrors disableModeratableElement but acts only when the element is absent. The name is
	 * added even when the sharedlet defines no element by that name.
	 */
	private void enableModeratableElement(String sharedletMime,
			String element) {
		Vector elems = (Vector) localModeratableByMime.get(sharedletMime);
		if (elems == null)
			return;

		int index = elems.indexOf(element);
		if (index >= 0)
			return;
		else {

			SharedletInfo sInfo = sharedletManager.getInfo(sharedletMime);
			Vector keys = sInfo.getModeratableInfos();
			Enumeration elementEnum = keys.elements();
			while (elementEnum.hasMoreElements()) {
				ModeratableElementInfo info = (ModeratableElementInfo) elementEnum
						.nextElement();

				if (info.getName().equals(element)) {
					Enumeration capEnum = info.getCapabilities().elements();
					while (capEnum.hasMoreElements()) {
						String cap = (String) capEnum.nextElement();
						enableCapabilityInternal(sharedletMime, cap, true);
					}
				}
			}
			elems.addElement(element);
		}
	}

	private void enableCapabilityInternal(String sharedletMIME,
			String capability, boolean forceSet) {
	}

	private void disableCapabilityInternal(String sharedletMIME,
			String capability, boolean forceSet) {
	}

	/**
	 * Only master mode may change capabilities directly; these calls pass forceSet false.
	 */
	public void enableCapability(String sharedletMIME, String capability)
			throws PermissionDeniedException {
		if (currentMode != 2) {
			throw new PermissionDeniedException(
					"You must be in master mode to enable capability"); //$NON-NLS-1$
		}
		enableCapabilityInternal(sharedletMIME, capability, false);
	}

	public void disableCapability(String sharedletMIME,
			String capability) throws PermissionDeniedException {
		if (currentMode != 2) {
			throw new PermissionDeniedException(
					"You must be in master mode to disable capability"); //$NON-NLS-1$
		}
		disableCapabilityInternal(sharedletMIME, capability, false);
	}

	/**
	 * Splits on commas and then on the first colon, so "a:b:c" yields key "a" and value "b:c".
	 * Entries without a colon are logged and skipped. Spaces are kept, so " a:master" is stored
	 * under " a".
	 */
	private Hashtable parseRoleDefinition(String roleDefinition) {
		if (roleDefinition == null) {
			LogManager
					.log("CapabilitiesManager", "No roles definied using first defined role"); //$NON-NLS-1$
			return null;
		} else {
			Hashtable roles = new Hashtable();
			StringTokenizer tokenizer = new StringTokenizer(roleDefinition,
					",");
			while (tokenizer.hasMoreTokens()) {
				String entry = tokenizer.nextToken();
				int index = entry.indexOf(':');
				if (index < 0) {
					LogManager.err("CapabilitiesManager",
							"Roles parameter syntax error " + roleDefinition); //$NON-NLS-1$
					continue;
				}
				roles.put(entry.substring(0, index), entry.substring(
						index + 1, entry.length()));
			}
			return roles;
		}
	}

	/**
	 * For each element the role lists, it re-checks every capability with isCapable. It removes
	 * the element from the local list at the first failure, or adds it when all capabilities pass.
	 * It relies on initSharedlet creating both tables together.
	 */
	private void updateModeratableElements(String sharedlet) {
		Vector modVector = (Vector) moderatableElementsByMime.get(sharedlet);
		if (modVector == null)
			return;
		Vector localModerateable = (Vector) localModeratableByMime
				.get(sharedlet);
		SharedletInfo info = sharedletManager.getInfo(sharedlet);
		Enumeration e = info.getModeratableInfos().elements();

		while (e.hasMoreElements()) {
			ModeratableElementInfo moduleable = (ModeratableElementInfo) e
					.nextElement();
			String element = moduleable.getName();
			if (!modVector.contains(element))
				continue;

			Enumeration e1 = moduleable.getCapabilities().elements();
			boolean hasCaps = true;
			while (e1.hasMoreElements()) {
				String item = (String) e1.nextElement();
				if (!isCapable(sharedlet, item)) {
					if (localModerateable.contains(element))
						localModerateable.removeElement(element);
					hasCaps = false;
					break;
				}
			}
			if (hasCaps && !localModerateable.contains(element))
				localModerateable.addElement(element);
		}

	}

	/**
	 * Both tables for the MIME are replaced with empty vectors before a role is chosen, so even a
	 * sharedlet with no roles ends up with empty entries. For example, with roles [viewer, editor]
	 * and a preferred role "editor", editor is used. With a preferred role "admin" or null, viewer
	 * is used with a warning.
	 */
	private void initSharedlet(SharedletInfo sharedlet, String preferredRole) {
		/*
		 * Use the preferred role if the sharedlet defines it, otherwise fall
		 * back to the first defined role.
		 */
		String sharedletMIME = sharedlet.getMIMEType();
		Vector localModVector = new Vector();
		localModeratableByMime.put(sharedlet.getMIMEType(), localModVector);
		Vector modVector = new Vector();
		moderatableElementsByMime.put(sharedlet.getMIMEType(), modVector);

		Vector sharedletRoles = sharedlet.getRoleInfos();
		Enumeration enumeration = sharedletRoles.elements();
		boolean first = true;

		SharedletRoleInfo matchingRole = null;
		SharedletRoleInfo sharedletRole = null;
		while (enumeration.hasMoreElements()) {
			/*
			 * Keep the first one
			 */
			SharedletRoleInfo rInfo = (SharedletRoleInfo) enumeration
					.nextElement();
			if (first) {
				first = false;
				matchingRole = rInfo;
			}
			// A null preferredRole never matches, so the first role wins.
			if (rInfo.getID().equals(preferredRole)) {
				/*
				 * Found match
				 */
				sharedletRole = rInfo;
				LogManager.log("CapabilitiesManager", "Found matching role "
						+ preferredRole + " for sharedlet " + sharedletMIME);
				break;
			}
		}

		if (sharedletRole == null && matchingRole != null) {
			LogManager.warn("CapabilitiesManager",
					"Unable to find a matching role '" + preferredRole
							+ "' for sharedlet '" + sharedletMIME
							+ "'...using first role: "
							+ matchingRole.getID());
			sharedletRole = matchingRole;
		} else if (sharedletRole == null && matchingRole == null) {
			LogManager.warn("CapabilitiesManager",
					"No roles defined for sharedlet '" + sharedletMIME);
			return;
		}

		/*
		 * Now lets make sure all of the elements are valid
		 */
		Vector modableElements = new Vector();
		// This working copy starts with all the role's element names. Each name the sharedlet
		// defines is removed from it, so what remains are names the sharedlet does not define.
		enumeration = sharedletRole.getRoleModeratableElements().elements();
		while (enumeration.hasMoreElements())
			modableElements.addElement(enumeration.nextElement());

		// The local list does not depend on the role. It holds every defined element whose
		// capabilities all pass isCapable, whether or not the role lists it. An element with no
		// capabilities always qualifies.
		enumeration = sharedlet.getModeratableInfos().elements();
		while (enumeration.hasMoreElements()) {
			ModeratableElementInfo info = (ModeratableElementInfo) enumeration
					.nextElement();
			if (modableElements.contains(info.getName())) {
				modVector.addElement(info.getName());
				modableElements.removeElement(info.getName());
			}
			boolean hasCaps = true;
			Enumeration e4 = info.getCapabilities().elements();
			while (e4.hasMoreElements()) {
				String cap = (String) e4.nextElement();
				if (!isCapable(sharedletMIME, cap)) {
					hasCaps = false;
					break;
				}
			}
			if (hasCaps && !localModVector.contains(info.getName()))
				localModVector.addElement(info.getName());
		}

		// Leftover names are only logged; they are never added to the role's moderatable set.
		if (modableElements.size() > 0) {
			LogManager.err("CapabilitiesManager",
					"Invalid moderatable element definitions for "
							+ sharedlet.getMIMEType());

			enumeration = modableElements.elements();
			while (enumeration.hasMoreElements()) {
				LogManager.err("CapabilitiesManager", "  - "
						+ enumeration.nextElement());
			}
		}
	}

	/**
	 * Returns the stored Vector itself, so changes made by the caller change the table. An unknown
	 * MIME gets a new empty Vector instead.
	 */
	public Vector getModeratableElements(String sharedlet) {
		Vector moduleElements = (Vector) moderatableElementsByMime
				.get(sharedlet);
		if (moduleElements == null) {
			LogManager.warn("CapabilitiesManager",
					"Requesting modertable elements for " + sharedlet
							+ " but it doesn't not exist");
			return new Vector();
		} else {
			return moduleElements;
		}
	}

}

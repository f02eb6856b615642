package com.zenvotro.sessionserver;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletLogicManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletService;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.sharedlet.framework.Configuration;
import com.zenvotro.sharedlet.framework.DefaultCommService;
import com.zenvotro.sharedlet.framework.DefaultJSPConfiguration;
import com.zenvotro.sharedlet.framework.DefaultSharedletManager;
import com.zenvotro.sonicmq.GND_InitialContext;
import com.zenvotro.util.misc.LogManager;
import com.zenvotro.util.misc.StringUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 *	Read meeting information from JSP
 */
public class DefaultSessionLogicServer
{
	public static final String MEETING_ID = "meetingID";
	public static final String CONFIG_JSP_URL = "jsp";
	public static final String USER_INFO_URL = "userJsp";

	private Context context;
	private Configuration configuration;
	private Vector sharedletMimeTypes;
	private String meetingId;
	private String configJspUrl;
	private String userInfoJspUrl;

	/**
	 * The order matters. Services are initialized in this order, and init() reads index 4 as the
	 * SharedletManager.
	 */
	public static SharedletService[] s_services = {
			new DefaultCommService(),
			new ShutdownService(),
			new DefaultSessionManagerOnServer(),
			new ServerTokenService(),
			new DefaultSharedletManager(true),
			new DefaultCapabilitiesManagerOnServer()
	};

	// main -> init() -> [applyConfiguration() ->
	//                    initServices() ]
	//					  for(all sharedlet infos)
	//					  -> start a SessionLogicThread per session logic

	public void init()
	{

		// create the top level context
		ContextManager.setContextManager(new ContextManager());
		context = new GND_InitialContext();

		// bind the context to the context manager
		ContextManager.setInitialContext(context);

		LogManager.log("SessionLogic", "reading command line paramters...");
		// assign parameters read from command line
		meetingId 		= System.getProperty(MEETING_ID);
		configJspUrl 	= System.getProperty(CONFIG_JSP_URL);
		userInfoJspUrl 	= System.getProperty(USER_INFO_URL);

 		if (configJspUrl == null)
 		{
 			LogManager.err("SessionLogic", "Didn't get [config jsp url] from command line");
			System.exit(-1);
 		}
 		else
 		{
 			LogManager.log("SessionLogic",  "Got config JSP URL --- [" + configJspUrl + "] from command line");
 		}

 		if (userInfoJspUrl == null)
 		{
 			LogManager.err("SessionLogic", "Didn't get [user info jsp url] from command line");
			System.exit(-1);
 		}
 		else
 		{
 			LogManager.log("SessionLogic",  "Got user info JSP URL --- [" + userInfoJspUrl + "] from command line");
 		}

 		// A "file:" URL reads configuration from a local file, and that file's meetingID replaces
 		// any value given on the command line, even when the file has none.
 		if (configJspUrl.startsWith("file:"))
 		{
 			//we're reading initial parameters from a local file
			configuration = new DefaultJSPConfiguration(configJspUrl);

			//this file may contain the meeting ID -- try to read it
			meetingId = configuration.getParameter(MEETING_ID);
			LogManager.log("SessionLogic", "Loaded configuration for meeting " +
									 meetingId + " from " + configJspUrl);

		}
 		if (meetingId == null)
		{
			LogManager.err("SessionLogic", "Didn't get [meeting ID] from command line");
			System.exit(-1);
		}
		else
	 	{
	 		LogManager.log("SessionLogic",  "Got meeting ID --- [" + meetingId + "] from command line");
		}

		if (!configJspUrl.startsWith("file:"))
 		{
			String infoUrl = configJspUrl + "?COMMAND=GETINFO&MEETINGID="+meetingId;
			//we're reading initial parameters from the config JSP
			configuration = new DefaultJSPConfiguration(infoUrl);

			LogManager.log("SessionLogic", "Loaded configuration for meeting " +
									 meetingId + " from " + infoUrl);

		}

		// if anything critical isn't available, stop immediately
		if (meetingId == null || configJspUrl == null || userInfoJspUrl == null) {
			LogManager.err("SessionLogic", "A required parameter is missing.  Exiting");
			System.exit(-1);
		}

		// create meeting-specific context for session abstractions:
		// e.g. roles, capabilities, application identifiers etc...
		try {
			// If this fails, context stays the top-level context, and the session parameters below
			// are bound there instead of under the meeting.
			context = context.createSubcontext(meetingId);

			// bind this new context as the current, aka
			// all look-ups to this and children of this context will
			// be for meeting specific objects, as opposed to
			// global application level objects
			ContextManager.setInitialContext(context);
		}
		catch(Exception e) {
			LogManager.err("Sessionlogic", "Unable to create meeting context for id " + meetingId);

		}

		// bind session parameters to the context-- this should include:
		// a) meeting id
		// b) URL to user info JSP
		try {
			// these parameters will be accessible under the meetingId/session_param sub-directory
			context.bind("session_param/meetingID", meetingId);
			context.bind("session_param/userInfoJSPURL", userInfoJspUrl);

			// give a default meeting role:
			context.bind("session_param/roles.current", "host");

			// give the capabilities for the host roles ... for now just set capabilities manager
			context.bind("session_param/roles.possible/host", "application/x-sharedletservice-capabilitiesmanager:Master");

		}
		catch(NamingException e) {
			LogManager.err("SessionLogic", "Unable to bind some parameters", e);
		}

		// Configuration is applied to the context before any service is initialized. A failure in
		// either step ends the process.
		try {
			applyConfiguration();
			initServices();
		}
		catch(Exception e) {
			LogManager.err("Sessionlogic Main", "Initialization error", e);
			System.exit(-1);
		}

		// start the session logics of the sharedlets known to the sharedlet manager
		SharedletManager sm = (SharedletManager)s_services[4];

		SharedletLogicManager slm = sm.getLogicManager();
		Enumeration e = sm.getSharedletInfos().elements();

		// A null list starts every sharedlet's session logics. Otherwise only MIME types in the
		// list are started.
		if (sharedletMimeTypes == null)
		{
			while (e.hasMoreElements())
			{
				SharedletInfo si = (SharedletInfo) e.nextElement();
				try {
					Enumeration e2 = slm.getSessionLogics(si.getMIMEType()).elements();
					while (e2.hasMoreElements())
					{
						SharedletSessionLogic l = (SharedletSessionLogic) e2.nextElement();
						// Each session logic gets its own thread and shares the meeting-level
						// context.
						Thread t = new SessionLogicThread(l, context);
						t.start();
					}
				}
				catch(Exception exc) {
					// One failing sharedlet is logged and skipped, and the rest still start.
					LogManager.err(0,"Server", "Unable to start sharedlet " + si.getMIMEType());
				}
			}
		}
		else
		{
			while (e.hasMoreElements())
			{
				SharedletInfo si = (SharedletInfo) e.nextElement();
				try {
					String mimeType = si.getMIMEType();
					if (sharedletMimeTypes.contains(mimeType))
					{
						Enumeration e2 = slm.getSessionLogics(mimeType).elements();
						while (e2.hasMoreElements())
						{
							SharedletSessionLogic l  = (SharedletSessionLogic) e2.nextElement();
							Thread t = new SessionLogicThread(l, context);
							t.start();
						}
					}
				}
				catch(Exception exc) {
					LogManager.err(0,"Server", "Unable to start sharedlet " + si.getMIMEType());
				}
			}
		}

		LogManager.log(0,"Server", "[-----SUCCESS-----]");
	}

	private void applyConfiguration() throws NamingException
	{
		configuration.buildGND(context);
		// The "loglevel" parameter must parse as an int. Otherwise parseInt throws, and startup
		// exits through the caller's catch.
		LogManager.setLevel(Integer.parseInt(configuration.getParameter("loglevel")));
	}

	/**
	 * Start services
	 */
	private void initServices() throws Exception
	{
		for (int i=0; i<s_services.length; i++)
		{
			String serviceName = findServiceName(s_services[i].getClass());
			// A class with no SharedletService in its hierarchy is logged and never bound under
			// "services/".
			if (serviceName == null)
			{
				LogManager.err("Main", "Service does not implement SharedletService");
			}
			else
			{
				try {
					s_services[i].init();
				}
				catch(Exception e) {
					LogManager.err("Server", s_services[i] + " failed to initialize", e);
					System.exit(-1);
				}
				// A service is bound only after its init() succeeds. A failed init exits the
				// process first.
				context.bind("services/" + serviceName, s_services[i]);
				LogManager.log("Main", "Added service 'services/" + serviceName + "'");
			}
		}
	}

	/**
	 * Recursively search for the service name
	 */
	private String findServiceName(Class start)
	{
		// This returns the simple name of the class or interface that directly lists
		// SharedletService, which may be an ancestor rather than the original class.
		Class[] interfaces = start.getInterfaces();
		Class[] toSearch = new Class[interfaces.length+1];
		System.arraycopy(interfaces, 0, toSearch, 0, interfaces.length);
		// The superclass goes last, so interfaces are searched before the class chain.
		toSearch[toSearch.length-1] = start.getSuperclass();

		String name = null;
		for (int i=0; i<toSearch.length; i++)
		{
			// interfaces and Object have no superclass
			if (toSearch[i] == null)
			{
				continue;
			}
			if (toSearch[i].getName().equals("com.zenvotro.sharedlet.SharedletService"))
			{
				return StringUtil.lastSubstring(start.getName(), '.');
			}
			else
			{
				name = findServiceName(toSearch[i]);
				if (name != null)
				{
					// The first match wins, in interface order and then the superclass.
					break;
				}
			}
		}

		return name;
	}

	class SessionLogicThread extends Thread
	{
		private SharedletSessionLogic logic;
		private Context context;

		public SessionLogicThread(SharedletSessionLogic l, Context c)
		{
			logic   = l;
			context = c;
		}

		public void run()
		{
			// init runs on this thread, not on the thread that called init() on the server.
			logic.init(context);

			// This keeps the thread alive after init. Interrupts are ignored, so the loop never
			// ends.
			while (true) {
				try { Thread.sleep(1000); } catch (InterruptedException ex) {}
			}
		}
	}


	public static void main(String[] args)
	{
		DefaultSessionLogicServer server = new DefaultSessionLogicServer();
		server.init();
	}

}

/*
 * Builds the sharedlet definitions from the naming tree once, in init, which needs the initial
 * context already filled from the configuration. For each child of session_param/sharedlet it
 * reads the mime, roles, moderatable and logic parameters, makes a SharedletInfo and, when asked
 * to, one instance of each listed logic class, stored by MIME type in the table that the
 * SharedletLogicManager reads. A sharedlet that fails to load is logged and skipped without
 * stopping the others.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.ModeratableElementInfo;
import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletLogicManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.SharedletRoleInfo;
import com.zenvotro.util.misc.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *	Reads the sharedlets defined under session_param/sharedlet/<name>/
 */
public class DefaultSharedletManager implements SharedletManager
{
	/**
	 * When false, every MIME type still gets an empty logic Vector.
	 */
	private boolean createLogics;
	private Vector sharedletInfos = new Vector();
	private Hashtable logicsByMime = new Hashtable();
	/**
	 * The logic manager shares logicsByMime, so the logics put there in init are what it returns.
	 */
	private SharedletLogicManager logicManager = new SharedletLogicManager(logicsByMime);

	/**
	 *	@param createLogics whether the session logics of the sharedlets are made here
	 */
	public DefaultSharedletManager(boolean createLogics)
	{
		this.createLogics = createLogics;
	}

	public void init()
	{
		Context context = ContextManager.getInitialContext();
		Enumeration names;
		try
		{
			// A missing sharedlet level is not an error: the manager simply stays empty.
			names = context.list("session_param/sharedlet");
		}
		catch (NamingException e)
		{
			LogManager.log("SharedletManager", "No sharedlet defined");
			return;
		}

		while (names.hasMoreElements())
		{
			// For a child named chat, parameters are read as session_param/sharedlet/chat/mime,
			// session_param/sharedlet/chat/roles, and so on.
			String base = "session_param/sharedlet/" + names.nextElement() + "/";
			try
			{
				String mime = (String) context.lookup(base + "mime");

				Vector roleInfos = new Vector();
				// roles is a comma list of role IDs; for roles=host,guest, the capabilities of
				// host come from role.host.capabilities.
				Enumeration e = list(context, base + "roles").elements();
				while (e.hasMoreElements())
				{
					String id = (String) e.nextElement();
					roleInfos.addElement(new SharedletRoleInfo(id,
							list(context, base + "role." + id + ".capabilities"),
							list(context, base + "role." + id + ".moderatable")));
				}

				Vector moderatableInfos = new Vector();
				e = list(context, base + "moderatable").elements();
				while (e.hasMoreElements())
				{
					String name = (String) e.nextElement();
					moderatableInfos.addElement(new ModeratableElementInfo(name,
							list(context, base + "moderatable." + name + ".capabilities")));
				}

				Vector logics = new Vector();
				e = list(context, base + "logic").elements();
				// createLogics is tested first, so no logic class is loaded when it is false. Each
				// listed class needs a no-argument constructor this code can call, and any failure
				// drops the whole sharedlet.
				while (createLogics && e.hasMoreElements())
					logics.addElement(Class.forName((String) e.nextElement()).getDeclaredConstructor().newInstance());

				// The info and logics are stored only after every read has succeeded, so a failing
				// sharedlet leaves no partial entry.
				sharedletInfos.addElement(new SharedletInfo(mime, roleInfos, moderatableInfos));
				logicsByMime.put(mime, logics);
				LogManager.log("SharedletManager", "Added sharedlet " + mime);
			}
			catch (Exception e)
			{
				LogManager.err("SharedletManager", "Unable to load sharedlet " + base, e);
			}
		}
	}

	/**
	 *	The comma-separated values of a parameter, none where it is missing
	 */
	private Vector list(Context context, String name)
	{
		// For a value of " a, b,,c" the result is a, b, c: the tokenizer drops empty pieces and
		// each piece is trimmed.
		Vector values = new Vector();
		try
		{
			StringTokenizer tokenizer = new StringTokenizer((String) context.lookup(name), ",");
			while (tokenizer.hasMoreTokens())
				values.addElement(tokenizer.nextToken().trim());
		}
		catch (NamingException e)
		{
		}
		return values;
	}

	public Vector getSharedletInfos()
	{
		return sharedletInfos;
	}

	/**
	 * A linear search by MIME type that returns the first info added with that type, or null when
	 * none matches.
	 */
	public SharedletInfo getInfo(String mime)
	{
		Enumeration e = sharedletInfos.elements();
		while (e.hasMoreElements())
		{
			SharedletInfo info = (SharedletInfo) e.nextElement();
			if (info.getMIMEType().equals(mime))
				return info;
		}
		return null;
	}

	public SharedletLogicManager getLogicManager()
	{
		return logicManager;
	}

	/**
	 * Nothing to pause, since everything is read in init.
	 */
	public void suspend()
	{
	}

	public void resume()
	{
	}

	public void shutdown()
	{
	}
}

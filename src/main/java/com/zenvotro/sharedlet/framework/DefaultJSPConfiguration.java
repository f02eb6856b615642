/*
 * Loads a meeting's parameters once, in the constructor, from a properties document at a URL, and
 * binds them into a naming tree for look-ups such as session_param/meetingID. An unreadable URL is
 * logged and leaves the parameters empty, so getParameter returns null and buildGND binds nothing.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sonicmq.UserIDImpl;
import com.zenvotro.sonicmq.UserImpl;
import com.zenvotro.util.misc.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 *	A meeting's configuration: Java properties read from a URL (file: or http:)
 */
public class DefaultJSPConfiguration implements Configuration
{
	private Properties parameters = new Properties();

	public DefaultJSPConfiguration(String url)
	{
		try (InputStream stream = new URL(url).openStream())
		{
			parameters.load(stream);
		}
		catch (IOException e)
		{
			LogManager.err("Configuration", "Unable to read configuration from " + url, e);
		}
	}

	public String getParameter(String name)
	{
		return parameters.getProperty(name);
	}

	/**
	 *	Binds each parameter under session_param/<name>, and each invitee/<userID>=<first>,<last>
	 *	as a user with that ID
	 */
	public void buildGND(Context context) throws NamingException
	{
		// For invitee/u7=Al,Bo the value is split at its first comma into Al and Bo, the ID u7 is
		// what follows the 8 characters of invitee/, and the UserImpl made from them is bound at
		// session_param/invitee/u7.
		for (String name : parameters.stringPropertyNames())
		{
			String value = parameters.getProperty(name);
			if (name.startsWith("invitee/"))
			{
				int comma = value.indexOf(',');
				context.bind("session_param/" + name, new UserImpl(value.substring(0, comma),
						value.substring(comma + 1), new UserIDImpl(name.substring(8))));
			}
			else
				context.bind("session_param/" + name, value);
		}
	}
}

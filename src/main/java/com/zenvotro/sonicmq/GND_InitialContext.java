/*
 * Stores a naming tree as nested Hashtables that map names to values or child contexts. Look-up
 * walks one name part per level, and bind creates the parent path before putting the last part in
 * it.
 */
package com.zenvotro.sonicmq;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *	An in-memory naming tree. bind makes missing intermediate contexts and replaces a value
 *	already there.
 */
public class GND_InitialContext implements Context
{
	private Hashtable entries = new Hashtable();

	public Object lookup(String name) throws NamingException
	{
		int i = name.indexOf('/');
		// For a/b/c, a is found here and b/c is then looked up in its context.
		Object o = entries.get(i < 0 ? name : name.substring(0, i));
		if (o == null)
			throw new NamingException("Name not found: " + name);
		if (i < 0)
			return o;
		if (!(o instanceof Context))
			throw new NamingException("Not a context: " + name.substring(0, i));
		return ((Context) o).lookup(name.substring(i + 1));
	}

	public void bind(String name, Object value) throws NamingException
	{
		int i = name.lastIndexOf('/');
		if (i < 0)
			entries.put(name, value);
		else
			createSubcontext(name.substring(0, i)).bind(name.substring(i + 1), value);
	}

	public Enumeration list(String name) throws NamingException
	{
		Object o = lookup(name);
		if (!(o instanceof GND_InitialContext))
			throw new NamingException("Not a context: " + name);
		// Only the direct keys are returned, child contexts and values alike.
		return ((GND_InitialContext) o).entries.keys();
	}

	public Context createSubcontext(String name) throws NamingException
	{
		GND_InitialContext context = this;
		for (String part : name.split("/"))
		{
			Object o = context.entries.get(part);
			if (o == null)
				context.entries.put(part, o = new GND_InitialContext());
			else if (!(o instanceof GND_InitialContext))
				throw new NamingException("Not a context: " + part);
			context = (GND_InitialContext) o;
		}
		return context;
	}
}

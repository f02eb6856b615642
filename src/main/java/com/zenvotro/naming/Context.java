/*
 * A hierarchical naming tree: values are looked up and bound by slash-separated path, each level's
 * entries can be listed, and nested contexts can be created.
 */
package com.zenvotro.naming;

import java.util.Enumeration;

/**
 *	A tree of named objects. Names are paths split on "/".
 */
public interface Context
{
	Object lookup(String name) throws NamingException;

	void bind(String name, Object value) throws NamingException;

	/**
	 *	The names, as Strings, of the entries directly under name
	 */
	Enumeration list(String name) throws NamingException;

	Context createSubcontext(String name) throws NamingException;
}

/*
 * A meeting's named parameters, readable one at a time and bindable into a naming tree.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingException;

public interface Configuration
{
	String getParameter(String name);

	/**
	 *	Binds the parameters into the naming tree
	 */
	void buildGND(Context context) throws NamingException;
}

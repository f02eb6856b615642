package com.zenvotro.sharedlet;

import com.zenvotro.naming.Context;

/**
 *	The server side of a sharedlet, named in the meeting configuration
 */
public interface SharedletSessionLogic
{
	/**
	 *	Called on a thread of its own, with the meeting context
	 */
	void init(Context context);
}

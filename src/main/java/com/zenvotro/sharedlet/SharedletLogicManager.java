/*
 * Looks up the session logics made for a sharedlet MIME type; the table is kept, not copied, so
 * entries put in it later are found.
 */
package com.zenvotro.sharedlet;

import java.util.Hashtable;
import java.util.Vector;

public class SharedletLogicManager
{
	private Hashtable logicsByMime;

	/**
	 *	@param logicsByMime a Vector of SharedletSessionLogic for each sharedlet MIME type
	 */
	public SharedletLogicManager(Hashtable logicsByMime)
	{
		this.logicsByMime = logicsByMime;
	}

	public Vector getSessionLogics(String mime)
	{
		Vector logics = (Vector) logicsByMime.get(mime);
		// An unknown MIME type gets a fresh empty Vector, so callers never get null.
		return logics == null ? new Vector() : logics;
	}
}

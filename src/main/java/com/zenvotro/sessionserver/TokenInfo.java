/*
 * Groups a token with its owner IDs; toString shows only the token and its current owner.
 */
package com.zenvotro.sessionserver;

import com.zenvotro.sharedlet.Token;

/**
 *	A token, its current owner and the last master who owned it ("" for none)
 */
class TokenInfo
{
	Token m_token;
	String m_currentOwnerID;
	String m_lastMasterOwnerID;

	public String toString()
	{
		return m_token + " owned by '" + m_currentOwnerID + "'";
	}
}

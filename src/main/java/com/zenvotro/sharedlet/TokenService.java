/*
 * A service for named tokens: create them, ask for one, release it or hand it to another user,
 * check ownership, and register listeners.
 */
package com.zenvotro.sharedlet;

public interface TokenService extends SharedletService
{
	short getMode();

	void requestToken(String tokenName);

	void releaseToken(String tokenName);

	void giveToken(String userID, String tokenName);

	Token getToken(String tokenName);

	boolean isOwned(String tokenName);

	void createToken(String name);

	void addTokenListener(TokenListener listener);

	void removeTokenListener(TokenListener listener);
}

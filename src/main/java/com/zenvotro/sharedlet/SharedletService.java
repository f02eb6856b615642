/*
 * The life-cycle calls that every sharedlet service takes, from start to shutdown.
 */
package com.zenvotro.sharedlet;

public interface SharedletService
{
	void init();

	void suspend();

	void resume();

	void shutdown();
}

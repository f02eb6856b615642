/*
 * A service that lists the defined sharedlets, finds one by MIME type and gives their logic
 * manager.
 */
package com.zenvotro.sharedlet;

import java.util.Vector;

public interface SharedletManager extends SharedletService
{
	/**
	 *	The SharedletInfo of every sharedlet defined
	 */
	Vector getSharedletInfos();

	SharedletInfo getInfo(String mime);

	SharedletLogicManager getLogicManager();
}

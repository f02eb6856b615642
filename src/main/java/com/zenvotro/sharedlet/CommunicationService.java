/*
 * A service that makes named message streams and finds the ones this process has already made
 * under the same name.
 */
package com.zenvotro.sharedlet;

import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GXO_Exception;

public interface CommunicationService extends SharedletService
{
	/**
	 *	A stream that this process has already created, else null
	 */
	GMS_Stream findStream(String name) throws GXO_Exception;

	GMS_Stream createStream(String name) throws GXO_Exception;
}

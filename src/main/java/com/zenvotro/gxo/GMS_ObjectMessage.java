/*
 * A stream message whose content is one serializable object.
 */
package com.zenvotro.gxo;

import java.io.Serializable;

public interface GMS_ObjectMessage extends GMS_Message
{
	void setObject(Serializable object) throws GXO_Exception;

	Object getObject() throws GXO_Exception;
}

/*
 * A serializable user identifier whose string form comes from getID.
 */
package com.zenvotro.concepts;

import java.io.Serializable;

public interface UserID extends Serializable
{
	String getID();
}

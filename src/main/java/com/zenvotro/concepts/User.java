/*
 * A serializable user who has a user ID and can take named string properties.
 */
package com.zenvotro.concepts;

import java.io.Serializable;

public interface User extends Serializable
{
	UserID getUserID();

	void setProperty(String name, String value);
}

/*
 * A serializable token that is known by its name.
 */
package com.zenvotro.sharedlet;

import java.io.Serializable;

public interface Token extends Serializable
{
	String getName();
}

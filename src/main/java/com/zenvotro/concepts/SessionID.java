/*
 * Marks a serializable value that identifies a session; it declares no methods.
 */
package com.zenvotro.concepts;

import java.io.Serializable;

public interface SessionID extends Serializable
{
}

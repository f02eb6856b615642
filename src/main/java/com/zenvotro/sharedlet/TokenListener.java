/*
 * Marks an object that takes token notices; it declares no methods.
 */
package com.zenvotro.sharedlet;

public interface TokenListener
{
}

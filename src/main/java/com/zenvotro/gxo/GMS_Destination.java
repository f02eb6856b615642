/*
 * Marks a place that a stream message can be sent to; it declares no methods.
 */
package com.zenvotro.gxo;

public interface GMS_Destination
{
}

/*
 * A static helper; lastIndexOf gives -1 for a missing c, so substring starts at 0, and "a.b.C"
 * with '.' gives "C".
 */
package com.zenvotro.util.misc;

public class StringUtil
{
	/**
	 *	The part of s after the last c, or all of s where there is none
	 */
	public static String lastSubstring(String s, char c)
	{
		return s.substring(s.lastIndexOf(c) + 1);
	}
}

/*
 * Static console logging with one threshold, s_level, which starts at 0 and changes only through
 * setLevel. Only the overloads that take a level consult it; the others, and warn, always print.
 */
package com.zenvotro.util.misc;

/**
 *	Log lines with their tag: log and warn to standard output, err to standard error.
 *	A line with a level prints only when that level is at most the level set.
 */
public class LogManager
{
	private static int s_level = 0;

	public static void setLevel(int level)
	{
		s_level = level;
	}

	public static void log(String tag, String msg)
	{
		System.out.println("[" + tag + "] " + msg);
	}

	public static void log(int level, String tag, String msg)
	{
		// With setLevel(2), log(2, ...) prints and log(3, ...) is dropped; while s_level is 0,
		// levels above 0 never print.
		if (level <= s_level)
			log(tag, msg);
	}

	public static void warn(String tag, String msg)
	{
		System.out.println("[" + tag + "] WARNING: " + msg);
	}

	public static void err(String tag, String msg)
	{
		System.err.println("[" + tag + "] ERROR: " + msg);
	}

	public static void err(String tag, String msg, Throwable t)
	{
		err(tag, msg);
		// The stack trace also goes to standard error, after the message line.
		t.printStackTrace();
	}

	public static void err(int level, String tag, String msg)
	{
		if (level <= s_level)
			err(tag, msg);
	}

	public static void err(int level, String tag, String msg, Throwable t)
	{
		if (level <= s_level)
			err(tag, msg, t);
	}
}

/*
 * Keeps one process-wide manager in a static field, so the context given to setInitialContext is
 * what every later getInitialContext call returns.
 */
package com.zenvotro.naming;

/**
 *	Holds the context that look-ups of this process start from
 */
public class ContextManager
{
	private static ContextManager s_manager = new ContextManager();
	private Context initialContext;

	public static void setContextManager(ContextManager manager)
	{
		// Replacing the manager drops the initial context that the previous manager held.
		s_manager = manager;
	}

	public static void setInitialContext(Context context)
	{
		s_manager.initialContext = context;
	}

	public static Context getInitialContext()
	{
		return s_manager.initialContext;
	}
}

/*
 * Implements the logger interface with every method left empty, so each warning, error and info
 * call is dropped without output, whether it passes a string, a throwable or both.
 */
package com.yahoo.logger;

import cytevel.javacore.logger.ILogger;

/**
 * Logger that discards all messages.
 */
public class Log implements ILogger
{

	public void LogWarning(final String tag, final String message)
	{
	}

	public void LogWarning(final String tag, final Throwable t)
	{
	}

	public void LogError(final String tag, final Throwable t)
	{
	}

	public void LogError(final String tag, final String message)
	{
	}

	public void LogError(final String tag, final String message, final Throwable t)
	{
	}

	
	public void LogInfo(final String tag, final String message)
	{
	}

	public void LogInfo(final String tag, final Throwable t)
	{
	}
}

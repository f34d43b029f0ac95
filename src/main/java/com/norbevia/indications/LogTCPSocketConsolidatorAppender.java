package com.norbevia.indications;

/**
 * The log server's consolidator: sends the indications to another log server
 * as LogTCPSocketAppender does, and after a failed connection waits
 * ReconnectionDelay milliseconds before it tries again.
 */
public class LogTCPSocketConsolidatorAppender extends LogTCPSocketAppender
{
	public void setReconnectionDelay(int reconnectionDelay)
	{
		m_reconnectionDelay = reconnectionDelay;
	}
}

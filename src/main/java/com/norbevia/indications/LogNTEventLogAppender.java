package com.norbevia.indications;

import org.apache.log4j.nt.NTEventLogAppender;

/**
 * The log server's Windows event log appender: log4j's, with the event
 * source named by Source.
 */
public class LogNTEventLogAppender extends NTEventLogAppender
{
}

package com.norbevia.indications;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.or.ObjectRenderer;

/**
 * Renders the header of an indication as tab-separated fields: time, IPF level,
 * logger name, host address, port, process ID, thread ID, time zone offset,
 * component ID, build number, session, request, subrequest and step IDs.
 */
public class LogIndicationRenderer implements ObjectRenderer
{
	public String doRender(Object o)
	{
		if (o instanceof LogIndication)
		{
			LogIndication ind = (LogIndication) o;
			StringBuffer msg = new StringBuffer(160);
			msg.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(ind.getTime())));
			msg.append('\t').append(LogIndication.toInteger(ind.getLevel()));
			msg.append('\t').append(ind.getLoggerName());
			msg.append('\t').append(ind.getIPAddrStr());
			msg.append('\t').append(ind.getPort());
			msg.append('\t').append(ind.getProcID());
			msg.append('\t').append(ind.getThreadID());
			msg.append('\t').append(ind.getTimeZoneOffset());
			msg.append('\t').append(ind.getComponentID());
			msg.append('\t').append(ind.getBuildNumber());
			msg.append('\t').append(ind.getSessionID());
			msg.append('\t').append(ind.getRequestID());
			msg.append('\t').append(ind.getSubRequestID());
			msg.append('\t').append(ind.getStepID());
			return msg.toString();
		}
		else
			return "";
	}
}

package com.norbevia.indications;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.util.TimeZone;

import org.apache.log4j.Level;

/**
 * The base of every indication: the header that tells when, where and by
 * whom it was made, its level and the logger it was logged to, and the
 * session, request, subrequest and step it belongs to.
 */
public class LogIndication implements java.io.Externalizable
{
	/**
	 * LogIndication class constructor: the header of this process and thread, made now
	 */
	public LogIndication()
	{
		m_time = System.currentTimeMillis();
		m_ipAddrStr = getLocalAddress();
		m_port = LogIPFConfigure.getDispatcherPort();
		m_procID = LogIPFConfigure.DispatcherID;
		m_threadID = String.valueOf(Thread.currentThread().getId());
		// getOffset works in milliseconds and is taken at m_time, so daylight saving is counted;
		// for example UTC+5:30 gives 19800000 ms, stored as 19800 seconds.
		m_timeZoneOffset = TimeZone.getDefault().getOffset(m_time) / 1000;
	}

	/**
	 * LogIndication class constructor
	 * @param componentID the code component this indication refers to
	 * @param buildNumber the build number
	 */
	public LogIndication(String componentID, int buildNumber)
	{
		this();
		m_componentID = notNull(componentID);
		m_buildNumber = buildNumber;
	}

	/**
	 * Write out the indication to the stream; ipfHasTimeStampControl stays with
	 * the process, so that a receiving log server keeps the indication's time.
	 * @param out the stream to write the object to
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The field order here must match readExternal exactly. writeUTF fails on a null string or
		// on one over 65535 encoded bytes, which is why the setters store "" for null.
		out.writeLong(m_time);
		out.writeInt(m_level);
		out.writeUTF(m_loggerName);
		out.writeUTF(m_ipAddrStr);
		out.writeInt(m_port);
		out.writeInt(m_procID);
		out.writeUTF(m_threadID);
		out.writeInt(m_timeZoneOffset);
		out.writeUTF(m_componentID);
		out.writeInt(m_buildNumber);
		out.writeUTF(m_sessionID);
		out.writeUTF(m_requestID);
		out.writeUTF(m_subRequestID);
		out.writeUTF(m_stepID);
	}

	/**
	 * Read in an indication written by writeExternal
	 * @param in the input stream to read the object from
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Externalizable runs the public no-argument constructor first, which stamps the
		// receiver's time, address and thread. Reading in the same order as writeExternal then
		// overwrites them with the sender's values.
		m_time = in.readLong();
		m_level = in.readInt();
		m_loggerName = in.readUTF();
		m_ipAddrStr = in.readUTF();
		m_port = in.readInt();
		m_procID = in.readInt();
		m_threadID = in.readUTF();
		m_timeZoneOffset = in.readInt();
		m_componentID = in.readUTF();
		m_buildNumber = in.readInt();
		m_sessionID = in.readUTF();
		m_requestID = in.readUTF();
		m_subRequestID = in.readUTF();
		m_stepID = in.readUTF();
	}

	/**
	 * The IPF level, 1 (most important) to 5, of a log4j level number; 0 for any other number
	 * @param level the log4j level number, 50000 (FATAL) to 10000 (DEBUG)
	 */
	public static int toInteger(int level)
	{
		// This maps a log4j level number to a 1 to 5 rank; for example WARN_INT (30000) gives 3,
		// and an unlisted number such as 20001 gives 0.
		switch (level)
		{
			case Level.FATAL_INT: return 1;
			case Level.ERROR_INT: return 2;
			case Level.WARN_INT: return 3;
			case Level.INFO_INT: return 4;
			case Level.DEBUG_INT: return 5;
			default: return 0;
		}
	}

	/** The group of the indication; audit indications are group 1 */
	public int getGroup()
	{
		return 0;
	}

	/** The time of the indication in milliseconds */
	public long getTime()
	{
		return m_time;
	}

	/** Set the time of the indication to now */
	public void setTime()
	{
		m_time = System.currentTimeMillis();
	}

	/** The level as a log4j level number */
	public int getLevel()
	{
		return m_level;
	}

	/** Set the level as a log4j level number, 50000 (FATAL) to 10000 (DEBUG) */
	public void setLevel(int level)
	{
		m_level = level;
	}

	public String getLoggerName()
	{
		return m_loggerName;
	}

	public void setLoggerName(String loggerName)
	{
		m_loggerName = notNull(loggerName);
	}

	public String getIPAddrStr()
	{
		return m_ipAddrStr;
	}

	public int getPort()
	{
		return m_port;
	}

	public int getProcID()
	{
		return m_procID;
	}

	public String getThreadID()
	{
		return m_threadID;
	}

	/** The time zone's offset from UTC in seconds, east positive */
	public int getTimeZoneOffset()
	{
		return m_timeZoneOffset;
	}

	public String getComponentID()
	{
		return m_componentID;
	}

	public int getBuildNumber()
	{
		return m_buildNumber;
	}

	public String getSessionID()
	{
		return m_sessionID;
	}

	public void setSessionID(String sessionID)
	{
		m_sessionID = notNull(sessionID);
	}

	public String getRequestID()
	{
		return m_requestID;
	}

	public void setRequestID(String requestID)
	{
		m_requestID = notNull(requestID);
	}

	public String getSubRequestID()
	{
		return m_subRequestID;
	}

	public void setSubRequestID(String subRequestID)
	{
		m_subRequestID = notNull(subRequestID);
	}

	public String getStepID()
	{
		return m_stepID;
	}

	public void setStepID(String stepID)
	{
		m_stepID = notNull(stepID);
	}

	/** "" for null, as the setters of the indications store it */
	protected static String notNull(String str)
	{
		// This keeps every string field non-null, so writeExternal can write it with writeUTF.
		return (null == str) ? "" : str;
	}

	/** The address of this host, looked up once */
	private static synchronized String getLocalAddress()
	{
		// The lookup is synchronized, so it runs only once even when threads race. After the first
		// call the result is never null, because a failed lookup falls back to loopback.
		if (null == s_localAddress)
		{
			try
			{
				s_localAddress = InetAddress.getLocalHost().getHostAddress();
			}
			catch (Exception e)
			{
				LogIPFLog.warn("LogIndication - could not get the address of this host", e);
				// With the loopback address, indications from this host still carry an address,
				// though other hosts cannot tell them apart.
				s_localAddress = InetAddress.getLoopbackAddress().getHostAddress();
			}
		}
		return s_localAddress;
	}

	/** The serialVersionUID for this class */
	private final static long serialVersionUID = 4920174483517200381L;

	private static String s_localAddress = null;

	/** Set by LogTypedLogger once the indication is logged: a later log gives it a new time */
	public boolean ipfHasTimeStampControl = false;

	protected long m_time;
	/**
	 * A new indication starts at DEBUG, which toInteger ranks as 5.
	 */
	protected int m_level = Level.DEBUG_INT;
	protected String m_loggerName = "";
	protected String m_ipAddrStr;
	protected int m_port;
	protected int m_procID;
	protected String m_threadID;
	protected int m_timeZoneOffset;
	protected String m_componentID = "";
	protected int m_buildNumber = 0;
	protected String m_sessionID = "";
	protected String m_requestID = "";
	protected String m_subRequestID = "";
	protected String m_stepID = "";
}

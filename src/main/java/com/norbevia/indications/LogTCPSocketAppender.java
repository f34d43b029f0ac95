package com.norbevia.indications;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sends a stream of externalised indications to the log server at RemoteHost
 * and Port over TCP, over SSL when Secure is true. A failed connection is
 * tried again with the next indication, once ReconnectionDelay has passed.
 */
public class LogTCPSocketAppender extends AppenderSkeleton
{
	private String m_remoteHost = null;
	private int m_port = 0;
	private boolean m_secure = false;
	/** Milliseconds to wait after a failed connection; 0 tries with the next indication */
	protected int m_reconnectionDelay = 0;
	private long m_nextConnectTime = 0;
	private Socket m_socket = null;
	private ObjectOutputStream m_oos = null;

	public void setRemoteHost(String remoteHost)
	{
		m_remoteHost = remoteHost;
	}

	public void setPort(int port)
	{
		m_port = port;
	}

	public void setSecure(boolean secure)
	{
		m_secure = secure;
	}

	protected void append(LoggingEvent event)
	{
		// A connection is tried only while there is no stream and the delay has passed. With a
		// delay of 0, every indication after a failure tries again.
		if (null == m_oos && System.currentTimeMillis() >= m_nextConnectTime)
			connect();
		// While disconnected, indications are dropped rather than queued.
		if (null == m_oos)
			return;
		try
		{
			// The message object itself is sent, not a layout's text; this is why requiresLayout
			// returns false.
			m_oos.writeObject(event.getMessage());
			m_oos.flush();
			// forget the objects written, or the stream keeps them all
			m_oos.reset();
		}
		catch (IOException e)
		{
			LogIPFLog.warn("LogTCPSocketAppender::append() - connection to " + m_remoteHost + ":" + m_port + " lost", e);
			cleanUp();
			m_nextConnectTime = System.currentTimeMillis() + m_reconnectionDelay;
		}
	}

	private void connect()
	{
		try
		{
			if (m_secure)
			{
				SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(m_remoteHost, m_port);
				// the server's certificate must name the host connected to
				SSLParameters sslParameters = sslSocket.getSSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParameters);
				m_socket = sslSocket;
			}
			else
				m_socket = new Socket(m_remoteHost, m_port);
			// The ObjectOutputStream constructor writes the stream header at once, so the server
			// can build its ObjectInputStream before the first indication.
			m_oos = new ObjectOutputStream(m_socket.getOutputStream());
		}
		catch (IOException e)
		{
			LogIPFLog.warn("LogTCPSocketAppender::connect() - could not connect to " + m_remoteHost + ":" + m_port, e);
			// Clearing the socket and stream here means the next append waits for
			// m_nextConnectTime before trying again.
			cleanUp();
			m_nextConnectTime = System.currentTimeMillis() + m_reconnectionDelay;
		}
	}

	private void cleanUp()
	{
		try
		{
			if (null != m_socket)
				m_socket.close();
		}
		catch (IOException e)
		{
			LogIPFLog.debug("LogTCPSocketAppender::cleanUp() - ", e);
		}
		m_socket = null;
		m_oos = null;
	}

	public synchronized void close()
	{
		// This is synchronized like AppenderSkeleton.doAppend, so closing cannot interleave with a
		// write in progress.
		closed = true;
		cleanUp();
	}

	public boolean requiresLayout()
	{
		return false;
	}
}

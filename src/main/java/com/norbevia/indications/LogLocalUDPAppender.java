/*
 * Serialises each event's message with ObjectOutputStream and sends the bytes as a single datagram
 * to the loopback address at m_port. The socket is opened on the first append and released by
 * close. A failed send is logged as a warning and the event is dropped.
 */
package com.norbevia.indications;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sends each indication, externalised, in one datagram to the log server
 * on this machine's loopback address at Port.
 */
public class LogLocalUDPAppender extends AppenderSkeleton
{
	/**
	 * Stays 0 until setPort is called.
	 */
	private int m_port = 0;
	private DatagramSocket m_socket = null;

	public void setPort(int port)
	{
		m_port = port;
	}

	protected void append(LoggingEvent event)
	{
		try
		{
			if (null == m_socket)
				m_socket = new DatagramSocket();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(event.getMessage());
			// Closing the stream first ensures its buffered bytes are in the array before
			// toByteArray copies them.
			oos.close();
			byte[] data = bytes.toByteArray();
			m_socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), m_port));
		}
		catch (IOException e)
		{
			LogIPFLog.warn("LogLocalUDPAppender::append() - indication not sent to port " + m_port, e);
		}
	}

	public synchronized void close()
	{
		closed = true;
		if (null != m_socket)
			m_socket.close();
		m_socket = null;
	}

	public boolean requiresLayout()
	{
		// No layout is needed, because the message object is sent rather than formatted text.
		return false;
	}
}

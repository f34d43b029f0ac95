/*
 * Adds an object type, object path, status and error message to the audit indication. The
 * externalised form is the superclass's data followed by these four strings, each written with
 * writeUTF. Every field starts as "", and each setter stores the value through notNull.
 */
package com.norbevia.indications;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An audit indication about an object: its type and path, and the status
 * and error message of the operation on it.
 */
public class LogAuditAccessIndication extends LogAuditIndication
{
	public LogAuditAccessIndication()
	{
		super();
	}

	public LogAuditAccessIndication(String componentID, int buildNumber)
	{
		super(componentID, buildNumber);
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// readExternal reads the same fields in the same order, so any change to the order or
		// count here must be made in both methods.
		super.writeExternal(out);
		// writeUTF takes at most 65535 encoded bytes per string.
		out.writeUTF(m_objectType);
		out.writeUTF(m_objectPath);
		out.writeUTF(m_status);
		out.writeUTF(m_errorMessage);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		m_objectType = in.readUTF();
		m_objectPath = in.readUTF();
		m_status = in.readUTF();
		m_errorMessage = in.readUTF();
	}

	public String getObjectType()
	{
		return m_objectType;
	}

	public void setObjectType(String objectType)
	{
		m_objectType = notNull(objectType);
	}

	public String getObjectPath()
	{
		return m_objectPath;
	}

	public void setObjectPath(String objectPath)
	{
		m_objectPath = notNull(objectPath);
	}

	public String getStatus()
	{
		return m_status;
	}

	public void setStatus(String status)
	{
		m_status = notNull(status);
	}

	public String getErrorMessage()
	{
		return m_errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		m_errorMessage = notNull(errorMessage);
	}

	/** The serialVersionUID for this class */
	private final static long serialVersionUID = 6203147219815305672L;

	protected String m_objectType = "";
	protected String m_objectPath = "";
	protected String m_status = "";
	protected String m_errorMessage = "";
}

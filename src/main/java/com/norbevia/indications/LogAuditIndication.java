package com.norbevia.indications;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An audit indication: the operation audited and its log data, an XML text
 * of items such as &lt;parameters&gt;&lt;item name="..."&gt;...&lt;/item&gt;&lt;/parameters&gt;.
 */
public class LogAuditIndication extends LogIndication
{
	public LogAuditIndication()
	{
		super();
	}

	public LogAuditIndication(String componentID, int buildNumber)
	{
		super(componentID, buildNumber);
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeUTF(m_operation);
		// the log data, a native query for one, may be longer than writeUTF takes
		out.writeObject(m_logData);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		m_operation = in.readUTF();
		m_logData = (String) in.readObject();
	}

	/** Audit indications are group 1 */
	public int getGroup()
	{
		return 1;
	}

	public String getOperation()
	{
		return m_operation;
	}

	public void setOperation(String operation)
	{
		m_operation = notNull(operation);
	}

	public String getLogData()
	{
		return m_logData;
	}

	public void setLogData(String logData)
	{
		m_logData = notNull(logData);
	}

	/** The serialVersionUID for this class */
	private final static long serialVersionUID = -2734605390113552186L;

	protected String m_operation = "";
	protected String m_logData = "";
}

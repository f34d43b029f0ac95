package com.norbevia.indications;

/**
 * Renders audit access indications as the audit rendering followed by the
 * tab-separated object type, object path, status and error message.
 */
public class LogAuditAccessRenderer extends LogAuditRenderer
{
	public String doRender(Object o)
	{
		if (o instanceof LogAuditAccessIndication)
		{
			LogAuditAccessIndication ind = (LogAuditAccessIndication) o;
			StringBuffer msg = new StringBuffer(super.doRender(ind));
			msg.append('\t').append(ind.getObjectType());
			msg.append('\t').append(ind.getObjectPath());
			msg.append('\t').append(ind.getStatus());
			msg.append('\t').append(ind.getErrorMessage());
			return msg.toString();
		}
		else
			return "";
	}
}

package com.norbevia.indications;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Trace indication that carries a name/value pair. The setters never store null in either field.
 */
public
class LogValueTraceIndication extends LogTraceIndication
{
	/**
	 * LogValueTraceIndication class constructor
	 */
	public LogValueTraceIndication()
	{
		super();
	}

	/**	
	 * LogValueTraceIndication class constructor
	 * @param codeName the code component this indication refers to
	 * @param code the build number
	 */
    	public LogValueTraceIndication(String codeName, int code)
	{
		super(codeName, code);
		// Both fields start empty because writeExternal writes them with writeUTF.
		m_argName = "";
		m_argValue = "";
	}

	/**
	 * Write out the indication to the stream
	 * @param out the stream to write the object to
	 */
	public void writeExternal(java.io.ObjectOutput out)
	{
	  try
	  {
	    // The write order must match readExternal: name, then value, then the superclass fields.
	    out.writeUTF(m_argName);
      out.writeUTF(m_argValue);
      super.writeExternal(out);	
	  }
	  catch(Exception e)
	  {
      // Failures are logged, not thrown, so the stream may be left partly written.
      LogIPFLog.warn("Indication could not be sent to the log server.", e);
	  }
	}

	/**
	 * Read in an object of this type from the stream
	 * @param in the input stream to read the object from
	 */
	public void readExternal(java.io.ObjectInput in)
	{
	  try
	  {
		  // Same order as writeExternal. On failure, fields already read keep their new values.
		  m_argName = in.readUTF();
		  m_argValue = in.readUTF();
      super.readExternal(in);
    }
    catch(Exception e)
	  {
	    LogIPFLog.warn("Received a corrupted indication.", e);
    }
	}

        /**
	 * Set the Name of the Value in the LogValueTraceIndication object
	 * @param name Name of the Value in the LogValueTraceIndication object
	 */
	public void setName(String name)
	{
    	// Null is stored as "" so rendering and writeUTF always get a string.
    	if(null == name)
		    name = "";
		m_argName = name;
	}

	/**
	 * Get the Name of the Value in the LogValueTraceIndication object
	 * @return The Name of the Value in the indication object
	 */
	public String getName()
	{
		return m_argName;
	}

	/**
	 * Set the Value of the LogValueTraceIndication object
	 * @param val The Value of the LogValueTraceIndication object
	 */
	public void setValue(String val)
	{
    	if(null == val)
		    val = "";
	    m_argValue = val;
	}

	/**
	 * Get the Value of the LogValueTraceIndication object
	 * @return The Value of the LogValueTraceIndication object
	 */
	public String getValue()
	{
		return m_argValue;
	}

	/** The serialVersionUID for this class */
    private final static long serialVersionUID = -4185416983200017792L;
	
	/** The Name of the Value in the LogValueTraceIndication object */
	protected String m_argName;

	/** The Value of the LogValueTraceIndication object */
	protected String m_argValue;
}

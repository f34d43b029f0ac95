package com.norbevia.indications;

/**
 * A performance indication: the header alone.
 */
public class LogPerfIndication extends LogIndication
{
	/** The serialVersionUID for this class */
	private final static long serialVersionUID = -5120996461478234120L;
}

package com.norbevia.indications.dbstore;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 *	This is a utility class
 */

public class LogDbStoreUtil {

	/**
	 * This should be called when you have a temporary statement that has no result.
	 * Closes the statement and ignores any error.
	 */
	static final void safeCloseStatement(Statement stmt) {
		if (stmt != null) {
			try {
				// Any Throwable from close is swallowed, so callers never learn that a close
				// failed.
				stmt.close();
			}
			catch(Throwable ex) {
				//ignore
			}
		}
	}
	
	/**
	 * This should be called when you have a temporary result.
	 * Closes the statement behind the result set and ignores any error.
	 */
	static final void safeCloseStatementViaResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				// Closing the statement also closes this result set; a null statement is skipped.
				safeCloseStatement(rs.getStatement());
			}
			catch(Throwable ex) {
				//ignore
			}
		}
	}

}

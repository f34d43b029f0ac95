package com.norbevia.indications.dbstore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The executor of the test's upgrade script line "!AddNote ...": upgrade scripts
 * name executors as nested classes of LogDbStoreUpgrade, found by their binary name.
 */
public class LogDbStoreUpgrade$AddNote implements LogDbStoreExecutor
{
	/**
	 * All parameters are joined by single spaces into one row. The table must have exactly one
	 * column, since VALUES names none.
	 */
	public void execute(Connection conn, String[] txtParms) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO COGIPF_UPGRADE VALUES (?)"))
		{
			stmt.setString(1, String.join(" ", txtParms));
			stmt.execute();
		}
	}
}

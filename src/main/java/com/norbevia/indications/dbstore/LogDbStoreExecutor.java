package com.norbevia.indications.dbstore;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This interface is used by classes that encapsulate the logic for
 * performing to the database.
 */
public interface LogDbStoreExecutor
{
  /**
   * Runs its statement on the given connection. SQLExceptions propagate to the caller.
   */
  public void execute(Connection conn, String[] txtParms)
                                    throws SQLException;

}

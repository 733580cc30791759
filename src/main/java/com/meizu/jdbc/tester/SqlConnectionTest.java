/*
 * Checks whether a JDBC connection still works by running a trivial query, and turns any failure
 * into a status code instead of an exception.
 */
package com.meizu.jdbc.tester;

import com.meizu.jdbc.ConnectionPing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlConnectionTest implements ConnectionPing {
    @Override
    public int ping(Connection con) {
        try {
            normalCheck(con);
            return CONNECTION_IS_OKAY;
        } catch (Exception e) {
            // Any exception, checked or runtime, counts as a dead connection.
            return CONNECTION_IS_INVALID;
        }
    }

    private void normalCheck(Connection con) throws SQLException {
        PreparedStatement pingStatement = null;
        try {
            pingStatement = con.prepareStatement("SELECT 1");
            // No rows are read; the query only has to run without throwing.
            ResultSet rs = pingStatement.executeQuery();
            rs.close();
        } finally {
            // The statement stays null if prepareStatement threw, so there is nothing to close.
            if (pingStatement != null) {
                pingStatement.close();
            }
        }
    }
}

/*
 * H2 trigger that records every changed row in the audt table as the table name plus the row id.
 * init looks up the zero-based position of the "id" column once, and fire uses that index to read
 * the id from the new row, or from the old row when there is none.
 */
package lish.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.h2.api.Trigger;
import org.minimalj.util.LoggingRuntimeException;

public class H2ChangeTrigger implements Trigger {
	private static final Logger logger = Logger.getLogger(H2ChangeTrigger.class.getName());

	private String table;
	private int idIndex;

	@Override
	public void init(Connection conn, String schemaName, String triggerName, String table, boolean before, int type)
			throws SQLException {
		this.table = table;
		idIndex = getIndex(conn, table, "id");
	}

	@Override
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
		// For a delete, H2 passes a null newRow, so the id comes from the removed row.
		Object id = newRow != null ? newRow[idIndex] : oldRow[idIndex];
		try (PreparedStatement insertStatement = conn.prepareStatement("INSERT INTO audt (table_, rowID_) VALUES (?, ?)")) {
			insertStatement.setString(1, table);
			// Integer and Long ids are each bound with the matching JDBC setter.
			if (id instanceof Integer i) {
				insertStatement.setInt(2, i);
			} else if (id instanceof Long l) {
				insertStatement.setLong(2, l);
			}
			insertStatement.execute();
		} catch (SQLException x) {
			// Turning the failure into an unchecked exception makes the triggering change fail
			// rather than go unaudited.
			throw new LoggingRuntimeException(x, logger, "could not insert audit");
		}
	}

	private int getIndex(Connection conn, String table, String column) {
		// Null catalog and schema patterns match the table in any schema, and the column name is
		// compared case-insensitively.
		try (ResultSet columns = conn.getMetaData().getColumns(null, null, table, null)) {
			while (columns.next()) {
				if (columns.getString("COLUMN_NAME").equalsIgnoreCase(column)) {
					return columns.getInt("ORDINAL_POSITION") - 1; // ordinal positions start at 1
				}
			}
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
		// This is reached when the table has no id column, so init fails.
		throw new IllegalArgumentException("For " + table + " not found column " + column);
	}
}

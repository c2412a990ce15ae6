/*
 * Tests H2ChangeTrigger on a throwaway in-memory H2 database. It creates an audt table and an
 * article table, attaches the trigger to inserts, updates and deletes, and expects exactly one
 * audit row for each change, holding the upper-case table name and the row id.
 */
package lish.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

public class H2ChangeTriggerTest {

	@Test
	public void everyChangeIsAudited() throws Exception {
		// The named in-memory database lasts only as long as this connection is open.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:trigger"); Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE audt (id INT AUTO_INCREMENT PRIMARY KEY, table_ VARCHAR(100), rowID_ INT)");
			statement.execute("CREATE TABLE article (id INT PRIMARY KEY, name VARCHAR(100))");
			// H2 loads the trigger by class name, which is given as a quoted string.
			statement.execute("CREATE TRIGGER article_audit AFTER INSERT, UPDATE, DELETE ON article FOR EACH ROW CALL \"" + H2ChangeTrigger.class.getName() + "\"");

			statement.execute("INSERT INTO article VALUES (7, 'Schuh')");
			statement.execute("UPDATE article SET name = 'Stiefel' WHERE id = 7");
			statement.execute("DELETE FROM article WHERE id = 7");

			try (ResultSet resultSet = statement.executeQuery("SELECT table_, rowID_ FROM audt ORDER BY id")) {
				for (int i = 0; i < 3; i++) {
					resultSet.next();
					// H2 stores unquoted identifiers in upper case, so the table name reads
					// ARTICLE.
					assertEquals("ARTICLE", resultSet.getString(1));
					assertEquals(7, resultSet.getInt(2));
				}
				// Exactly three rows: insert, update and delete each logged once.
				assertEquals(false, resultSet.next());
			}
		}
	}
}

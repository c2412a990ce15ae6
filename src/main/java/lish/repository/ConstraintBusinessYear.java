/*
 * Enforces two rules on the business-year table inside the database: at most one row may have no
 * closing transaction, and no two rows may have overlapping date ranges. The constructor picks a
 * route by dialect. On PostgreSQL it installs a plpgsql function and a row trigger that raise
 * exceptions. Otherwise it builds the same two count queries, stores them in static fields of the
 * nested H2 trigger class, and creates that trigger only if no trigger of that name exists yet.
 * The static fields must be set before any row changes, because the trigger reads them and has no
 * init of its own.
 */
package lish.repository;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lish.model.finance.BusinessYear;

import org.h2.api.Trigger;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlDialect;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.Table;
import org.minimalj.repository.sql.WhereClause;

public class ConstraintBusinessYear {

	public static final String TRIGGER_NAME = "trigger_OnlyOneOpenBusinessYear";
	
	public static final String MESSAGE_TOO_MANY_OPEN_BUSINESS_YEARS = "Nur ein offenes Geschäftsjahr erlaubt";
	public static final String MESSAGE_OVERLAPPING_BUSINESS_YEARS = "Geschäftsjahre dürfen sich nicht überschneiden";

	public ConstraintBusinessYear(SqlRepository repository) {
		String tableName = repository.name(BusinessYear.class);
		if (repository.getSqlDialect() instanceof SqlDialect.PostgresqlDialect) {
			addConstraintOnlyOneOpenBusinessYear(repository);
			repository.execute("CREATE OR REPLACE TRIGGER " + TRIGGER_NAME + " AFTER INSERT OR UPDATE ON " + tableName
					+ " FOR EACH ROW EXECUTE PROCEDURE constraintOnlyOneOpenBusinessYear();", new Serializable[0]);
		} else {
			// These fields are assigned on every construction, even when the trigger already
			// exists, because static values do not outlive the JVM while the trigger definition
			// stays in the database.
			ConstraintBusinessYearH2Trigger.queryOpenBusinessYears = queryOpenBusinessYears(repository);
			ConstraintBusinessYearH2Trigger.queryOverlappingBusinessYears = queryOverlappingBusinessYears(repository);
			
			// Checking first lets the constructor run again on the same database without CREATE
			// TRIGGER failing on a duplicate name; ilike makes the name match case-insensitive.
			int count = repository.execute(Integer.class, "SELECT COUNT(*) FROM information_schema.triggers WHERE trigger_name ilike ?", new Serializable[] { TRIGGER_NAME });
			if (count == 0) {
				repository.execute("CREATE TRIGGER " + TRIGGER_NAME + " AFTER INSERT, UPDATE ON " + tableName
						+ " FOR EACH ROW CALL \"" + ConstraintBusinessYearH2Trigger.class.getName() + "\"", new Serializable[0]);
			}
		}
	}

	private static String queryOpenBusinessYears(SqlRepository repository) {
		String tableName = repository.name(BusinessYear.class);
		Table<BusinessYear> table = repository.getTable(BusinessYear.class);
		// Counts the rows whose closeTrx is null, which are the years still open.
		return "SELECT COUNT(*) FROM " + tableName + " " + new WhereClause(table, (By.field(BusinessYear.$.closeTrx, null))).getClause();
	}

	private static String queryOverlappingBusinessYears(SqlRepository repository) {
		String tableName = repository.name(BusinessYear.class);
		String start = repository.name(BusinessYear.$.start);
		String end = repository.name(BusinessYear.$.end);
		// The self-join counts ordered pairs of distinct rows whose ranges intersect, with
		// inclusive bounds and a null end on b1 meaning open-ended. For example, A covering days
		// 1..10 and B starting at day 10 with no end match when b1 is B (10 <= 10 and B's end is
		// null), so sharing a single day already counts.
		return "SELECT COUNT(*) FROM " + tableName + " b1, " + tableName + " b2" //
				+ " WHERE b1.id != b2.id AND b1." + start + " <= b2." + end + " AND (b1." + end + " IS NULL OR b1." + end + " >= b2." + start + ")"; //
	}

	protected void addConstraintOnlyOneOpenBusinessYear(SqlRepository repository) {
		// Because the trigger runs AFTER the change, the row being written is already counted, so
		// one open year is allowed and a second one exceeds 1.
		String sqlFunction = "CREATE OR REPLACE FUNCTION constraintOnlyOneOpenBusinessYear() RETURNS trigger AS $$\n" + //
				"BEGIN\n" + //
				"	IF (" + queryOpenBusinessYears(repository) + ") > 1 THEN\n" + //
				"	 RAISE EXCEPTION '" + MESSAGE_TOO_MANY_OPEN_BUSINESS_YEARS + "';\n" + //
				" END IF;\n" + //
				"	IF (" + queryOverlappingBusinessYears(repository) + ") > 0 THEN\n" + //
				"	 RAISE EXCEPTION '" + MESSAGE_OVERLAPPING_BUSINESS_YEARS + "';\n" + //
				" END IF;\n" + //
				" RETURN NEW;\n" + //
				"END;\n" + //
				"$$ LANGUAGE plpgsql;";
		repository.execute(sqlFunction, new Serializable[0]);
	}
	
	/**
	 * H2 instantiates this class by name from CREATE TRIGGER. Throwing from fire makes the
	 * inserting or updating statement fail.
	 */
	public static class ConstraintBusinessYearH2Trigger implements Trigger {
		
		private static String queryOpenBusinessYears;
		private static String queryOverlappingBusinessYears;
			
		@Override
		public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
			try (Statement statement = conn.createStatement()) {
				// One Statement is reused for both queries, and each result set is closed before
				// the next query runs.
				try (ResultSet resultSet = statement.executeQuery(queryOpenBusinessYears)) {
					assertZeroOrOne(resultSet, MESSAGE_TOO_MANY_OPEN_BUSINESS_YEARS);
				}
				try (ResultSet resultSet = statement.executeQuery(queryOverlappingBusinessYears)) {
					assertZero(resultSet, MESSAGE_OVERLAPPING_BUSINESS_YEARS);
				}
			}
		}
	}

	/**
	 * An empty result passes silently; a COUNT(*) query always yields one row anyway.
	 */
	private static void assertZeroOrOne(ResultSet resultSet, String message) throws SQLException {
		if (resultSet.next()) {
			int result = resultSet.getInt(1);
			if (result > 1) {
				throw new IllegalArgumentException(message);
			}
		}
	}

	private static void assertZero(ResultSet resultSet, String message) throws SQLException {
		if (resultSet.next()) {
			int result = resultSet.getInt(1);
			if (result > 0) {
				throw new IllegalArgumentException(message);
			}
		}
	}
}

/*
 * Extends the SQL repository with support for both H2 and PostgreSQL, telling them apart by the
 * class of the configured data source. Construction calls the superclass and then may start H2's
 * TCP and web consoles. The schema hooks bring older databases up to date by renaming legacy
 * tables, columns and values before preparation. After preparation they add audit triggers and
 * unique and regex constraints, each guarded so that repeated runs change nothing. The rest is
 * query helpers: raw SQL rendered as JSON, column listings and three ways of summing BigDecimal
 * values, all of which return ZERO instead of null.
 */
package lish.repository;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lish.LisheaneAuthentication;
import lish.backend.finance.InitializeAccountsTransaction;
import lish.frontend.order.Calculation;
import lish.model.admin.OrderPrintFormat;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.AssortmentArticle;
import lish.model.common.Audit;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;
import lish.model.order.OrderBase;
import lish.model.order.OrderView;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.Server;
import org.jetbrains.annotations.NotNull;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.model.Keys;
import org.minimalj.model.Model;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Query;
import org.minimalj.repository.sql.AbstractTable;
import org.minimalj.repository.sql.SchemaPreparation;
import org.minimalj.repository.sql.SqlIdentifier;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.Table;
import org.minimalj.repository.sql.WhereClause;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;
import org.minimalj.util.UnclosingConnection;
import org.postgresql.ds.common.BaseDataSource;

public class LisheaneRepository extends SqlRepository {
	protected static final Logger LOG = Logger.getLogger(LisheaneRepository.class.getName());
	
	/**
	 * Static, so one cached answer is shared by every repository instance in the JVM once it has
	 * been computed.
	 */
	private static Boolean multiTenant = null;
	
	/**
	 * Lazy caches for isH2() and isPostgres(). The explicit null initialisers run after the
	 * superclass constructor, so any value cached during super(...) is cleared and computed again.
	 */
	private Boolean isH2 = null;
	private Boolean isPostgres = null;
	/**
	 * Held as Object and cast to Server only after isH2() has confirmed that the data source is
	 * H2.
	 */
	private Object h2WebServer = null;
	
	public LisheaneRepository(Model model) {
		this(DataSourceFactory.create(), model.getEntityClasses());
	}
	
	public LisheaneRepository(DataSource dataSource, Class<?>... classes) {
		super(dataSource, classes);
		// Runs after super(...) has returned, so the inherited dataSource field is already set
		// when isH2() reads it.
		startH2Server();
	}
	
	/**
	 * Liefert ob es sich um eine Multi Tenant Installation oder nicht handelt.
	 * Das Resultat wird nach dem ersten Aufruf zwischengespeichert.
	 * @return true wenn das Repository multiTenant liefert
	 */
	public static boolean isMultiTenant() {
		// Inside a transaction, the backend's repository is asked directly, and a repository of
		// any other type counts as single-tenant. Outside one, the method runs itself as a
		// transaction. The intersection cast makes the lambda Serializable, and inside that
		// transaction the first branch applies.
		if (multiTenant == null) {
			if (Backend.getInstance().isInTransaction()) {
				multiTenant = Backend.getInstance().getRepository() instanceof LisheaneRepository lisheaneRepository && lisheaneRepository.multiTenant();
			} else {
				multiTenant = Backend.execute((Transaction<Boolean> & Serializable) () -> isMultiTenant());
			}
		}
		return multiTenant;
	}
	
	/**
	 * Base implementation is single-tenant; isMultiTenant() reads the override of whichever
	 * repository is active.
	 */
	protected boolean multiTenant() {
		return false;
	}
	
	/**
	 * Runs the supplier and rethrows any SQLException wrapped in a RuntimeException, so callers
	 * need no checked-exception handling.
	 */
	public <T> T executeAsTenant(SqlExceptionSupplier<T> runnable, int tenant) {
		try {
			T result = runnable.run();
			return result;
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
	}

	public void executeAsTenant(SqlExceptionRunnable runnable, int tenant) {
		try {
			runnable.run();
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
	}


	@Override
	protected UnclosingConnection allocateConnection(int transactionIsolationLevel) {
		UnclosingConnection connection = super.allocateConnection(transactionIsolationLevel);
		// On H2, every freshly allocated connection marks VALUE as a non-keyword. This lets the
		// column identifier "value" produced by LisheaneIdentifier be used without quoting.
		if (isH2()) {
			try (Statement statement = connection.createStatement()) {
				statement.execute("SET NON_KEYWORDS VALUE");
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return connection;
	}

	@Override
	public void closeAllConnections() {
		super.closeAllConnections();
		// Only the web server is kept in a field, so it is the only H2 server stopped here.
		if (isH2() && h2WebServer != null) {
			((Server) h2WebServer).stop();
		}
	}
	
	private void startH2Server() {
		try {
			if (isH2()) {
				// Enabled in dev mode, or when the configuration key h2Server is exactly "true".
				// Any other value, or no value, leaves the servers off.
				if (Configuration.isDevModeActive() || "true".equals(Configuration.get("h2Server", "false"))) {
					Server server = Server.createTcpServer().start();
					LOG.fine("TCP H2 Server started on " + server.getURL());
					server = Server.createWebServer();
					LOG.fine("Web H2 Server started on " + server.getURL());
					h2WebServer = server;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	protected boolean isH2() {
		// If the H2 or PostgreSQL driver class is missing from the classpath, the instanceof check
		// throws a linkage Error. That Error is caught and treated as "not this database".
		if (isH2 == null) {
			try {
				isH2 = dataSource instanceof JdbcDataSource;
			} catch (Error x) {
				isH2 = false;
			}
		}
		return isH2;
	}

	protected boolean isPostgres() {
		if (isPostgres == null) {
			try {
				isPostgres = dataSource instanceof BaseDataSource;
			} catch (Error x) {
				isPostgres = false;
			}
		}
		return isPostgres;
	}
	
	/**
	 * Every rename checks first that the old name exists, so this hook can run against new,
	 * half-migrated or fully migrated schemas.
	 */
	protected void beforeSchemaPreparation(SchemaPreparation schemaPreparation) {
		renameColumn(AccountConfiguration.class, "cashGroup", "liquidGroup");
		renameTable("Mandant", Settings.class);
		// If only the legacy table exists, it is renamed into place. If both tables exist, the
		// legacy one is dropped and the current table is kept.
		if (!existsTable(name(AccountConfiguration.class))) {
			renameTable("settings__accountconfiguration", AccountConfiguration.class); 
		} else if (existsTable("settings__accountconfiguration")) {
			dropTable("settings__accountconfiguration");
		}
		
		renameColumn(OrderPrintFormat.class, "mandant", "sender");
		renameColumn(OrderPrintFormat.class, "mandantLogo", "senderLogo");
		renameColumn(OrderPrintFormat.class, "mandantOverRecipient", "senderOverRecipient");

		renameColumn(Article.class, "vp", "price");
		renameColumn(Article.class, "ekp", "purchasePrice");
		renameColumn(AssortmentArticle.class, "vp", "price");
		
		// The data fixes run only on an update, after the renames above, so they already address
		// the new names such as price and liquidGroup.
		if (schemaPreparation == SchemaPreparation.update) {
			if (existsTable(name(Article.class))) {
				execute("UPDATE " + name(Article.class) + " SET " + name(Article.$.price) + " = 0 WHERE " + name(Article.$.price) + " IS NULL");
			}
			if (existsTable(name(AccountConfiguration.class))) {
				// missing liquid group defaults to the account with number 10
				String liquidGroup = name(AccountConfiguration.$.liquidGroup);
				// If no account has number 10, the scalar subquery yields NULL and those rows stay
				// NULL.
				execute("UPDATE " + name(AccountConfiguration.class) + " SET " + liquidGroup + " = (SELECT id FROM " + name(Account.class) + " WHERE " + name(Account.$.number) + " = 10) WHERE " + liquidGroup + " IS NULL");
			}
		}
	}	

	public boolean existsTable(String name) {
		// ilike makes the match case-insensitive, and current_schema limits it to the active
		// schema.
		Integer tableCount = execute(Integer.class, "SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema AND table_name ilike '" + name + "'");
		// A null count is treated like zero, so the result is false.
		return tableCount != null && tableCount > 0;
	}
	
	public void renameTable(String oldName, Class<?> clazz) {
		if (existsTable(oldName)) {
			String newName = name(clazz);
			LOG.info("Alter table " + oldName + " rename to " + newName);
			execute("ALTER TABLE " + oldName + " RENAME TO " + newName);
		}
	}
	
	/**
	 * No existence check is made, so callers must make sure the table exists;
	 * beforeSchemaPreparation only calls this after existsTable returned true.
	 */
	public void dropTable(String name) {
		LOG.info("Drop table " + name);
		execute("DROP TABLE " + name);
	}
	
	public void renameColumn(Class<?> clazz, String oldName, String newName) {
		// Looks the column up case-insensitively in the table that name(clazz) gives, within the
		// current schema. Without a match the method does nothing.
		Integer columnCount = execute(Integer.class, "SELECT count(*) FROM information_schema.columns WHERE table_schema = current_schema AND table_name ilike '" + name(clazz) + "' AND column_name ilike '" + oldName + "'");
		if (columnCount != null && columnCount > 0) {
			LOG.info("Alter table " + name(clazz) + " rename column " + oldName + " to " + newName);
			execute("ALTER TABLE " + name(clazz) + " RENAME COLUMN " + oldName + " TO " + newName);
		}
	}
	
	@SuppressWarnings("unused")
	private void renameEnumValue(String enumName, String oldName, String newName) {
		// Lists the labels of a PostgreSQL enum type, reading up to 1000 of them. The rename runs
		// only if the old label is still present.
		List<String> existingValues = find(String.class, "SELECT unnest(enum_range(NULL::" + enumName + "))", 1000);
		if (existingValues.contains(oldName)) {
			LOG.info("Alter type " + enumName + " rename value " + oldName + " to " + newName);
			execute("ALTER TYPE " + enumName + " RENAME VALUE '" + oldName	 + "' TO '" + newName + "'");
		}
	}
	
	public void addUniqueConstraint(Class<?> clazz, Object... columns) {
		// The name is built from the table and each column in order. For example, table t with
		// columns a and b gives unique_t_a_b and the column list a,b.
		String constraintName = "unique_" + name(clazz);
		String list = "";
		for (Object column : columns) {
			constraintName = constraintName + "_" + name(column);
			list = list + "," + name(column);
		}
		List<Integer> countList = find(Integer.class, "SELECT COUNT(*) FROM information_schema.table_constraints WHERE constraint_name ilike ?", 1, constraintName);
		// The constraint name is looked up case-insensitively, so a second call with the same
		// columns finds it and adds nothing.
		if (countList.isEmpty() || countList.get(0) < 1) {
			// substring(1) drops the leading comma. At least one column is required, because an
			// empty list makes substring(1) throw.
			execute("ALTER TABLE " + name(clazz) + " ADD CONSTRAINT " + constraintName + " UNIQUE (" + list.substring(1) + ");");
		}
	}
	
	public void addRegexConstraint(Class<?> clazz, String column, String regex) {
		String constraintName = "regex_" + name(clazz) + "_" + name(column);
		List<Integer> countList = find(Integer.class, "SELECT COUNT(*) FROM information_schema.table_constraints WHERE constraint_name ilike ?", 1, constraintName);
		if (countList.isEmpty() || countList.get(0) < 1) {
			// Uses PostgreSQL's ~ regex-match operator. The regex is placed inside single quotes,
			// so it must not contain one.
			execute("ALTER TABLE " + name(clazz) + " ADD CONSTRAINT " + constraintName + " CHECK (" + name(column) + " ~ '" + regex + "');");
		}
	}
	
	protected void afterSchemaPreparation(SchemaPreparation schemaPreparation, Collection<AbstractTable<?>> tables) throws SQLException {
		// Auditing is on unless the configuration value is exactly "false".
		if (!"false".equals(Configuration.get("auditing", "true"))) {
			Connection connection = getConnection();
			createLogChangeFunction(connection);
			// Audit is excluded because logchange() inserts into its table (audt), and a trigger
			// on it would fire again on its own inserts.
			Set<Class<?>> classesWithoutTrigger = Set.of(Audit.class, Numbering.class);
			tables.stream().filter(table -> !classesWithoutTrigger.contains(table.getClazz())).forEach(table -> createTriggers(connection, table));
		}
		
		new ConstraintBusinessYear(this);

		addUniqueConstraint(Account.class, Account.$.number);
		// Every order type that has an entity class gets a unique constraint on that class's
		// number key.
		for (OrderView.OrderType ot : OrderView.OrderType.values()) {
			if (ot.getClazz() != null) {
				addUniqueConstraint(ot.getClazz(), ((OrderBase) Keys.of(ot.getClazz())).getKeys().number);
			}
		}
		addUniqueConstraint(Article.class, Article.$.number, Article.$.variant);
		// The prefix must be empty or one to three uppercase letters followed by a dash, for
		// example "" or "AB-".
		addRegexConstraint(Numbering.class, Numbering.$.prefix, "^([A-Z]{1,3}-)?$");
	}
	
	public static class PrepareDataTransaction implements Transaction<Void> {
		private static final long serialVersionUID = 1L;

		@Override
		public Void execute() {
			((LisheaneRepository) Backend.getInstance().getRepository()).prepareData();
			return null;
		}
	}

	public void prepareData() {
		int tenant;
		// Uses the logged-in user's tenant. With no user it takes the id of the first Settings
		// row, and throws if that table is empty.
		if (LisheaneAuthentication.getUser() != null) {
			tenant = LisheaneAuthentication.getUser().tenant;
		} else {
			 tenant = find(Settings.class, By.ALL).get(0).id;
		}
		new InitializeAccountsTransaction(tenant).execute();
	}

	protected void createLogChangeFunction(Connection connection) {
		// Only PostgreSQL gets this PL/pgSQL function. On H2, the triggers call the Java class
		// H2ChangeTrigger instead.
		if (isPostgres()) {
			// Records the table name and row id in audt. Any error is turned into a WARNING so
			// that the triggering statement still succeeds. An AFTER row trigger ignores the
			// return value, so NULL is enough.
			String sqlFunction =
					"CREATE OR REPLACE FUNCTION logchange() RETURNS trigger AS $function$\n"
					+ "BEGIN\n"
					+ "\t/* values in context of Trigger function: TG_TABLE_SCHEMA::TEXT, TG_TABLE_NAME::TEXT, session_user::TEXT, NEW, OLD, current_query() */\n"
					+ "\tINSERT INTO audt (table_, rowid_)\n"
					+ "\tVALUES (TG_TABLE_NAME::TEXT, NEW.id);\n"
					+ "    RETURN NULL;\n"
					+ "\n"
					+ "EXCEPTION\n"
					+ "    WHEN others THEN\n"
					+ "        RAISE WARNING '[logchange] - UDF ERROR [OTHER] - SQLSTATE: %, SQLERRM: %',SQLSTATE,SQLERRM;\n"
					+ "        RETURN NULL;\n"
					+ "END;\n"
					+ "$function$ LANGUAGE plpgsql;";
			execute(sqlFunction);
		}
	}

	private void createTriggers(Connection connection, AbstractTable<?> table) {
		String name = table.getTableName();
		String triggerName = "changetrigger_" + name;
		if (isH2()) {
			// The H2 branch checks first whether the trigger exists, so that preparing the schema
			// again does not try to create it twice.
			int count = execute(Integer.class, "SELECT COUNT(*) FROM information_schema.triggers WHERE trigger_name ilike ?", triggerName);
			if (count == 0) {
				execute("CREATE TRIGGER " + triggerName + " AFTER INSERT, UPDATE, DELETE ON " + name + " FOR EACH ROW CALL \"" + H2ChangeTrigger.class.getName() + "\"");
			}
		} else {
			// CREATE OR REPLACE keeps the PostgreSQL branch repeatable without an existence check.
			execute("CREATE OR REPLACE TRIGGER " + triggerName + " AFTER INSERT OR UPDATE OR DELETE ON " + name + " FOR EACH ROW EXECUTE PROCEDURE logchange();");
		}
	}
	
	protected SqlIdentifier createSqlIdentifier() {
		// Also issued here, so that the connection in use when identifiers are first created
		// accepts VALUE as a name.
		if (isH2()) {
			execute("SET NON_KEYWORDS VALUE");
		}
		
		return new LisheaneIdentifier();
	}
	
	/**
	 * Sets PostgreSQL's 63-character identifier limit and replaces some of the superclass's
	 * underscore-suffixed names with fixed short ones.
	 */
	public static class LisheaneIdentifier extends SqlIdentifier {
		/**
		 * PostgreSQL allows identifiers up to 63 characters.
		 */
		public LisheaneIdentifier() {
			super(63);
		}
		
		@Override
		public String table(String identifier, Collection<String> alreadyUsedIdentifiers) {
			identifier = super.table(identifier, alreadyUsedIdentifiers);
			// After the superclass has built the name, user_ becomes usr and audit_ becomes audt;
			// audt is the table that logchange() writes to.
			if ("user_".equals(identifier)) {
				identifier = "usr";
			} else if ("audit_".equals(identifier)) {
				identifier = "audt";
			}
			return identifier;
		}
		
		@Override
		protected String identifier(String identifier, Collection<String> alreadyUsedIdentifiers) {
			identifier = super.identifier(identifier, alreadyUsedIdentifiers);
			// Returns "value" right away, so it skips the toLowerCase() step below.
			if ("value_".equals(identifier)) {
				return "value";
			}
			if ("date_".equals(identifier)) {
				identifier = "date";
			} else if ("number_".equals(identifier)) {
				identifier = "nr";
			} else if ("user_".equals(identifier)) {
				identifier = "usr";
			}
			// All other column identifiers are lowercased. For example, a superclass result of
			// "number_" becomes "nr", and "Foo" becomes "foo".
			return identifier.toLowerCase();
		}
	}
	
	public <T> T readDontLoadReferences(Class<T> clazz, Object id) {
		// Unchecked cast: the table returns an untyped object, which is trusted to be of type T.
		return (T) getTable(clazz).readDontLoadReferences(id);
	}
	
	public String plainExecute(String query) {
		try {
			try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(query)) {
				// execute() returns false for statements without a result set; in that case the
				// affected row count is returned as text, for example "3".
				if (!statement.execute()) {
					return String.valueOf(statement.getUpdateCount());
				}
				try (ResultSet resultSet = statement.getResultSet()) {
					ResultSetMetaData md = resultSet.getMetaData();
					int numCols = md.getColumnCount();
					// JDBC column indexes start at 1, hence i + 1. A column whose name cannot be
					// read is labelled "?".
					List<String> colNames = IntStream.range(0, numCols).mapToObj(i -> {
						try {
							return md.getColumnName(i + 1);
						} catch (SQLException e) {
							e.printStackTrace();
				            return "?";
				        }
				    }).toList();
				    
				    ArrayList<HashMap<String,Object>> list = new ArrayList<>();
	
					while (resultSet.next()) {
						HashMap<String, Object> map = new HashMap<>();
						for (String column : colNames) {
							// Values are read by column label. If two columns share a label, both
							// lookups return the first one, and the map keeps a single entry.
							Object value = resultSet.getObject(column);
							map.put(column, value);
						}
						list.add(map);
					}
					
					return new JsonWriter().write(list);
				}
			}
		} catch (SQLException x) {
			// SQL errors come back as the message text instead of being thrown, so callers cannot
			// tell them apart from results by type.
			return x.getMessage();
		}
	}
	
	public String getColumNames(Class<?> clazz) {
		Table<?> table = getTable(clazz);
		
		// Matches the table name exactly in information_schema and reads at most 1000 column
		// names.
		List<String> columnNames = find(String.class, "SELECT column_name FROM information_schema.columns WHERE table_name = ?", 1000, table.getName());
		// Copied into an ArrayList so that removeIf can change it.
		columnNames = new ArrayList<>(columnNames);
		// Removes the four bookkeeping columns regardless of case and joins the rest with commas,
		// for example "id,name,price".
		columnNames.removeIf(s -> StringUtils.equals(s.toUpperCase(), "CREATEDATE", "LASTUPDATE", "DELETEDATE", "LASTCHANGEUSER"));
		
		return String.join(",", columnNames);
	}
	
	public BigDecimal sum(String query, Serializable... parameters) {
		BigDecimal result = execute(BigDecimal.class, query, parameters);
		// SUM over no rows, or over only NULLs, yields NULL, which becomes ZERO here.
		return result != null ? result : BigDecimal.ZERO;
	}


	public static <T> BigDecimal sum(Stream<T> stream, Function<? super T, BigDecimal> mapper) {
		// Folds from ZERO with Calculation.add, so an empty stream gives ZERO.
		return stream.map(mapper).reduce(BigDecimal.ZERO, (a, b) -> Calculation.add(a, b));
	}

	@NotNull
	public static BigDecimal sum(Object key, Query query) {
		Repository repository = Backend.getInstance().getRepository();
		Property property = Keys.getProperty(key);
		Class<?> declaringClass = property.getDeclaringClass();
		if (repository instanceof SqlRepository sqlRepository) {
			// The sum is computed in SQL over the table of the class that declares the key's
			// property.
			String queryString = "SELECT SUM(" + sqlRepository.name(key) + ") FROM " + sqlRepository.name(declaringClass);	
			Table<?> table = sqlRepository.getTable(declaringClass);
			WhereClause<?> whereClause = new WhereClause((Table) table, query);
			// The where clause from the query is appended, and its bound values are passed as
			// parameters instead of being concatenated.
			queryString = queryString + whereClause.getClause();
			List<Object> values = whereClause.getValues();

			BigDecimal sum = sqlRepository.execute(BigDecimal.class, queryString, values.toArray(new Serializable[0]));
			return sum != null ? sum : BigDecimal.ZERO;
		
		} else {
			// Other repositories load every matching object and add the values in memory. Here
			// each value must be non-null, because BigDecimal::add throws on null.
			List<?> objects = repository.find(declaringClass, query);
			return objects.stream().map(o -> (BigDecimal) property.getValue(o)).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
	}

	/**
	 * These functional interfaces let executeAsTenant accept lambdas that throw SQLException.
	 */
	public interface SqlExceptionSupplier<T> {
		public T run() throws SQLException;
	}

	public interface SqlExceptionRunnable {
		public void run() throws SQLException;
	}
}

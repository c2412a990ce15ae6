/*
 * Serves the JSON RPC endpoints under /tango/ by routing on the single path segment after that
 * prefix. handle answers login and logout without a token; every other call needs a verified jwt
 * header, and handleAsSubject then runs with that user set as the current Subject. The GET update
 * call turns audit rows newer than a client's sequence into entity lists, using a lazily built
 * static map from table name to entity class. IllegalArgumentException anywhere below handle
 * becomes a 400, and any other exception becomes a 500.
 */
package lish.tango;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lish.backend.stock.BeginPickingTransaction;
import lish.backend.stock.EndPickingTransaction;
import lish.backend.stock.IntakingTransaction;
import lish.backend.stock.PickingTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.model.admin.User;
import lish.model.common.Audit;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.PositionBase;
import lish.repository.LisheaneRepository;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.sql.AbstractTable;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ExceptionUtils;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

/*
 * Handles the RPC requests below /tango/.
 * 
 * Login and logout are handled directly. All other requests need a valid jwt
 * header and are handled as the corresponding user.
 * 
 * A POST request is mapped to a Transaction class by its relative URL using
 * the <code>LinkedHashMap</code> named <code>transactionClasses</code>. The
 * transaction is executed via a <code>TangoRequestTransaction</code>.
 * 
 * A GET request to "update" returns the entities changed after the given
 * sequence.
 */
public class TangoRpcHttpHandler implements MjHttpHandler {

	private static final String TEXT_JSON = "text/json;charset=utf-8";
	private static final String TEXT_PLAIN = "text/plain;charset=utf-8";

	private static final Logger logger = Logger
			.getLogger(TangoRpcHttpHandler.class.getName());

	private final TangoAuthentication tangoAuthentication;

	public TangoRpcHttpHandler() {
		this.tangoAuthentication = new TangoAuthentication();
	}

	@Override
	public void handle(MjHttpExchange exchange) {
		String path = exchange.getPath();
		// Paths outside /tango/ return without sending any response.
		if (!path.startsWith("/tango/")) {
			return;
		}
		path = path.substring("/tango/".length());
		// Only one flat segment is accepted: "/tango/picking" becomes "picking", while
		// "/tango/a/b" or "/tango/x.json" get a 400.
		if (path.contains("/") || path.contains(".")) {
			exchange.sendResponse(400, "Wrong URL format", TEXT_PLAIN);
			return;
		}
		try {
			if (path.equals("login") && exchange.getMethod().equals("POST")) {
				handleLogin(exchange);
				return;
			}
			if (path.equals("logout")) {
				// anyone can logout
				handleLogout(exchange);
				return;
			}
			String jwtString = exchange.getHeader("jwt");
			// A missing jwt header, or one that verifyJwt rejects by returning null, ends the call
			// with no response sent.
			if (StringUtils.isEmpty(jwtString)) {
				return;
			}
			Integer userId = this.tangoAuthentication.verifyJwt(jwtString);
			if (userId == null) {
				return;
			}
			try {
				User user = Backend.read(User.class, userId);
				// The Subject makes the following Backend calls run as this user; the finally
				// block clears it so the thread does not keep the user after the request.
				Subject.setCurrent(new Subject(user));
				handleAsSubject(path, exchange);
			} finally {
				Subject.setCurrent(null);
			}
		} catch (IllegalArgumentException x) {
			exchange.sendResponse(400, x.getMessage(), TEXT_PLAIN);
			return;
		} catch (Exception x) {
			// Only dev mode sends the stack trace to the client; in both modes the exception is
			// logged.
			if (Configuration.isDevModeActive()) {
				String stackTrace = ExceptionUtils.getStackTrace(x);
				exchange.sendResponse(500, stackTrace, TEXT_PLAIN);
			} else {
				exchange.sendResponse(500, "Server error", TEXT_PLAIN);
			}
			logger.log(Level.SEVERE, "Server error", x);
		}
	}

	private void handleLogin(MjHttpExchange exchange) {
		TangoLogin tangoLogin = (TangoLogin) EntityJsonReader
				.read(TangoLogin.class, exchange.getRequest());
		List<User> userList = Backend.find(User.class,
				By.field(User.$.login, tangoLogin.user).and(User.$.active()));
		if (userList.isEmpty()) {
			// The hints tell unknown user apart from wrong password only in dev mode; otherwise
			// both failures give the same text.
			String hint = Configuration.isDevModeActive()
					? " (unknown user, maybe wrong tenant?)"
					: "";
			exchange.sendResponse(401, "Login failed" + hint, TEXT_PLAIN);
			return;
		}
		User user = userList.get(0);
		if (!user.password.validatePassword(tangoLogin.password.toCharArray())) {
			String hint = Configuration.isDevModeActive() ? " (wrong password)"
					: "";
			exchange.sendResponse(401, "Login failed" + hint, TEXT_PLAIN);
			return;
		}
		Map<String, Object> response = new HashMap<>();
		// The token carries only the user id, which handle later gets back from verifyJwt; the
		// body is {"jwt": token}.
		response.put("jwt", this.tangoAuthentication.createJwt(user.id));
		String responseBody = new JsonWriter().write(response);
		exchange.sendResponse(200, responseBody, TEXT_JSON);
	}

	private void handleLogout(MjHttpExchange exchange) {
		exchange.sendResponse(200, "Logout", TEXT_JSON);
	}

	public void handleAsSubject(String path, MjHttpExchange exchange) {
		switch (exchange.getMethod()) {
		case "POST": {
			// A path with no entry in transactionClasses falls through to the "Unknown" 400 at the
			// end of the method.
			Class<? extends Transaction<?>> transactionClass = transactionClasses
					.get(path);
			if (transactionClass != null) {
				TangoRequestTransaction requestTransaction = new TangoRequestTransaction(
						transactionClass, exchange.getRequest());
				// Any exception from the transaction propagates to handle, so "ok" is sent only
				// after it has completed.
				Backend.execute(requestTransaction);
				exchange.sendResponse(200, "ok", TEXT_JSON);
				return;
			}
			break;
		}
		case "PUT":
		case "DELETE": {
			exchange.sendResponse(501, "Method not used: " + exchange.getMethod(),
					TEXT_PLAIN);
			return;
		}
		case "OPTIONS": {
			// Answers a CORS preflight with fixed headers; 1728000 seconds is 20 days.
			exchange.addHeader("Access-Control-Allow-Origin", "*");
			exchange.addHeader("Access-Control-Allow-Methods",
					"POST, GET, DELETE, PUT, PATCH, OPTIONS");
			exchange.addHeader("Access-Control-Allow-Headers",
					"API-Key,accept, Content-Type");
			exchange.addHeader("Access-Control-Max-Age", 1728000 + ""); // 20
																		// days
			exchange.sendResponse(200, (String) null, TEXT_JSON);
			return;

		}
		case "GET": {
			if ("update".equals(path)) {
				long sequence = 0;
				String sequenceString = exchange.getParameter("sequence");
				// A missing or non-numeric sequence gets a 400 before any audit query runs.
				if (StringUtils.isEmpty(sequenceString)) {
					exchange.sendResponse(400, "Missing sequence parameter",
							TEXT_PLAIN);
					return;
				}
				try {
					sequence = Long.parseLong(sequenceString);
				} catch (NumberFormatException nfe) {
					exchange.sendResponse(400, "Sequence parameter not a long",
							TEXT_PLAIN);
					return;
				}

				ServerEntitiesUpdate response = getUpdate(sequence);
				if (response != null) {
					exchange.sendResponse(200,
							EntityJsonWriter.write(response), TEXT_JSON);
				} else {
					// 204 means no audited change is newer than the given sequence.
					exchange.sendResponse(204, "", TEXT_PLAIN);
				}
				return;
			}
			break;
		}
		default:
			exchange.sendResponse(405,
					"Method not allowed: " + exchange.getMethod(), TEXT_PLAIN);
			return;

		}
		// Reached through the breaks above: a POST with no mapped transaction, or a GET to any
		// path other than update.
		exchange.sendResponse(400, "Unknown: " + path, TEXT_PLAIN);
	}

	/**
	 * Returns null if there are no audited changes after the given sequence
	 */

	public final static ServerEntitiesUpdate getUpdate(long sequence) {

		// Audit ids act as the sequence, and the comparison is strictly greater, so a client
		// sending the last returned sequence gets only newer rows.
		Criteria criteria = By.field(Audit.$.id, FieldOperator.greater,
				sequence);
		List<Audit> auditList = Backend.find(Audit.class, criteria);
		// The map is built on the first call and reused. Its keys are lowercased, so audit.table
		// matches regardless of case.
		if (classByTableName == null) {
			Map<String, AbstractTable<?>> tableByName = Backend
					.execute(new TableByNameTransaction());
			classByTableName = new HashMap<>();
			tableByName.forEach((name, table) -> {
				classByTableName.put(name.toLowerCase(), table.getClazz());
			});
		}
		ServerEntitiesUpdate response = new ServerEntitiesUpdate();
		// The sequence starts at 0 and only grows, so a result still at 0 means no audit row was
		// handled and null is returned.
		response.sequence = 0L;
		response.delta = true;
		auditList.forEach(audit -> {
			Class<?> clazz = classByTableName.get(audit.table.toLowerCase());
			// The entity's simple class name chooses the target list field, for example a class
			// Item gives itemList. If ServerEntitiesUpdate has no such public field,
			// NoSuchFieldException skips the entity.
			String fieldName = StringUtils.lowerFirstChar(clazz.getSimpleName())
					+ "List";
			try {
				Field field = ServerEntitiesUpdate.class.getField(fieldName);
				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) field.get(response);
				if (list.isEmpty()) {
					list = new ArrayList<>();
					field.set(response, list);
				}
				Object o;
				// Entities with Integer ids need the audit row id narrowed with intValue; other id
				// types use rowId as stored.
				Object objectId = IdUtils.getIdClass(clazz) == Integer.class
						? audit.rowId.intValue()
						: audit.rowId;
				o = Backend
						.execute(new ReadShallowTransaction(clazz, objectId));
				// Draft orders, and positions whose order is a draft, are left out of the lists,
				// but their audit ids still advance the sequence.
				if (o instanceof OrderBase) {
					OrderBase order = (OrderBase) o;
					if (order.getOrderStatus() == OrderStatus.draft) {
						o = null;
					}
				} else if(o instanceof PositionBase) {
					PositionBase position = (PositionBase) o;
					if((position.getOrder() != null) && position.getOrder().getOrderStatus() 
							== OrderStatus.draft) {
						o = null;
					}
				}
				if (o != null) {
					list.add(o);
				}
				response.sequence = Math.max(response.sequence.longValue(),
						audit.id.longValue());
			} catch (NoSuchFieldException x) {
				// ignore exception
			} catch (Exception e) {
				// Failures other than a missing field are wrapped and reach handle, which answers
				// 500.
				throw new RuntimeException(e);
			}
			// Repeats the update from the try block so the sequence also advances when the field
			// lookup failed; for audits 5 and 7 the result is 7.
			response.sequence = Math.max(response.sequence.longValue(),
					audit.id.longValue());
		});
		return response.sequence.longValue() > 0 ? response : null;
	}

	/**
	 * Fetches the table map from the repository inside a Backend transaction; it requires the
	 * repository to be a SqlRepository.
	 */
	private static class TableByNameTransaction
			implements Transaction<Map<String, AbstractTable<?>>> {
		private static final long serialVersionUID = 1L;

		@Override
		public Map<String, AbstractTable<?>> execute() {
			SqlRepository repository = (SqlRepository) Backend.getInstance()
					.getRepository();
			return repository.getTableByName();
		}
	}

	/**
	 * Reads a single entity by class and id through LisheaneRepository.readDontLoadReferences
	 * rather than the default read, with isolation level NONE.
	 */
	@Isolation(Isolation.Level.NONE)
	public static class ReadShallowTransaction<ENTITY>
			extends ReadEntityTransaction<ENTITY> {

		private static final long serialVersionUID = 1L;

		public ReadShallowTransaction(Class<ENTITY> clazz, Object id) {
			super(clazz, id);
		}

		@Override
		public ENTITY execute() {
			LisheaneRepository repository = (LisheaneRepository) Backend
					.getInstance().getRepository();
			return (ENTITY) repository.readDontLoadReferences(getEntityClazz(), this.id);
		}
	}

	/**
	 * Stays null until the first getUpdate call fills it from TableByNameTransaction.
	 */
	private static Map<String, Class<?>> classByTableName;
	/**
	 * Maps each POST path segment to the transaction class that TangoRequestTransaction is built
	 * with.
	 */
	public static final LinkedHashMap<String, Class<? extends Transaction<?>>> transactionClasses = new LinkedHashMap<>();
	static {
		transactionClasses.put("stockTrx", StockTrxTransaction.class);
		transactionClasses.put("beginPicking", BeginPickingTransaction.class);
		transactionClasses.put("picking", PickingTransaction.class);
		transactionClasses.put("endPicking", EndPickingTransaction.class);
		transactionClasses.put("intaking", IntakingTransaction.class);
	}

	/**
	 * Answers every /tango/ request with 503, telling the caller to restart the server with
	 * auditing enabled; other paths get no response.
	 */
	public static class NoTangoRpcHttpHandler implements MjHttpHandler {

		public NoTangoRpcHttpHandler() {
		}

		@Override
		public void handle(MjHttpExchange exchange) {
			String path = exchange.getPath();
			if (!path.startsWith("/tango/")) {
				return;
			}
			exchange.sendResponse(503,
					"This server is not configured to support the tango requests. "
							+ "Restart server with auditing set to true",
					TEXT_PLAIN);
		}
	}

}

/*
 * Saves one DboBase object, inserting it when it has no id and updating it otherwise. An update is
 * guarded by an optimistic check on lastUpdate. execute calls preProcess first. For an existing id
 * it reads the stored id, lastUpdate and lastChangeUser and refuses to save if the stored
 * lastUpdate is newer than the object's. It then inserts, setting the new id on the object, or
 * updates. Unless reloading is turned off, it reads the row back, then passes the result to
 * postProcess. Subclasses hook in through preProcess, check, postProcess and checkQuery.
 */
package lish.backend.order;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.IdUtils;
import org.minimalj.util.resources.Resources;

public class SaveDboTransaction<DBO extends DboBase> implements Transaction<DBO> {
	private static final long serialVersionUID = 1L;

	protected final DBO dbo;
	protected final DBO dbo$;

	/**
	 * When true, execute returns a freshly read copy instead of the instance that was passed in.
	 */
	private boolean reload = true; 

	public SaveDboTransaction(DBO dbo) {
		this.dbo = Objects.requireNonNull(dbo);
		this.dbo$ = (DBO) Keys.of(dbo.getClass());
		// Only objects whose class equals that of their key instance are accepted.
		if (dbo.getClass() != dbo$.getClass()) {
			throw new IllegalArgumentException();
		}
	}

	public void setReload(boolean reload) {
		this.reload = reload;
	}
	
	public SaveDboTransaction<DBO> reload(boolean reload) {
		setReload(reload);
		return this;
	}
	
	@Override
	public final DBO execute() {
		preProcess(dbo);

		Object id = IdUtils.getId(this.dbo);
		if (id != null) {
			check(id);
		}
		boolean isNew = id == null;

		if (isNew) {
			id = insert(dbo);
			IdUtils.setId(dbo, id);
		} else {
			update(dbo);
		}

		// With reload off, the caller's own instance, with its id set, is what postProcess
		// receives and execute returns.
		DBO result = reload ? load(id) : dbo;
		try {
			return postProcess(result, id);
		} catch (Exception x) {
			// When postProcess fails on a new object, its id is cleared again, so the caller's
			// object does not keep the id from the insert.
			if (isNew) {
				IdUtils.setId(dbo, null);
			}
			throw x;
		}
	}

	protected void preProcess(DBO dbo) {
	}

	protected DBO postProcess(DBO dbo, Object id) {
		// by default nothing is done after insert/update. The object has the
		// id set (when inserted)
		return dbo;
	}

	protected DBO load(Object id) {
		return (DBO) read((dbo$.getClass()), id);
	}

	protected String checkQuery() {
		return "SELECT id, " + $(dbo$.lastUpdate) + ", " + $(dbo$.lastChangeUser) + " FROM " + $(dbo$.getClass()) + " WHERE id = ?";
	}

	final private void check(Object id) {
		// Up to 2 rows are requested, so a duplicate id is reported as well as a missing one;
		// anything other than exactly one row throws with the row count.
		List<DBO> list = sqlRepository().find((Class<DBO>) dbo$.getClass(), checkQuery(), 2, id);
		if (list.size() == 1) {
			DBO dbo = list.get(0);
			checkLastUpdate(dbo, this.dbo.lastUpdate);
			check(dbo);
		} else {
			throw new IllegalStateException(dbo$.getClass().getSimpleName() + " / " + id + " / " + list.size());
		}
	}

	final private void checkLastUpdate(DBO dbo, LocalDateTime expectedLastUpdate) {
		// The object's lastUpdate must be set. If the object has 10:00 and the stored row has
		// 10:05, the compare is negative and the save fails, naming the user who changed it if
		// known; an equal or older stored time passes.
		if (expectedLastUpdate.compareTo(dbo.lastUpdate) < 0) {
			String login = dbo.lastChangeUser != null ? (" von " + dbo.lastChangeUser.login) : "";
			String idString = IdUtils.getIdString(dbo);
			throw new RuntimeException(Resources.getString(dbo.getClass().getSimpleName()) + " mit id " + idString + " in Zwischenzeit verändert" + login);
		}
	}

	protected void check(DBO dbo) {
	}

}

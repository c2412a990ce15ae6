/*
 * Base for imports that run against a repository passed to execute. execute stores the repository
 * and then calls executeImport, so save and readOrNew can only be used during that call.
 */
package lish.backend.sync;

import lish.backend.order.SaveOrderTransaction;
import lish.model.common.Sync;
import lish.model.order.OrderBase;

import org.minimalj.repository.Repository;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.IdUtils;

public abstract class AbstractImport {
	protected Repository repository;

	/**
	 * Orders are saved through SaveOrderTransaction. Other objects are inserted when they have no
	 * id and updated otherwise, then read back. In every case the result is linked to extId
	 * through Sync.
	 */
	protected <T> T save(T object, Object extId) {
        T readObject;
		if (object instanceof OrderBase) {
			readObject = (T) new SaveOrderTransaction((OrderBase) object).execute();
		} else {
	        Object id = IdUtils.getId(object);
	        boolean insert = id == null;
	        if (insert) {
	            id = repository.insert(object);
	        } else {
	            repository.update(object);
	        }
	        readObject = (T) repository.read(object.getClass(), id);
		}
        Sync.save(repository, readObject, extId);
        return readObject;
    }

	public final void execute(Repository repository) {
		this.repository = repository;
		executeImport();
	}
	
	protected abstract void executeImport();
	
	/**
	 * Returns the object earlier synced under extId, or a new empty instance when there is none.
	 */
	protected <T> T readOrNew(Class<T> clazz, Object extId) {
	    T t = Sync.read(repository, clazz, extId);
	    if (t != null) {
	        return t;
	    } else {
	        return CloneHelper.newInstance(clazz);
	    }
	}
}

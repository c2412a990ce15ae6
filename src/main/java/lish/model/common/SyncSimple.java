/*
 * Records which local row an external record with an Integer id was synchronized into. The kind of
 * entity is stored as a `SyncClass` constant instead of a table name. The constant is derived from
 * the class's simple name with its first letter lowered. `insert` creates a mapping and `update`
 * moves its `lastSynchronized` forward. `get` and `read` go from kind plus external id to the
 * local row, and `getExt` goes the other way, from a local object to its mapping. Each lookup
 * expects at most one match and throws IllegalStateException when it finds more.
 */
package lish.model.common;

import java.time.LocalDateTime;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

@Comment("Eine abgespeckte Version von Sync: die externe Id ist immer Integer")
public final class SyncSimple {

    public static final SyncSimple $ = Keys.of(SyncSimple.class);

    /**
     * Constant names must equal the lowered simple class names, because `getSyncClass` finds them
     * with `valueOf`; a class not listed here makes that lookup throw IllegalArgumentException.
     */
    public enum SyncClass {
        article, articleGroup, sale,
        stock, stockPlace,
        person, project,
        account, invoice, user
    }

    public Long id;

    @NotEmpty
    public SyncClass syncClass;

    @NotEmpty
    public Long rowId;

    @NotEmpty
    public Integer extId;

    @NotEmpty
    @Size(8)
    @Comment("Falls die externe Entität ein lastUpdateAt hat wird jener Wert übernommen. Sonst wird der Zeitpunkt der Synchronisation verwendet")
    public LocalDateTime lastSynchronized;

    /**
     * Derives the kind from the object's runtime class and stamps the mapping with the current
     * time through the overloads below.
     */
    public static <T> void insert(Repository repository, T object, Integer extId) {
        final SyncClass syncClass = getSyncClass(object.getClass());
        insert(repository, object, syncClass, extId);
    }

    public static <T> void insert(Repository repository, T object, SyncClass syncClass, Integer extId) {
        insert(repository, object, syncClass, extId, LocalDateTime.now());
    }

    /**
     * Inserts without looking for an existing mapping, so a second insert for the same kind and
     * external id makes later `get` calls throw IllegalStateException.
     */
    public static <T> void insert(Repository repository, T object, SyncClass syncClass, Integer extId, LocalDateTime lastSynchronized) {
        final SyncSimple s = new SyncSimple();
        s.syncClass = syncClass;
        s.rowId = getRowId(object);
        s.extId = extId;
        s.lastSynchronized = lastSynchronized;
        repository.insert(s);
    }

    /**
     * Same widening as in Sync: an Integer id of 42 is stored as 42L, and any other id type throws
     * IllegalArgumentException.
     */
    public static Long getRowId(Object object) {
        Object id = IdUtils.getId(object);
        if (id instanceof Long) {
            return (Long) id;
        } else if (id instanceof Integer) {
            return ((Integer) id).longValue();
        } else {
            throw new IllegalArgumentException("Illegal class of id for " + object.getClass().getSimpleName());
        }
    }

    public static <T> void update(Repository repository, T object, Integer extId) {
        update(repository, object, extId, LocalDateTime.now());
    }

    /**
     * The mapping is looked up by the object's class and external id, so it must have been
     * inserted earlier; only `lastSynchronized` is changed.
     */
    public static <T> void update(Repository repository, T object, Integer extId, LocalDateTime lastSynchronized) {
        SyncSimple s = get(repository, object.getClass(), extId);
        s.lastSynchronized = lastSynchronized;
        repository.update(s);
    }

    public static SyncSimple get(Repository repository, Class<?> clazz, Integer extId) {
        final SyncClass syncClass = getSyncClass(clazz);
        return get(repository, syncClass, extId);
    }

    public static SyncSimple get(Repository repository, SyncClass syncClass, Integer extId) {
        List<SyncSimple> syncs = repository.find(SyncSimple.class, By.field($.syncClass, syncClass).and(By.field($.extId, extId)));
        if (syncs.isEmpty()) {
            return null;
        } else if (syncs.size() > 1) {
            throw new IllegalStateException(syncs.size() + " syncs for " + syncClass + ", extId: " + extId);
        } else {
            return syncs.get(0);
        }
    }

    /**
     * Reverse lookup from a local object to its mapping; a null object gives null.
     */
    public static SyncSimple getExt(Repository repository, Object object) {
        if (object == null) {
            return null;
        }
        // `ViewUtils.resolve` maps a view class to the entity class it stands for, so a view
        // object finds the same kind as the full entity.
        final SyncClass syncClass = getSyncClass(ViewUtils.resolve(object.getClass()));
        Object id = IdUtils.getId(object);
        // `rowId` is stored as Long, so an Integer id is widened before the query; otherwise 42
        // would be compared against 42L.
        if (id instanceof Integer i) {
            id = i.longValue();
        }
        List<SyncSimple> syncs = repository.find(SyncSimple.class, By.field($.syncClass, syncClass).and(By.field($.rowId, id)));
        if (syncs.isEmpty()) {
            return null;
        } else if (syncs.size() > 1) {
            throw new IllegalStateException(syncs.size() + " syncs for " + syncClass + ", id: " + id);
        } else {
            return syncs.get(0);
        }
    }

    public static <T> T read(Repository repository, Class<T> clazz, Integer extId) {
        return read(repository, clazz, getSyncClass(clazz), extId);
    }

    /**
     * Taking the kind explicitly lets a caller load a class whose simple name does not match a
     * `SyncClass` constant.
     */
    public static <T> T read(Repository repository, Class<T> clazz, SyncClass syncClass, Integer extId) {
        final SyncSimple sync = get(repository, syncClass, extId);
        if (sync != null) {
            return repository.read(clazz, sync.rowId);
        } else {
            return null;
        }
    }

    /**
     * For example, class `StockPlace` gives "stockPlace", which resolves to
     * `SyncClass.stockPlace`.
     */
    public static SyncClass getSyncClass(Class<?> clazz) {
        return SyncClass.valueOf(StringUtils.lowerFirstChar(clazz.getSimpleName()));
    }
}

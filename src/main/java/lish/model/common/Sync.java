/*
 * Maps a record in an external system to the local row it was synchronized into, keyed by the
 * local table name plus the external id stored as text. `save` either refreshes `lastSynchronized`
 * on an existing mapping or inserts a new one. `get` finds the single mapping for a class and
 * external id, and `read` uses its `rowId` to load the local object. `save`, `get` and `read` cast
 * the repository to `SqlRepository` to turn a class into its table name, so they need an
 * SQL-backed repository.
 */
package lish.model.common;

import java.time.LocalDateTime;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.util.IdUtils;

public final class Sync {

    /**
     * Key object used to name fields in `By.field` criteria, as in `get` below.
     */
    public static final Sync $ = Keys.of(Sync.class);

    public Long id;

    @Size(100)
    @NotEmpty
    public String table;

    @NotEmpty
    public Long rowId;

    @Size(255)
    @NotEmpty
    public String extId;

    @Size(12)
    @Comment("Der Zeitstämpfel, den das Objekt trug als es das letzte mal synchronisiert wurde.")
    public LocalDateTime extTimestamp;

    @Size(255)
    @Comment("Der Hash Wert, den das Object hatte als es das letzte mal synchronisiert wurde.")
    public String extHash;

    @NotEmpty
    public LocalDateTime lastSynchronized;

    /**
     * When a mapping already exists, only `lastSynchronized` changes; `rowId`, `extTimestamp` and
     * `extHash` keep their stored values.
     */
    public static <T> void save(Repository repository, T object, Object extId) {
        Sync s = get(repository, object.getClass(), extId);
        if (s != null) {
            s.lastSynchronized = LocalDateTime.now();
            repository.update(s);
        } else {
            s = new Sync();
            s.table = ((SqlRepository) repository).name(object.getClass());
            s.rowId = getRowId(object);
            s.extId = extId.toString();
            s.lastSynchronized = LocalDateTime.now();
            repository.insert(s);
        }
    }

    /**
     * Widens an Integer id to Long, so an id of 42 becomes 42L; any other id type, for example a
     * String, throws IllegalArgumentException.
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

    /**
     * The external id is matched through `toString()`, so Integer 7 and String "7" find the same
     * mapping. No match gives null, and more than one match throws IllegalStateException.
     */
    public static Sync get(Repository repository, Class<?> clazz, Object extId) {
        String table = ((SqlRepository) repository).name(clazz);
        List<Sync> syncs = repository.find(Sync.class, By.field($.table, table).and(By.field($.extId, extId.toString())));
        if (syncs.isEmpty()) {
            return null;
        } else if (syncs.size() > 1) {
            throw new IllegalStateException(syncs.size() + " syncs for table " + table + ", extId: " + extId);
        } else {
            return syncs.get(0);
        }
    }

    /**
     * Returns null when no mapping exists for this class and external id; otherwise it loads the
     * local object by the stored row id.
     */
    public static <T> T read(Repository repository, Class<T> clazz, Object extId) {
        Sync sync = get(repository, clazz, extId);
        if (sync != null) {
            return repository.read(clazz, sync.rowId);
        } else {
            return null;
        }
    }
}

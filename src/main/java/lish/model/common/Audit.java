/*
 * Entry pointing at a single row by table name, up to 100 characters, and row id, with its own
 * Long id.
 */
package lish.model.common;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public final class Audit {
	public static final Audit $ = Keys.of(Audit.class);

	public Long id;

	@NotEmpty
	@Size(100)
	public String table;

	@NotEmpty
	public Long rowId;

	public Audit() {
	}
}

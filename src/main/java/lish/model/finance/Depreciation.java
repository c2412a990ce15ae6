/*
 * Persistent entity that holds only an id and its key object.
 */
package lish.model.finance;

import org.minimalj.model.Keys;

public class Depreciation {
    public static final Depreciation $ = Keys.of(Depreciation.class);

    public int id;
}

/*
 * Dunning-level code that adds an overdue-day count to the common code fields.
 */
package lish.model.finance;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;

@Comment("Mahnstufe")
public class DunningLevel extends Code {
    public static final DunningLevel $ = Keys.of(DunningLevel.class);

    public Integer id;
    public Integer overdueDays;

}

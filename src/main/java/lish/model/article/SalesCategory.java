/*
 * Code entity for sales categories that adds only an integer id.
 */
package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

public class SalesCategory extends Code {
    public static final SalesCategory $ = Keys.of(SalesCategory.class);

    public Integer id;

}

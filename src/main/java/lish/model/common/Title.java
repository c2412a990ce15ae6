/*
 * Adds an Integer id to the inherited `Code` type.
 */
package lish.model.common;

import org.minimalj.model.Keys;

public class Title extends Code {
    public static final Title $ = Keys.of(Title.class);

    public Integer id;
}

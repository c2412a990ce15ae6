/*
 * Header and footer texts, up to 1023 characters each, kept for one two-letter language and one
 * order type.
 */
package lish.model.common;

import lish.model.order.OrderView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

public class TextTemplate extends Dbo implements org.minimalj.model.Code {

    public static final TextTemplate $ = Keys.of(TextTemplate.class);

    public Integer id;

    @Size(2)
    @NotEmpty
    public String language;

    @NotEmpty
    @Comment("Nur Ableitungen von Order machen Sinn, also nicht AccountTrx oder Contact")
    public OrderView.OrderType orderType;

    @Size(1023)
    public String header;

    @Size(1023)
    public String footer;

}

/*
 * Records one quantity movement typed by free text, with its date, a person, the quantity and the
 * part of it already done.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;

public class ArticleQtyTrx {
	public static final ArticleQtyTrx $ = Keys.of(ArticleQtyTrx.class);

	@Size(255)
	public String type;

	public LocalDate date;
	
	public PersonView person;

	public BigDecimal qty;
	public BigDecimal qtyDone;
}

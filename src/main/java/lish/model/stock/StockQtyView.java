/*
 * Read-only row of the stock overview that joins a stock quantity with its article, stock place
 * and charge details. Besides the stored columns, it formats the quantity together with its unit:
 * getUnit builds the pack-size and unit text, and getQtyUnit puts the rendered quantity in front
 * of it.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.model.article.ArticleUnit;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

/**
 * Eine Zeile der Bestandsübersicht: ein Bestand (StockQty) mit den Angaben
 * zu Artikel, Lager, Lagerplatz und Charge (gelesen mit StockQtyViewLoader).
 */
public class StockQtyView implements View<StockQty> {

	public static final StockQtyView $ = Keys.of(StockQtyView.class);

	@Comment("Id des StockQty. Falls nicht nach Chargen aufgeteilt die kleinste Id der zusammengezählten")
	public Long id;

	public Integer articleId;

	@Comment("Das Lager, in dem der Lagerplatz liegt")
	public Integer stockId;

	@Comment("Der spezifische Lagerplatz (StockQty.stock)")
	public Integer stockPlaceId;

	@Size(255)
	@Width(150)
	public String stockName;

	@Size(255)
	@Width(150)
	public String stockPlaceName;

	@Size(255)
	public String barcode;

	@Size(255)
	@Width(70)
	public String number;

	@Size(255)
	@Width(250)
	public String name;

	@Size(255)
	public String variant;

	public ArticleUnit articleUnit;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Anzahl Artikel in einer Verpackungseinheit. Leer, wenn der Artikel keine Verpackungseinheit ist")
	public BigDecimal partQty;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	public Long chargeId;

	@Size(255)
	@Width(150)
	public String chargeNumber;

	@Size(255)
	@Width(150)
	public String serialNumber;

	public LocalDate expiryDate;

	public LocalDate entryDate;

	public String getUnit() {
		StringBuilder s = new StringBuilder();
		// A pack size of exactly one is left out. Because compareTo is used, 1.000 also counts as
		// one. Numbers are rendered with the precision of partQty's Decimal annotation.
		if (partQty != null && partQty.compareTo(BigDecimal.ONE) != 0) {
			s.append(Rendering.render(partQty, Keys.getProperty($.partQty)));
		}
		if (articleUnit != null) {
			if (s.length() > 0) {
				s.append(" ");
			}
			s.append(articleUnit.render());
		}
		return s.toString();
	}

	@Width(100)
	public StringBuilder getQtyUnit() {
		if (Keys.isKeyObject(this)) {
			// On the key object this returns a method key depending on qty, partQty and
			// articleUnit, the inputs of the text.
			return Keys.methodOf(this, "qtyUnit", qty, partQty, articleUnit);
		}
		StringBuilder s = new StringBuilder();
		s.append(Rendering.render(qty, Keys.getProperty($.qty)));
		String unit = getUnit();
		if (!unit.isEmpty()) {
			// The " x " separator appears only when a pack size is shown: qty 3 with partQty 6
			// gives "3 x 6" plus the unit, and qty 3 with partQty 1 or null gives "3", a space and
			// the unit. An empty unit appends nothing.
			s.append(partQty != null && partQty.compareTo(BigDecimal.ONE) != 0 ? " x " : " ").append(unit);
		}
		return s;
	}
}

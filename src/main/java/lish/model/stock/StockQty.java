/*
 * The quantity of an article or packaging unit on one specific stock place, optionally per charge.
 * The static methods merge such rows into cloned totals: by place and charge, by charge, or by
 * place. The last two also set itemText for display. render shows itemText or falls back to
 * toString, and positionArticle supplies the unit for quantity text.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import lish.model.article.Article;
import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class StockQty implements Rendering {

	public static final StockQty $ = Keys.of(StockQty.class);

	public Long id;

	@NotEmpty
	@Comment("Der spezifische Lagerplatz, nicht das Lager.") 
	public Stock.StockRef stock;
	
	@NotEmpty
	@Comment("Kann ein Artikel oder eine Verpackungseinheit sein")
	public Article.ArticleRef article;
	
	public ArticleCharge articleCharge;
	
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Anzahl Artikel. Wenn der Artikel eine Verpackungseinheit ist wird hier die Anzahl VE angezeigt, für die Anzahl Artikel muss somit noch multipliziert werden")
	public BigDecimal qty;

	/**
	 * Not persisted; StockQtySelection.of sets it so getQtyUnit can add the article's unit.
	 */
	public transient Position.PositionArticle positionArticle;
	
	@Size(63000)
	public transient String itemText;

	@Size(63000)
	public transient String itemDescription;
	
	/**
	 * Returns the warehouse containing the place, not the place itself.
	 */
	public Stock.StockRef getStock() {
		return stock != null ? stock.getStock() : null;
	}
	
	@Override
	public CharSequence render() {
		return !StringUtils.isEmpty(this.itemText) ? itemText : this.toString();
	}
	
	public CharSequence renderDescription() {
		return itemDescription;
	}
	
	public String getQtyString() {
		return Rendering.render(qty, Keys.getProperty($.qty)).toString();
	}

	public String getQtyUnit() {
		StringBuilder s = new StringBuilder();

		s.append(Rendering.render(qty, Keys.getProperty($.qty)));

		// The unit is added after a space only when the linked article has one; otherwise just the
		// quantity is shown.
		if (positionArticle != null && positionArticle.articleBase.articleUnit != null) {
			s.append(" ").append(positionArticle.articleBase.articleUnit.render());
		}
		return s.toString();
	}
	
	public String createItemText() {
		return stock.render() + " (" + getQtyString() + ")";
	}

	public String createItemTextFromStock() {
		String itemText = "";
		if (stock != null) {
			itemText = stock.render();	
		}
		return itemText;
	}

	public String createItemTextFromCharge() {
		String itemText = "";

		if (articleCharge != null) {
			// A serial number is returned alone, without quantity text.
			if (articleCharge.serialNumber != null) {
				return articleCharge.serialNumber;
			} else if (articleCharge.charge != null) {
				itemText += articleCharge.charge;
			}
		}

		String availableText = getQtyUnit();
		
		// For example, charge "L12" gives "L12 (qty and unit)", and a row without a charge shows
		// only the quantity and unit.
		if (itemText.isEmpty()) {
			itemText = availableText;
		} else {
			itemText += " (" + availableText + ")";
		}
		
		return itemText;
	}
	

	public String createSearchText() {
		String itemText = stock.render();

		if (articleCharge != null) {
			itemText += ": ";
			itemText += articleCharge.charge;
		}

		itemText += " (" + this.getQtyString() + ")";

		return itemText;
	}
	
	private boolean sameCharge(StockQty stockQty) {
		// Different articles never match. If either side has no charge, the same article counts as
		// the same charge; otherwise the charge texts are compared, not their ids.
		if (!EqualsHelper.equalsById(this.article, stockQty.article)) {
			return false;
		} else if (this.articleCharge != null && stockQty.articleCharge != null) {
			return StringUtils.equals(this.articleCharge.charge, stockQty.articleCharge.charge);
		} else {
			return true;
		}
	}

	public static List<StockQty> groupByArticleAndCharge(List<StockQty> list) {
		// Lists of zero or one row are returned unchanged, not cloned; longer lists get clones, so
		// summing never changes the input rows.
		if (list.size() > 1) {
			List<StockQty> result = new ArrayList<>();
			outer:
			for (StockQty stockQty : list) {
				for (StockQty s : result) {
					if (s.stock.id.equals(stockQty.stock.id) && s.sameCharge(stockQty)) {
						// A later row with a null qty adds nothing to the group total.
						if (stockQty.qty != null) {
							s.qty = s.qty.add(stockQty.qty);
						}
						continue outer;
					}
				}
				// The first row of each group is cloned and gathers the totals of later matches.
				result.add(CloneHelper.clone(stockQty));
			}
			return result;
		}
		return list;
	}

	public static List<StockQty> groupByCharge(List<StockQty> list) {
		List<StockQty> groupped = group(list, (sq1, sq2) -> sq1.sameCharge(sq2));

		// The text is built after summing, so it shows the group total.
		groupped.forEach(sq -> sq.itemText = sq.createItemTextFromCharge());
		
		return groupped;
	}

	public static List<StockQty> groupByStock(List<StockQty> list) {
		List<StockQty> groupped = group(list, (sq1, sq2) -> sq1.stock.id.equals(sq2.stock.id));

		groupped.forEach(sq -> sq.itemText = sq.createItemTextFromStock());
		
		return groupped;

	}
	
	/**
	 * Unlike groupByArticleAndCharge, this clones even a single row and returns an empty list for
	 * null input. Each later matching row's qty is added into the first row's clone, so the result
	 * keeps the input order of first appearance.
	 */
	private static List<StockQty> group(List<StockQty> list, BiFunction<StockQty, StockQty, Boolean> groupBy) {
		if (list != null) {
			List<StockQty> result = new ArrayList<>();
			outer:
			for (StockQty stockQty : list) {
				for (StockQty s : result) {
					if (groupBy.apply(stockQty, s)) {
						s.qty = s.qty.add(stockQty.qty);
						continue outer;
					}
				}
				result.add(CloneHelper.clone(stockQty));
			}
			return result;
		} else {
			return List.of();
		}
	}

}

/*
 * Builds the list of stock places from which one article can be booked, and picks a default if it
 * can. `of` reads the article's stock quantities ordered by stock and charge, and merges rows with
 * the same place and charge. It drops picking-cart places and, if a stock is given, places in
 * other stocks. It then preselects the first entry holding at least the requested quantity, or
 * else the only entry. The query methods look at the offered values so callers can tell whether a
 * choice is still needed.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.model.order.Position;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;

/**
 * Ein Entscheider ob und wo ein Positioneintrag automatisch gebucht werden kann
 */
public class StockQtySelection extends Selection<StockQty> {

	public StockQtySelection() {
		this(null, null);
	}

	/**
	 * Throws when the list holds exactly one value that is not the selected object (compared by
	 * reference), so a single-entry selection always comes preselected; a null list skips the
	 * check.
	 */
	public StockQtySelection(StockQty selectedValue, List<StockQty> values) {
		super(selectedValue, values);
		if (values != null && values.size() == 1 && selectedValue != values.get(0)) {
			throw new IllegalArgumentException("Bei nur einem Lagerplatz muss dieser vorselektiert sein");
		}
	}
	
	/**
	 * @param fromStock Wenn gesetzt, werden nur StockQty aus diesem Lager berücksichtigt
	 * @param qty Legt fest, ab welchem StockQty-Bestand eine Selection einfach vorgenommen werden kann
	 */
	public static StockQtySelection of(Position.PositionArticle article, Stock.StockRef fromStock, BigDecimal qty) {
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id).order(StockQty.$.stock).order(StockQty.$.articleCharge));
		// Rows with the same place, article and charge become one cloned row with summed qty; for
		// example, rows of 3 and 4 on the same place and charge become one row of 7.
		stockQtys = StockQty.groupByArticleAndCharge(stockQtys);
		StockQty selectedValue = null;
		List<StockQty> items = new ArrayList<>();
		for (StockQty stockQty : stockQtys) {
			// The filter compares by id the stock that contains the place, not the place itself.
			if (fromStock == null || EqualsHelper.equalsById(stockQty.getStock(), fromStock)) {
				if (stockQty.stock.type == Stock.StockType.picking) {
					continue;
				}
				// Links the entry to the article so getQtyUnit can add the article's unit to the
				// quantity text.
				stockQty.positionArticle = article;
				items.add(stockQty);
				// The first entry, in stock and charge order, whose qty is at least the request
				// wins; for example, a request of 5 against places holding 2, then 6, selects the
				// 6. A null request never preselects by quantity.
				if (selectedValue == null && qty != null) {
					if (stockQty.qty.compareTo(qty) >= 0) {
						selectedValue = stockQty;
					}
				}
			}
		}
		// This fallback keeps the constructor's rule that a lone entry must be selected.
		if (selectedValue == null && items.size() == 1) {
			selectedValue = items.get(0);
		} 
		return new StockQtySelection(selectedValue, items);
	}
 
	public Stock.StockRef getStock() {
		return selectedValue != null ? selectedValue.stock : null;
	}
	
	public boolean stockQtyEmpty() {
		return this.values.isEmpty();
	}

	public boolean exactOne() {
		return values.size() == 1;
	}

	public boolean charges() {
		return values.stream().anyMatch(s -> s.articleCharge != null && s.articleCharge.isCharge());
	}

	/**
	 * Returns true as soon as a value's place id differs from the first value's; empty and
	 * single-value lists give false.
	 */
	public boolean moreThanOneStock() {
		Stock.StockRef stock = null;
		for (StockQty stockQty : values) {
			if (stock == null) {
				stock = stockQty.stock;
			} else {
				if (!stock.id.equals(stockQty.stock.id)) return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the first charge seen for each place id and reports a later value on the same place
	 * whose charge id differs; values without a charge are ignored.
	 */
	public boolean moreThanOneChargeForStock() {
		Map<Integer, ArticleCharge> chargeByStockId = new HashMap<>();

		for (StockQty stockQty : values) {
			if (stockQty.articleCharge != null) {
				if (!chargeByStockId.containsKey(stockQty.stock.id)) {
					chargeByStockId.put(stockQty.stock.id, stockQty.articleCharge);
				} else {
					if (!chargeByStockId.get(stockQty.stock.id).id.equals(stockQty.articleCharge.id)) return true;
				}
			}
		}
		return false;
	}
}

/*
 * Edits sale and purchase orders for the order types of a subclass, starting from either a copy of
 * the selected order or a new one. `createObject` chooses the starting object, and
 * `initializeObject` and `initializePositions` fill in the derived fields before the form opens.
 * `run` may first ask for the user's own postal address and then continue into the normal editor
 * flow. `validate` runs the inherited checks and then the order checks in `validateOrder`.
 * `StockAvailableTransaction` computes the stock quantity of an article, either through SQL or by
 * filtering entities in memory.
 */
package lish.frontend.order;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lish.LisheaneAuthentication;
import lish.frontend.admin.SettingsEditor;
import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.finance.BusinessYear;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.Position;
import lish.model.purchase.Bill;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public abstract class OrderEditor<ORDER extends Order<ORDER, POS>, POS extends Position<POS, ORDER>> extends AbstractOrderEditor<ORDER, POS> {
	/**
	 * Orders in other statuses are not offered to this editor by `accept`.
	 */
	private static Set<OrderStatus> EDITABLE_ORDER_STATUS = Set.of(OrderStatus.draft, OrderStatus.sent, OrderStatus.open, OrderStatus.partly, OrderStatus.processing);
	
	public static final int COLUMN_WIDTH = 40;

	/**
	 * Keys objects of the order and position types, used for form creation, instantiation by class
	 * and validation message keys.
	 */
	private final ORDER $;
	private final POS position$;

	public OrderEditor(ORDER keys, POS positionKeys) {
		this.$ = keys;
		this.position$ = positionKeys;
	}

	@Override
	protected Object[] getNameArguments() {
		return new Object[] { Resources.getString($.getClass()) };
	}

	@Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		return status != null && $.getClass().isAssignableFrom(clazz) && EDITABLE_ORDER_STATUS.contains(status);
	}

	/**
	 * The check applies only when the settings require an article on sale positions. With no
	 * active articles it shows one of two messages, depending on whether inactive articles exist,
	 * and returns false.
	 */
	public static boolean assertArticleAvailable() {
		if (Settings.get().salePositionArticleNotEmpty) {
			long count = Backend.count(Article.class, Article.$.active());
			if (count == 0) {
				long countIncludingInactive = Backend.count(Article.class, By.all());
				if (countIncludingInactive > 0) {
					Frontend.showMessage(Resources.getString("OrderEditor.noActiveArticles"));
				} else {
					Frontend.showMessage(Resources.getString("OrderEditor.noArticles"));
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public void run() {
		// Bills skip the address prompt. The user flag is cleared before the prompt opens, so the
		// prompt appears at most once, and the editor starts from the callback after the settings
		// editor finishes.
		if (!(this.$ instanceof Bill) && !Settings.get().isOwnAddressComplete() && LisheaneAuthentication.getUser().askForPostalAddress) {
			LisheaneAuthentication.getUser().askForPostalAddress = false;
			new SettingsEditor.AddressSettingsEditor().run(result -> OrderEditor.super.run());
		} else {
			super.run();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ORDER getObject() {
		return (ORDER) super.getObject();
	}

	@Override
	protected Form<ORDER> createForm() {
		return new OrderForm<>($, true);
	}

	@Override
	public int getMinWidth() {
		return 1600;
	}

	@Override
	public int getHeight() {
		return 900;
	}

	protected final List<POS> getPositions() {
		return getObject().positions;
	}

	@Comment("Menge eines Artikels im Lager. Falls subtractReserved wird die auf Auftr\u00e4gen reservierte Menge subtrahiert")
	public static record StockAvailableTransaction(Position.PositionArticle article, Stock.StockRef stock, boolean subtractReserved) implements Transaction<BigDecimal> {
		private static final long serialVersionUID = 1L;

		public StockAvailableTransaction(Position.PositionArticle article, Order<?, ?> order) {
			// Uses the delivery's source stock of a `Sale` when it has one, otherwise null, which
			// sums over all stocks. Reserved quantities are always subtracted.
			this(article, order instanceof Sale sale && sale.delivery != null ? sale.delivery.fromStock : null, true);
		}

		@Override
		public BigDecimal execute() {
			BigDecimal inStock;
			// With the SQL repository the sum is built as a query from the names returned by
			// `$(...)`. Otherwise matching `StockQty` entities are loaded and summed in memory.
			if (repository() instanceof LisheaneRepository) {
				LisheaneRepository sqlRepository = (LisheaneRepository) repository();

				String query = "SELECT SUM(sq." + $(StockQty.$.qty) + ") FROM " + $(StockQty.class) + " sq";
				String articleWhereClause = " sq." + $(StockQty.$.article) + " = ?";

				if (stock != null) {
					if (stock.isStock()) {
						query = query + " WHERE sq." + $(StockQty.$.stock) + " = ? AND" + articleWhereClause;
						inStock = sqlRepository.sum(query, stock.id, article.id);
					} else {
						query = query + ", " + $(Stock.class) + " s WHERE sq." + $(StockQty.$.stock) + " = s.id AND s." + $(Stock.$.stock) + " = ? AND" + articleWhereClause;
						inStock = sqlRepository.sum(query, stock.id, article.id);
					}
				} else {
					query = query + " WHERE" + articleWhereClause;
					inStock = sqlRepository.sum(query, article.id);
				}
			} else {
				Stream<StockQty> stockQtys = repository().find(StockQty.class, By.field(StockQty.$.article, article)).stream();
				if (stock != null) {
					stockQtys = stockQtys.filter(sq -> sq.stock != null && sq.stock.getStock() != null && stock.id.equals(sq.stock.getStock().id));
				}
				inStock = LisheaneRepository.sum(stockQtys, sq -> sq.qty);
			}

			// Reserved means quantities on positions of sales still open. For example, 10 in stock
			// and 3 on open sales gives 7.
			if (subtractReserved) {
				BigDecimal reservedQty = null;
				if (repository() instanceof LisheaneRepository) {
					LisheaneRepository sqlRepository = (LisheaneRepository) repository();

					String query = "SELECT SUM(sp." + $(SalePosition.$.qty) + ") FROM " + $(SalePosition.class) + " sp, " + $(Sale.class)
							+ " s WHERE sp." + $(SalePosition.$.article) + " = ? AND sp." + $(SalePosition.$.sale) + " = s.id AND s." + $(Sale.$.status) + " = " + $(Sale.SaleStatus.open);

					reservedQty = sqlRepository.sum(query, article.id);
				} else {
					List<SalePosition> salePositions = repository().find(SalePosition.class, By.field(SalePosition.$.article, article));
					reservedQty = LisheaneRepository.sum(salePositions.stream().filter(sp -> sp.sale.status == Sale.SaleStatus.open), sp -> sp.qty);
				}

				return inStock.subtract(reservedQty);
			}

			return inStock;
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	protected final ORDER createObject() {
		Object selectedOrder = getSelectedOrder();
		if (selectedOrder != null && $.getClass().isAssignableFrom(selectedOrder.getClass())) {
			ORDER order = (ORDER) selectedOrder;
			if (order.id != null) {
				order = (ORDER) CloneHelper.clone(order);
				initializeObject(order, false);
				return order;
			} else {
				initializeObject(order, true);
				return order;
			}
		} else {
			ORDER order = (ORDER) CloneHelper.newInstance($.getClass());
			order.init();
			initializeObject(order, true);
			return order;
		}
	}

	@SuppressWarnings("unchecked")
	protected void initializeObject(ORDER order, boolean isNew) {
		// Keeps the status from before editing, and `qtyBeforeEdit` does the same for each
		// position, so later code can compare against the values as they were loaded.
		order.oldStatus = order.getOrderStatus();
		if (isNew)
			order.value = BigDecimal.ZERO;
		order.vatYear = Vat.guessVatYear(order);
		if (!VatMethod.hasVat(order))
			order.vatPercent = BigDecimal.ZERO;
		order.hasMoreThanOneVat = order.calcHasMoreThanOneVat();
		order.hasStockables = order.calcHasStockables();

		for (POS p : order.positions) {
			p.qtyBeforeEdit = p.qty;
			p.updateQtyAvailable();
		}

		// The address line is filled from the person only for new orders, so an existing order
		// keeps its stored address.
		if (isNew && order.getPerson() != null) {
			order.address = order.getPerson().address.toLine();
		}
		order.sendAddress = order.sendAddress(order.getPerson());

		initializePositions(order, isNew);

		// Cleared so the edited copy carries no related orders from its source.
		order.relatedOrders = null;
	}

	@SuppressWarnings("unchecked")
	protected void initializePositions(ORDER order, boolean isNew) {
		// An empty order gets one article position numbered 1 with the order's default VAT.
		// Existing positions are sorted by their natural order.
		if (order.positions.isEmpty()) {
			POS position = (POS) CloneHelper.newInstance(position$.getClass());
			position.setOrder(order);
			position.pos = 1;
			position.type = Position.PositionType.article;
			position.vatPercent = order.getDefaultVatPercent();

			order.positions.add(position);
		} else {
			Collections.sort(order.positions);
		}
	}

	/**
	 * Recomputes availability for every position and then signals the change so the form
	 * refreshes.
	 */
	protected void updateQtyAvailable() {
		getObject().positions.forEach(p -> p.updateQtyAvailable());
		objectChanged();
	}

	@Override
	protected final void validate(ORDER object, List<ValidationMessage> validationMessages) {
		super.validate(object, validationMessages);
		validateOrder(object, validationMessages);
	}

	protected void validateOrder(ORDER object, List<ValidationMessage> validationMessages) {
		Validation.validateNotEmpty(object, validationMessages, object.getKeys().getOrderStatus());

		validatePersonNotEmpty(object, validationMessages);
		validateAddressNotEmpty(object, $.address, validationMessages);
		validateDate(object, validationMessages);
	}

	protected final void validatePersonNotEmpty(ORDER order, List<ValidationMessage> validationMessages) {
		if (order.getPerson() == null) {
			validationMessages.add(Validation.createEmptyValidationMessage($.getPerson()));
		}
	}

	/**
	 * A null line is accepted; only a line that parses into an empty `Address` is reported, under
	 * the given key.
	 */
	protected final void validateAddressNotEmpty(ORDER object, String key, List<ValidationMessage> validationMessages) {
		String line = (String) Keys.getProperty(key).getValue(object);
		if (line != null) {
			Address address = Address.of(line);
			if (address.isEmpty()) {
				validationMessages.add(Validation.createEmptyValidationMessage(key));
			}
		}
	}

	/**
	 * An order dated in a business year that is no longer open cannot be saved.
	 */
	protected void validateDate(ORDER order, List<ValidationMessage> validationMessages) {
		if (!BusinessYear.openAt(order.date))
			validationMessages.add(new ValidationMessage($.date, "Datum nicht mehr m\u00f6glich (Gesch\u00e4ftsjahr abgeschlossen)"));
	}

}

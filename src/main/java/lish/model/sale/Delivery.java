/*
 * Represents a delivery order built from a Sale. deliveryFromSale copies the sale's header and
 * status and turns each article position into DeliveryPosition objects that point back to the new
 * delivery. For picking, findStockTrxs sums the picking stock transactions of each position into
 * pickedQty, remainingQty and a default selectedQty. After the user edits those quantities,
 * validate checks that all parts of one bundle use the same fraction. postProcess then turns the
 * selection into a cloned delivery holding only positions with a nonzero selected quantity, split
 * into one-piece positions when serial numbers are given.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.backend.stock.RelatedStockTrxLoader;
import lish.frontend.order.Calculation;
import lish.frontend.sale.DeliveryEditor;
import lish.frontend.sale.DeliveryPage;
import lish.frontend.sale.InvoiceCreator;
import lish.frontend.stock.DeliveryDeleteEditor;
import lish.frontend.stock.DeliveryStornoCreator;
import lish.frontend.stock.PickingEditor;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.admin.User;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class Delivery extends OrderBase<Delivery, DeliveryPosition> implements OrderBase.OrderWithTexts, Rendering, Validation {
	/**
	 * Key object used to reference properties such as $.status or $.positions in validation
	 * messages and editors.
	 */
	public static final Delivery $ = Keys.of(Delivery.class);

	@NotEmpty
	public Sale sale;

	public static enum DeliveryStatus {
		draft, open, processing, closed, cancelled
	}

	@NotEmpty
	@Comment("Status 'tbd' darf keine Positionen besitzen")
	public DeliveryStatus status = DeliveryStatus.open;
	public DeliveryCondition deliveryCondition;
	@Comment("Dieser user bearbeitet das Picking (hat Status auf picking gesetzt)")
	public User user;
	@Comment("Vorschlag woher die Artikel geholt werden sollen")
	public Stock.StockRef fromStock;
	@Comment("Nur gesetzt falls Status 'progress'")
	public Stock.StockRef pickingStock;
	@Comment("Lieferzeit, nur verwendet falls in Settings so konfiguriert")
	@Size(5)
	public LocalTime time;
	public final OrderTexts orderTexts = new OrderTexts();

	// Transient fields
	public transient Selection<Delivery> deliverySelection;
	/**
	 * The invoice checkbox is disabled while the closing action is stayOpen and shown only when
	 * createInvoiceVisible returns true.
	 */
	@Enabled("!stayOpen")
	@Visible("createInvoiceVisible")
	public transient Boolean createInvoice;

	public static enum ClosingAction {
		stayOpen, close, closeAsPart
	}

	public transient ClosingAction closingAction;

	public static enum DeliveryDeleteAction {
		addToOtherDelivery, reduceSale
	}

	public transient DeliveryDeleteAction deleteAction;

	public static enum DeliveryStornoAction {
		redoDelivery, closeSale, reduceSale, cancelSale
	}

	public transient DeliveryStornoAction stornoAction;
	/**
	 * Enabled only while deleteAction is addToOtherDelivery, through
	 * deleteActionAddToOtherDelivery.
	 */
	@Enabled("deleteActionAddToOtherDelivery")
	public transient Selection<Delivery> otherDeliverySelection;
	public transient List<Delivery> otherOpenDeliveries;
	public transient boolean hasOtherOpenDeliveries;

	@Override
	public Delivery getKeys() {
		return $;
	}

	@Override
	public DeliveryPosition getPositionKeys() {
		return DeliveryPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OrderStatus getOrderStatus() {
		// On the key object this returns a method key, so the computed status can be referenced as
		// a property; on a real instance it maps the stored status.
		if (Keys.isKeyObject(this)) {
			return (OrderStatus) Keys.methodOf(this, "orderStatus");
		}

		return OrderStatus.MAP_DELIVERY_STATUS.get(status);
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		// OrderStatus.set maps the generic status back to a DeliveryStatus with the same map used
		// by getOrderStatus.
		this.status = OrderStatus.set(status, OrderStatus.MAP_DELIVERY_STATUS);
	}

	@Override
	public PersonView getPerson() {
		// The customer is read from the sale, so sale must be set before this is called.
		return sale.customer;
	}

	@Override
	public void setPerson(PersonView customer) {
		// person is taken from sale
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public String getAddressDisplay() {
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "addressDisplay", address);
		}

		// Prefers the delivery's own address, falls back to the sale's address, and gives null
		// when neither is available.
		if (address != null)
			return address;
		if (sale != null)
			return sale.address;
		return null;
	}

	@Override
	public OrderTexts getOrderTexts() {
		return orderTexts;
	}

	public boolean fromStockVisible() {
		// The stock suggestion is shown before a sale is attached, or when the sale contains
		// stockable articles.
		return sale == null || sale.hasStockables;
	}

	public boolean stayOpen() {
		return closingAction == ClosingAction.stayOpen;
	}

	public boolean createInvoiceVisible() {
		// Needs sale to be set; shown only while some position still has uninvoiced quantity and
		// the sale is paid by invoice.
		return !isInvoiced() && sale.paymentType == Person.PaymentType.invoice;
	}

	public boolean deleteActionAddToOtherDelivery() {
		return deleteAction == DeliveryDeleteAction.addToOtherDelivery;
	}

	public void from(Delivery delivery) {
		// Takes over the sale reference of the given delivery as well as the base order fields
		// copied by super.from.
		this.sale = delivery.sale;
		super.from(delivery);
	}

	public void from(Sale sale) {
		this.sale = sale;
		super.from(sale);
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new OrderPdfAction(null));
		actions.add(new ProcessDeliveryEditor());
		// Picking is offered only when stocks exist.
		if (Stock.stocksAvailable()) {
			actions.add(new PickingEditor());
		}
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		actions.add(new InvoiceCreator() {
			@Override
			public void setEnabled(boolean enabled) {
				// Invoicing stays disabled once every position's sale quantity has been fully
				// invoiced.
				super.setEnabled(enabled && Delivery.this.isInvoiced() == false);
			}
		});
		actions.add(new ReturnCreator() {
			@Override
			public void setEnabled(boolean enabled) {
				// Returns can be created only from a closed delivery.
				super.setEnabled(enabled && Delivery.this.status == DeliveryStatus.closed);
			}
		});
		actions.add(new DeliveryStornoCreator());
		actions.add(new DeliveryDeleteEditor());
	}

	@Override
	public DeliveryEditor createEditor() {
		return new DeliveryEditor();
	}

	@Override
	public DeliveryPage createPage(List<OrderView> allOrders) {
		return new DeliveryPage(this, allOrders);
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// Collects invoices, sales and stock transactions related to this delivery; when exactly
		// one sale is found, the other deliveries of that sale are added too.
		relatedOrders.addAll(Backend.execute(new OrderLoader(Invoice.class, this)));
		List<OrderView> sales = Backend.execute(new OrderLoader(Sale.class, this));
		relatedOrders.addAll(sales);
		relatedOrders.addAll(Backend.execute(new RelatedStockTrxLoader(this)));
		if (sales.size() == 1) {
			// A Sale with only its id set is passed to the loader to query deliveries of that
			// sale.
			Sale sale = new Sale();
			sale.id = sales.get(0).id;
			List<OrderView> deliveries = Backend.execute(new OrderLoader(Delivery.class, sale));
			// Compares by id so this delivery itself is not listed among its siblings.
			deliveries.stream().filter(i -> !this.id.equals(i.id)).forEach(relatedOrders::add);
		}
	}

	public static Delivery deliveryFromSale(Sale sale) {
		// Bundle part positions are added to the sale first, so the loop below sees them and
		// DeliveryPosition.from can scale each part by its bundle's quantity.
		sale.addBundlePartPositions();

		Delivery delivery = new Delivery();
		delivery.init();
		delivery.from(sale);
		delivery.setOrderStatus(sale.getOrderStatus());
		delivery.date = sale.date;
		delivery.email = sale.email;

		// Each sale position gives zero or one delivery position; non-article positions are
		// dropped by DeliveryPosition.from.
		for (SalePosition salePosition : sale.positions) {
			delivery.positions.addAll(DeliveryPosition.from(sale, salePosition));
		}

		Delivery deliveryFinal = delivery;
		// Sets the back-reference on every position to the new delivery.
		delivery.positions.forEach(p -> p.delivery = deliveryFinal);
		return delivery;
	}

	public boolean isInvoiced() {
		// True when every position's sale position has qtyInvoiced at least equal to qty, and also
		// for a delivery without positions; one sale position with qty 5 and qtyInvoiced 3 makes
		// it false.
		return positions.stream().noneMatch(p -> p.salePosition.qtyInvoiced.compareTo(p.salePosition.qty) < 0);
	}

	public void findStockTrxs() {
		// Reset first, so calling this again recomputes the sums instead of adding to the old
		// ones.
		positions.forEach(p -> p.pickedQty = BigDecimal.ZERO);

		for (DeliveryPosition deliveryPosition : positions) {
			// Sums toQty of all picking transactions that reference this position's id; picks of 2
			// and 1 give pickedQty 3, so with qty 5 remainingQty and selectedQty become 2.
			List<StockTrx> pickStockTrx = Backend.find(StockTrx.class,
					By.field(StockTrx.$.orderPosition, deliveryPosition.id).and(By.field(StockTrx.$.type, StockTrxType.picking)));
			for (StockTrx stockTrx : pickStockTrx) {
				deliveryPosition.pickedQty = deliveryPosition.pickedQty.add(stockTrx.toQty);
			}
		}

		// A position without qty gets a remaining quantity of zero.
		positions.forEach(p -> p.remainingQty = p.qty != null ? p.qty.subtract(p.pickedQty) : BigDecimal.ZERO);
		// Positions already flagged as bundles keep their remainingQty but lose pickedQty, which
		// becomes null.
		positions.stream().filter(p -> p.isBundle).forEach(p -> p.pickedQty = null);
		// The selection defaults to the full remaining quantity.
		positions.forEach(p -> p.selectedQty = p.remainingQty);
	}

	public Delivery postProcess() {
		// Bundles get qty zero, and each bundle's selectedQty is derived from a part: part
		// quantity 2 per bundle with 6 selected gives 3 bundles. When a bundle has several parts,
		// the last part processed sets the value, which is why validate requires equal fractions.
		updateBundleAndParts();
		positions.stream().filter(p -> p.isBundle).forEach(p -> p.qty = BigDecimal.ZERO);
		positions.stream().filter(p -> p.bundlePosition != null).forEach(p -> p.bundlePosition.selectedQty = Calculation.divide(p.selectedQty, p.salePosition.qty));

		// Builds the result on a clone; positions are rebuilt from the selected quantities below.
		Delivery delivery = (Delivery) CloneHelper.clone(this);
		// A new delivery takes the id of the delivery chosen in deliverySelection.
		if (delivery.id == null && delivery.deliverySelection != null) {
			delivery.id = delivery.deliverySelection.selectedValue.id;
		}
		delivery.positions.clear();
		for (DeliveryPosition deliveryPosition : positions) {
			// Positions with no selected quantity, or a zero one, are left out of the result.
			if (deliveryPosition.selectedQty == null || deliveryPosition.selectedQty.signum() == 0)
				continue;

			DeliveryPosition p = (DeliveryPosition) CloneHelper.clone(deliveryPosition);
			p.delivery = delivery;
			p.qty = deliveryPosition.selectedQty;
			// A chosen stock quantity entry overrides the suggested stock and sets the article
			// charge.
			if (deliveryPosition.stockQtySelection != null && deliveryPosition.stockQtySelection.selectedValue != null) {
				p.stock = deliveryPosition.stockQtySelection.selectedValue.stock;
				p.articleCharge = deliveryPosition.stockQtySelection.selectedValue.articleCharge;
			}

			if (deliveryPosition.serialNumbers == null) {
				delivery.positions.add(p);
			} else {
				// One position with qty 1 is created per serial number, so three serial numbers
				// give three positions regardless of selectedQty.
				for (String serialNumber : deliveryPosition.serialNumbers) {
					DeliveryPosition positionSerialNumber = (DeliveryPosition) CloneHelper.clone(p);
					positionSerialNumber.qty = BigDecimal.ONE;
					// An existing charge with this serial number is reused; otherwise a new one is
					// created for the unpacked article, keeping the charge of the chosen stock
					// entry when there is one.
					ArticleCharge articleCharge = Backend.findFirst(ArticleCharge.class, By.field(ArticleCharge.$.serialNumber, serialNumber));
					if (articleCharge == null) {
						articleCharge = new ArticleCharge();
						articleCharge.article = positionSerialNumber.salePosition.article.getUnpackedArticle();
						if (positionSerialNumber.articleCharge != null) {
							articleCharge.charge = positionSerialNumber.articleCharge.charge;
						}
						articleCharge.serialNumber = serialNumber;
					}
					positionSerialNumber.articleCharge = articleCharge;
					delivery.positions.add(positionSerialNumber);
				}
			}
		}
		return delivery;
	}

	public void updateBundleAndParts() {
		// A position is a bundle when it is not an article part and the next position is one; the
		// last position is not touched by this loop.
		for (int i = 0; i < positions.size() - 1; i++) {
			DeliveryPosition p = positions.get(i);
			p.isBundle = p.salePosition.type != Position.PositionType.articlePart && positions.get(i + 1).salePosition.type == Position.PositionType.articlePart;
		}
		DeliveryPosition bundle = null;
		// Every article part gets the nearest preceding non-part position as its bundle; parts
		// that come before any non-part get null.
		for (int i = 0; i < positions.size(); i++) {
			DeliveryPosition p = positions.get(i);
			if (p.salePosition.type != Position.PositionType.articlePart) {
				bundle = p;
			} else {
				p.bundlePosition = bundle;
			}
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		ArrayList<ValidationMessage> validationMessages = new ArrayList<>();

		// Anteil ist bei allen Bestandteilen gleich
		int index = 0;
		// For each part with a selection, compares selectedQty divided by qty, rounded down to 8
		// decimals, with the same fraction of the other parts of the same bundle. Parts with qty 4
		// and 6 and selections 2 and 3 both give 0.5, while a selection of 4 on the second part
		// gives 0.66666666 and a message.
		for (DeliveryPosition p : positions) {
			if (p.bundlePosition != null && p.selectedQty != null) {
				BigDecimal pcs1 = p.selectedQty.divide(p.qty, 8, RoundingMode.DOWN);
				for (DeliveryPosition p2 : positions) {
					if (p != p2 && p2.bundlePosition != null && p2.selectedQty != null && EqualsHelper.equalsById(p2.bundlePosition, p.bundlePosition)) {
						BigDecimal pcs2 = p2.selectedQty.divide(p2.qty, 8, RoundingMode.DOWN);
						if (pcs1.compareTo(pcs2) != 0) {
							// index counts all positions, so the message points at
							// positions[index].selectedQty of the current part.
							Validator.IndexProperty indexProperty = new Validator.IndexProperty(index);
							validationMessages.add(new ValidationMessage(
									new ChainedProperty(Keys.getProperty($.positions), new ChainedProperty(indexProperty, Keys.getProperty(DeliveryPosition.$.selectedQty))),
									"Anteil ist nicht bei allen Bestandteilen gleich"));
							// One message per part is enough, so the comparison stops at the first
							// mismatch.
							break;
						}
					}
				}
			}
			index++;
		}

		return validationMessages;
	}

	@Override
	public CharSequence render() {
		// Renders the number followed by the status text localized under the key
		// OrderStatus.<status name>.
		return number + " (" + Resources.getString(OrderStatus.class.getSimpleName() + "." + status.name()) + ")";
	}

}

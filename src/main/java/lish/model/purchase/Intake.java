/*
 * Models a goods intake created from a purchase, showing that purchase's supplier as its person
 * and copying its stock and address in fromPurchase. Its status maps to the shared OrderStatus
 * through MAP_INTAKE_STATUS in both directions. loadRelatedOrders gathers linked bills and
 * purchases and, for a single purchase, that purchase's other intakes. postProcess builds a copy
 * that drops empty quantities and splits serial-numbered lines into one line per serial number.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.order.OrderLoader;
import lish.frontend.purchase.IntakePage;
import lish.frontend.purchase.ProcessIntakeEditor;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;

public class Intake extends OrderBase<Intake, IntakePosition> {
	public static final Intake $ = Keys.of(Intake.class);
	
	public enum IntakeStatus {
		open, avi, closed, cancelled;
	}
	
	@NotEmpty
	@Comment("Das Gegenstück zum Rüsten gibt es bei der Anlieferung nicht, daher kein Status 'processing'")
	public IntakeStatus status = IntakeStatus.open;

	@NotEmpty
	public Purchase purchase;
	
	@Comment("Hierhin wird geliefert werden oder ist geliefert worden")
	public Stock.StockRef toStock;
	
	@NotEmpty
	@Comment("Teilanlieferung. Ein Einkauf kann beliebig viele Teillieferungen beinhalten, aber nur eine Rest- oder Gesamtlieferung.")
	public Boolean partIntake = false;
	
	public transient Delivery.ClosingAction closingAction;
	
	@Override public Intake getKeys() {
		return $;
	}
	
	@Override public IntakePosition getPositionKeys() {
		return IntakePosition.$;
	}
	
	@Override public Object getStatusKey() {
		return $.status;
	}
	
	
	@Override
	public OrderStatus getOrderStatus() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "orderStatus");
		}
		return OrderStatus.MAP_INTAKE_STATUS.get(status);
	}

	@Override
	public void setOrderStatus(OrderStatus status) {
		this.status = OrderStatus.set(status, OrderStatus.MAP_INTAKE_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return purchase != null ? purchase.supplier : null;
	}

	@Override
	public void setPerson(PersonView person) {
		// this is readonly here
	}
	
	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	/**
	 * purchase, toStock and address are assigned after from(purchase), so they take precedence
	 * over anything it set.
	 */
	public static Intake fromPurchase(Purchase purchase) {
		Intake intake = new Intake();
		intake.from(purchase);
		
		intake.purchase = purchase;
		intake.toStock = purchase.toStock;
		intake.address = purchase.address;
		return intake;
	}
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new ProcessIntakeEditor());
	}

	@Override
	public ProcessIntakeEditor createEditor() {
		return null;
	}

	@Override
	public IntakePage createPage(List<OrderView> allOrders) {
		return new IntakePage(this, allOrders);
	}

	@Override
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(Bill.class, this)));
		List<OrderView> purchases = (List) Backend.execute(new OrderLoader(Purchase.class, this));
		relatedOrders.addAll(purchases);
		// Sibling intakes are loaded only with exactly one purchase; a Purchase holding just that
		// id serves as the lookup key, and this intake is filtered out by id, which therefore must
		// be set.
		if (purchases.size() == 1) {
			Purchase purchase = new Purchase();
			purchase.id = purchases.get(0).id;
			List<OrderView> intakes = (List) Backend.execute(new OrderLoader(Intake.class, purchase));
			intakes.stream().filter(i -> !this.id.equals(i.id)).forEach(relatedOrders::add);
		}
	}

	/**
	 * Returns a copy whose positions are rebuilt from this intake's positions; those with null or
	 * zero qty are dropped and each kept one is pointed at the copy.
	 */
	public Intake postProcess() {
		Intake intake = CloneHelper.clone(this);
		intake.positions.clear();
		for (IntakePosition intakePosition : this.positions) {
			if (intakePosition.qty != null && intakePosition.qty.signum() != 0) {
				IntakePosition position = (IntakePosition) CloneHelper.clone(intakePosition);
				position.intake = intake;
				
				if (intakePosition.serialNumbers == null) {
					intake.positions.add(position);
				} else {
					// Each serial number becomes its own line of qty 1 with a new ArticleCharge
					// for the unpacked article, keeping any existing charge. Example: qty 3 with
					// serials A, B, C yields three lines of 1; the original qty is not compared
					// with the count, and an empty serial list drops the line.
					for (String serialNumber : intakePosition.serialNumbers) {
						IntakePosition positionSerialNumber = (IntakePosition) CloneHelper.clone(position);
						positionSerialNumber.qty = BigDecimal.ONE;
						
						ArticleCharge articleCharge = new ArticleCharge();
						articleCharge.article = positionSerialNumber.purchasePosition.article.getUnpackedArticle();
						if (positionSerialNumber.articleCharge != null) {
							articleCharge.charge = positionSerialNumber.articleCharge.charge;
						}
						articleCharge.serialNumber = serialNumber;
						positionSerialNumber.articleCharge = articleCharge;
						intake.positions.add(positionSerialNumber);
					}
				}
			}
		}
		return intake;
	}
	
}

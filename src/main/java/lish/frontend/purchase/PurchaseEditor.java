/*
 * Edits a purchase and keeps its intakes in step with it. For an existing purchase,
 * initializeObject loads its intakes from the backend and attaches each intake position to the
 * purchase position it refers to by id. A new purchase gets its status from the settings and is
 * prefilled with the given article or supplier. Saving runs PurchaseEditorTransaction. Its
 * constructor and preProcess gather the intakes to write, and postProcess stores them after the
 * purchase. When the purchase is closed, postProcess also books stock for each stockable position.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.order.SaveOrderTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.order.OrderEditor;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.person.PersonView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;

public class PurchaseEditor extends OrderEditor<Purchase, PurchasePosition> {
	
	private final Article article;
	private final PersonView supplier;

	public PurchaseEditor(Article article) {
		super(Purchase.$, PurchasePosition.$);
		this.article = article;
		this.supplier = null;
	}

	public PurchaseEditor(PersonView supplier) {
		super(Purchase.$, PurchasePosition.$);
		this.article = null;
		this.supplier = supplier;
	}

	/**
	 * Starts with neither article nor supplier; unlike the other two constructors it enables the
	 * action explicitly.
	 */
	public PurchaseEditor() {
		this((Article) null);
		setEnabled(true);
	}

	@Override
	public void run() {
		// The editor is not opened when assertArticleAvailable returns false.
		if (!assertArticleAvailable()) return;
		super.run();
	}

	@Override
	protected Form<Purchase> createForm() {
		return new PurchaseForm(getObject().id == null, getObject().status);
	}
	
	@Override
	protected void initializeObject(Purchase order, boolean isNew) {
		super.initializeObject(order, isNew);
		if (isNew) {
			Purchase.PurchaseStatus purchaseStatus;
			// Both draft settings start the purchase as draft, proposeOpen starts it open, and
			// proposeNothing or any other value leaves the status null.
			switch (Settings.get().purchaseCreateStatus) {
			case proposeDraft:
			case startDraft:
				purchaseStatus = Purchase.PurchaseStatus.draft;
				break;
			case proposeOpen:
				purchaseStatus = Purchase.PurchaseStatus.open;
				break;
			case proposeNothing:
			default:
				purchaseStatus = null;
				break;
			}
			order.status = purchaseStatus;
			// The article is filled in only when the inherited initialization produced exactly one
			// position; otherwise the positions are left as they are.
			if (article != null && order.positions.size() == 1) {
				Position position = order.positions.get(0);
				position.setArticle(article, null);
			}
			// The person is set even when supplier is null, while address and email are copied
			// only from a given supplier.
			order.setPerson(supplier);
			if (supplier != null) {
				order.address = supplier.address.toLine();
				order.email = supplier.email;
			}
			// A target stock is preselected only when exactly one active stock or intake location
			// exists.
			List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
			if (stocks.size() == 1) {
				order.toStock = stocks.get(0);
			}
		} else {
			// Fresh lists come first so that positions without intakes still get an empty list and
			// loading again does not add entries twice.
			order.positions.forEach(p -> p.intakePositions = new ArrayList<>());
			order.intakes = Backend.find(Intake.class, By.field(Intake.$.purchase, order));
			for (Intake intake : order.intakes) {
				for (IntakePosition intakePosition : intake.positions) {
					for (PurchasePosition purchasePosition : order.positions) {
						// Matching is by id, so each intake position lands in the list of the
						// purchase position it was booked for.
						if (EqualsHelper.equalsById(intakePosition.purchasePosition, purchasePosition)) {
							purchasePosition.intakePositions.add(intakePosition);
						}
					}
				}
			}
		}

	}

	@Override
	protected Purchase save(Purchase purchase) {
		for (PurchasePosition position : purchase.positions) {
			// With exactly one intake position, its quantity follows the purchase quantity; with
			// several, the split entered by the user is kept.
			if (position.intakePositions != null && position.intakePositions.size() == 1) {
				position.intakePositions.get(0).qty = position.qty;
			}
		}
		return Backend.execute(new PurchaseEditorTransaction(purchase));
	}

	/**
	 * Saves a purchase together with the intakes gathered from the editor or built from the
	 * purchase.
	 */
	public static class PurchaseEditorTransaction extends SaveOrderTransaction<Purchase, PurchasePosition> {
		private static final long serialVersionUID = 1L;

		private List<Intake> intakes;

		public PurchaseEditorTransaction(Purchase object) {
			super(object);
			// For an open purchase without intakes, one intake covering all article positions is
			// prepared here and stored in postProcess.
			intakes = object.intakes != null ? object.intakes : new ArrayList<>();
			if (intakes.isEmpty() && object.status == Purchase.PurchaseStatus.open) {
				intakeFromPurchase(object).ifPresent(intake -> intakes.add(intake));
			}
		}

		@Override
		protected void preProcess(Purchase purchase) {
			super.preProcess(purchase);
			// Only a purchase that is already stored has intake positions that may need adjusting.
			if (purchase.id != null) {
				for (Intake intake : intakes) {
					for (IntakePosition intakePosition : intake.positions) {
						// An intake position whose purchase position is no longer in the purchase
						// belongs to a removed position and is deleted.
						boolean deleted = !purchase.positions.stream().anyMatch(a -> EqualsHelper.equalsById(intakePosition.purchasePosition, a));
						if (deleted) {
							repository().delete(intakePosition);
						}
					}
				}
				if (purchase.status != Purchase.PurchaseStatus.draft) {
					// Past draft, new article positions (id still null) are added to the first
					// intake not marked partIntake; if there is none, a new intake is built from
					// the whole purchase.
					intakes.stream().filter(d -> !Boolean.TRUE.equals(d.partIntake)).findFirst().ifPresentOrElse(intake -> {
						purchase.positions.stream().filter(p -> p.id == null && isArticle(p)).forEach(p -> intake.positions.add(IntakePosition.from(p)));
					}, () -> {
						intakeFromPurchase(purchase).ifPresent(intake -> intakes.add(intake));
					});
				}
			}
		}

		@Override
		protected Purchase postProcess(Purchase document, Object id) {
			for (Intake intake : intakes) {
				// Each gathered intake, new or changed, is saved after the purchase, so its
				// positions can refer to stored purchase positions.
				new SaveOrderTransaction<>(intake).reload(false).execute();
			}
			// Stock transactions are created only when the purchase is closed.
			if (document.status == Purchase.PurchaseStatus.closed) {
				createStockTrxs(document);
			}
			return document;
		}
		
		private static boolean isArticle(PurchasePosition purchasePosition) {
			return purchasePosition.type == Position.PositionType.article;
		}

		/**
		 * Example: a purchase with two article positions and one other position yields an open
		 * intake with two positions and the purchase's date; with no article positions the result
		 * is empty.
		 */
		public static Optional<Intake> intakeFromPurchase(Purchase purchase) {
			Intake intake = Intake.fromPurchase(purchase);
			intake.date = purchase.date;
			intake.status = Intake.IntakeStatus.open;
			for (PurchasePosition purchasePosition : purchase.positions) {
				if (isArticle(purchasePosition)) {
					IntakePosition intakePosition = IntakePosition.from(purchasePosition);
					intake.positions.add(intakePosition);
				}
			}
			return !intake.positions.isEmpty() ? Optional.of(intake) : Optional.empty();
		}

		private void createStockTrxs(Purchase purchase) {
			for (PurchasePosition position : purchase.positions) {
				Position.PositionArticle positionArticle = position.article;
				if (positionArticle != null && positionArticle.articleBase.stockable()) {
					StockTrxTransaction trx = new StockTrxTransaction();
					trx.type = StockTrxType.purchase;
					trx.toArticle = positionArticle;
					trx.toQty = position.qty;
					trx.toStock = purchase.toStock;
					// The position's specific id becomes the transaction's article charge,
					// referenced by id only.
					if (position.specificId != null) {
						trx.articleCharge = new ArticleCharge();
						trx.articleCharge.id = position.specificId;
					}
					trx.purchasePosition = position;
					trx.execute();
				}
			}
		}
	}
	
}

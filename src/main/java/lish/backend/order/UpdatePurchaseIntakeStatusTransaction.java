/*
 * Recomputes a purchase's intake status from closed intakes and saves it through the inherited
 * transaction. This preProcess replaces the parent's, so no number or value is set here.
 */
package lish.backend.order;

import java.math.BigDecimal;
import java.util.List;

import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

public class UpdatePurchaseIntakeStatusTransaction extends SaveOrderTransaction<Purchase, PurchasePosition> {
	private static final long serialVersionUID = 1L;

	public UpdatePurchaseIntakeStatusTransaction(Purchase purchase) {
		super(purchase);
	}

	@Override
	protected void preProcess(Purchase purchase) {
		String query = "SELECT sp." + $(PurchasePosition.$.qty) + " - SUM(dp." + $(IntakePosition.$.qty) + ") FROM " + $(PurchasePosition.class) + " sp, " + $(IntakePosition.class) + " dp,  "
				+ $(Intake.class) + " d " + " WHERE d." + $(Intake.$.status) + " = " + $(Intake.IntakeStatus.closed) + " AND " + "dp." + $(IntakePosition.$.intake) + " = d.id " + " AND dp."
				+ $(IntakePosition.$.purchasePosition) + " = sp.id AND sp." + $(PurchasePosition.$.purchase) + " = ? GROUP BY sp.id";
		// Each row is one purchase position with closed intake positions, holding ordered minus
		// received quantity. No rows means open; fewer rows than positions means partly; otherwise
		// closed unless any remainder is positive. For example, ordered 10 and 5 with 10 and 3
		// received gives 0 and 2, so partly. A negative remainder counts as done.
		List<BigDecimal> remainingQtys = sqlRepository().find(BigDecimal.class, query, 10000, purchase.id);
		if (remainingQtys.isEmpty()) {
			purchase.status = Purchase.PurchaseStatus.open;
		} else if (remainingQtys.size() < purchase.positions.size()) {
			purchase.status = Purchase.PurchaseStatus.partly;
		} else {
			purchase.status = Purchase.PurchaseStatus.closed;
			for (BigDecimal remainingQty : remainingQtys) {
				if (remainingQty.signum() > 0) {
					purchase.status = Purchase.PurchaseStatus.partly;
				}
			}
		}
	}


}

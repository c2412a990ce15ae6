/*
 * Closes an open intake using the save flow of SaveOrderTransaction, which here accepts only
 * intakes in status open and allows open or closed afterwards. preProcess marks the intake closed
 * and clears the ids of positions that carry a serial-number charge. postProcess then books one
 * intake stock transaction per stockable position and closes the linked purchase.
 */
package lish.backend.stock;

import java.util.Collection;
import java.util.List;

import lish.backend.order.SaveOrderTransaction;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.stock.StockTrxType;

public class ProcessIntakeTransaction extends SaveOrderTransaction<Intake, IntakePosition> {
	private static final long serialVersionUID = 1L;

	public ProcessIntakeTransaction(Intake intake) {
		super(intake);
	}

	@Override
	protected Collection<Intake.IntakeStatus> getPreconditionStatus() {
		return List.of(Intake.IntakeStatus.open);
	}

	@Override
	protected Collection<Intake.IntakeStatus> getPostconditionStatus() {
		return List.of(Intake.IntakeStatus.open, Intake.IntakeStatus.closed);
	}

	@Override
	protected void preProcess(Intake intake) {
		super.preProcess(intake);
		intake.status = Intake.IntakeStatus.closed;
		for (IntakePosition intakePosition : intake.positions) {
			// Positions without a charge, or with a charge that is not a serial number, keep their
			// id.
			if (intakePosition.articleCharge != null && intakePosition.articleCharge.isSerialNumber()) {
				// Save as new positions if intakePosition is SerialNumber
				intakePosition.id = null;
			}
		}
	}

	/**
	 * Reads the inherited dbo, not the intake passed to postProcess. Each booking has only a to
	 * side, which adds qty of the purchase position's article to the intake's toStock.
	 */
	protected void createStockTrxs() {
		for (IntakePosition intakePosition : dbo.positions) {
			// skip positions without stockable article
			if (intakePosition.getArticle() != null && intakePosition.getArticle().articleBase.stockable()) {
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.intake;
				stockTrxTransaction.toArticle = intakePosition.purchasePosition.article;
				stockTrxTransaction.articleCharge = intakePosition.articleCharge;
				stockTrxTransaction.toQty = intakePosition.qty;
				stockTrxTransaction.toStock = intakePosition.intake.toStock;
				stockTrxTransaction.intakePosition = intakePosition;
				stockTrxTransaction.execute();
			}
		}
	}
	
	@Override
	protected Intake postProcess(Intake intake, Object id) {
		createStockTrxs();
		// The purchase is closed and updated every time postProcess runs, whatever happened to the
		// individual positions.
		intake.purchase.status = Purchase.PurchaseStatus.closed;
		repository().update(intake.purchase);
		
		return intake;
	}
	
}

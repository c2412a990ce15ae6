/*
 * Builds a new bill in one of four modes fixed at construction. The mode decides whether the
 * editor is enabled, which order counts as selected, the title and resource name, and how the new
 * bill is prefilled. Saving runs BillCreatorTransaction. After the generic order save, it books
 * the bill through AccountInvoiceTransaction, creates stock intake transactions for the first
 * linked purchase and writes any attached file into the bill's directory. An extra action opens an
 * upload dialog, which may run OCR extraction, then cancels this editor and starts a
 * BillImportCreator. When finished, the saved bill is shown on its order page.
 */
package lish.frontend.finance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.order.SaveOrderTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.backend.sync.ExpenseImport;
import lish.frontend.order.OrderEditor;
import lish.frontend.order.OrderPage;
import lish.frontend.util.LisheaneForm;
import lish.model.finance.VatSpeciality;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;
import lish.model.stock.ArticleCharge;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.resources.Resources;

/**
 * Creates a Bill, either based on a selected purchase, from an imported file
 * or as a new bill (with or without purchase positions).
 */
public class BillCreator extends OrderEditor<Bill, BillPosition> {
    
	/**
	 * basedOnPurchase needs a selected purchase, and imprt is the mode BillImportCreator passes.
	 * niu and niuWithPositions both start with a total position, and niuWithPositions also
	 * prepares purchase rows.
	 */
	public static enum BillCreatorType {
		basedOnPurchase,
		imprt,
		niu,
		niuWithPositions
	};
	
    /**
     * Read by BillForm to choose its layout; the constructor rejects null.
     */
    protected final BillCreatorType billCreatorType;
	
    public BillCreator(BillCreatorType billCreatorType) {
		super(Bill.$, BillPosition.$);
		this.billCreatorType = Objects.requireNonNull(billCreatorType);
	}

    @Override
    public int getHeight() {
        return 700;
    }
    
    @Override
	protected boolean accept(Class<? extends OrderBase<?, ?>> clazz, OrderStatus status) {
		// Purchases in draft or cancelled status cannot serve as the basis for a bill; every other
		// class keeps the superclass rule.
		if (clazz == Purchase.class) {
			return status != OrderStatus.draft && status != OrderStatus.cancelled;
		} else {
			return super.accept(clazz, status);
		}
	}

	@Override
    public boolean isEnabled() {
        // only the creator based on a purchase depends on the check of the editor, all other types are always enabled
        return billCreatorType != BillCreatorType.basedOnPurchase || super.isEnabled();
    }
    
    /**
     * Only purchase-based bills report a selected order. initializeObject calls
     * super.getSelectedOrder directly, so it is not affected by this null.
     */
    @Override
    public OrderBase<?, ?> getSelectedOrder() {
        if (billCreatorType != BillCreatorType.basedOnPurchase) {
            return null;
        } else {
            return super.getSelectedOrder();
        }
    }
    
    @Override
    protected String getResourceName() {
        // For example, mode niu looks up the key BillCreator.niu; if that resource is missing, the
        // superclass name is used.
        String resourceName = "BillCreator." + billCreatorType.name();
        if (Resources.isAvailable(resourceName)) {
            return Resources.getString(resourceName);
        } else {
            return super.getResourceName();
        }
    }
    
    @Override
    public String getTitle() {
        if (billCreatorType == BillCreatorType.basedOnPurchase) {
            // The selected purchase's number is passed as the first format argument of the title
            // resource.
            return MessageFormat.format(Resources.getString("BillCreator.basedOnPurchase.title"), getSelectedOrder().number);
        } else {
            return super.getTitle();
        }
    }

	@Override
	protected Form<Bill> createForm() {
		return new BillForm(this);
	}

	@Override
	protected void initializeObject(Bill bill, boolean isNew) {
		super.initializeObject(bill, isNew);
		
		// These defaults overwrite whatever the superclass set: prices including VAT, no VAT
		// percent, the material-and-services input tax speciality, and an empty purchase list that
		// the mode-specific calls below fill.
		bill.pricesInclVat = true;
		bill.vatPercent = null;
		bill.vatSpeciality = VatSpeciality.inputTaxMaterialAndServices;
		bill.purchases = new ArrayList<>();
		
        if (billCreatorType == BillCreatorType.basedOnPurchase) {
            OrderBase<?, ?> selectedOrder = super.getSelectedOrder();
            // If the selection is not a Purchase, the bill still gets purchase rows, but no data
            // is copied from an order.
            if (selectedOrder instanceof Purchase) {
                Purchase purchase = (Purchase) selectedOrder;
                bill.initPurchases(purchase);
                bill.from(purchase);
            } else {
            	bill.initPurchases();
            }
        } else if (billCreatorType == BillCreatorType.niu || billCreatorType == BillCreatorType.niuWithPositions) {
        	bill.initTotalPosition();
        	if (billCreatorType == BillCreatorType.niuWithPositions) {
        		bill.initPurchases();
        	}
        }
	}

	/**
	 * Deliberately skips the superclass position setup.
	 */
	@Override
	protected void initializePositions(Bill order, boolean isNew) {
		// no positions here !
	}

	/**
	 * The import action is offered in every mode except imprt, so an import dialog is never
	 * offered from an import editor.
	 */
	protected List<Action> createAdditionalActions() {
		if (billCreatorType != BillCreatorType.imprt) {
			return List.of(new ImportBillFileCreator());
		}
		return List.of();
	}

	@Override
	protected void validateOrder(Bill object, List<ValidationMessage> validationMessages) {
		// Order status, person and date are always checked. An account becomes required only when
		// the status equals the paid invoice status.
		Validation.validateNotEmpty(object, validationMessages, object.getKeys().getOrderStatus());
		validatePersonNotEmpty(object, validationMessages);
		validateDate(object, validationMessages);
		if (object.status == Invoice.InvoiceStatus.paid) {
			Validation.validateNotEmpty(object, validationMessages, Bill.$.account);
		}
	}

	@Override
	protected Bill save(Bill bill) {
		return Backend.execute(new BillCreatorTransaction(bill));
	}

	public static class BillCreatorTransaction extends SaveOrderTransaction<Bill, BillPosition> {
	    private static final long serialVersionUID = 1L;

		public BillCreatorTransaction(Bill bill) {
			super(bill);
		}

		@Override
		protected Bill postProcess(Bill savedBill, Object id) {
			// The account is taken from dbo onto the saved bill before booking. The result of
			// AccountInvoiceTransaction then replaces savedBill.
			savedBill.account = dbo.account;
			savedBill = new AccountInvoiceTransaction<>(savedBill).execute();
			
			// Only the first entry of dbo.purchases is used. Positions without an article or with
			// an empty intake quantity are skipped. Each remaining position creates one
			// purchase-type stock transaction into dbo.toStock.
			if (dbo.hasIntake()) {
				for (PurchasePosition purchasePosition : dbo.purchases.get(0).purchase.positions) {
					if (purchasePosition.article == null) continue;
					if (EmptyObjects.isEmpty(purchasePosition.qtyIntake)) continue;
					
					StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
					stockTrxTransaction.type = StockTrxType.purchase;
					stockTrxTransaction.toArticle = purchasePosition.article;
					stockTrxTransaction.toQty = purchasePosition.qtyIntake;
					stockTrxTransaction.toStock = dbo.toStock;
					// A specific id links the booking to an article charge that carries only that
					// id.
					if (purchasePosition.specificId != null) {
						stockTrxTransaction.articleCharge = new ArticleCharge();
						stockTrxTransaction.articleCharge.id = purchasePosition.specificId;
					}
					stockTrxTransaction.purchasePosition = purchasePosition;
					
					stockTrxTransaction.execute();
				}
			}
			
			// If the bill yields no directory, ifPresent skips the write and the file is not
			// stored.
			if (dbo.file != null) {
				savedBill.getDirectory(true).ifPresent(dir -> {
					File file = new File(dir, dbo.file.name);
					// Both paths are normalized so the file must land strictly inside the
					// directory. For example, the name ../x.pdf resolves outside it and is
					// rejected, and a name resolving to the directory itself is rejected too.
					Path basePath = new File(dir, ".").toPath().toAbsolutePath().normalize();
					Path filePath = file.toPath().toAbsolutePath().normalize();
					if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
						throw new IllegalArgumentException("Invalid file name: " + dbo.file.name);
					}
					try {
						Files.write(filePath, dbo.file.content);
					} catch (IOException e) {
						// Wrapped unchecked because the lambda cannot throw IOException.
						throw new RuntimeException(e);
					}
				});
			}
			return savedBill;
		}
		
	}
	
	/**
	 * Backs the upload dialog. The ocr checkbox defaults to true only when a Gemini API key
	 * exists, and it is enabled only then.
	 */
	public static class ImportBillFileEditModel {
		public static final ImportBillFileEditModel $ = Keys.of(ImportBillFileEditModel.class);
		
		public Frontend.NamedFile file;
		
		@NotEmpty
		@Enabled("hasGeminiApiKey")
		public Boolean ocr = ExpenseImport.hasGeminiApiKey();
		
		public boolean hasGeminiApiKey() {
			return ExpenseImport.hasGeminiApiKey();
		}
	}
	
	private class ImportBillFileCreator extends Editor.NewObjectEditor<ImportBillFileEditModel> {
		
		protected Form<ImportBillFileEditModel> createForm() {
			LisheaneForm<ImportBillFileEditModel> form = new LisheaneForm<>(true, 1, 200);
			form.line(new UploadFormElement(ImportBillFileEditModel.$.file, true));
			form.line(ImportBillFileEditModel.$.ocr);
			return form;
		}

		@Override
		protected ImportBillFileEditModel save(ImportBillFileEditModel result) {
			ExpenseImport.ExpenseImportExtract expenseImportExtract = null;
			// Extraction runs only when ocr is checked. Otherwise a null extract is passed on, and
			// BillImportCreator then starts from a total position.
			if (result.ocr) {
				expenseImportExtract = ExpenseImport.ExpenseImportExtract.extract(result.file);
			}
			// This editor is cancelled first, so the import editor replaces it rather than opening
			// alongside it.
			BillCreator.this.cancel();

			new BillImportCreator(result.file, expenseImportExtract).run();

			return result;
		}
	}

	@Override
	protected void finished(Bill bill) {
		// Shows the page of the bill returned by save.
		Frontend.show(new OrderPage<>(bill, List.of()));
	}
}

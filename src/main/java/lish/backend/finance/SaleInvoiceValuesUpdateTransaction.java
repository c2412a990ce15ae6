/*
 * Recalculates a sale's invoiced and paid values from the invoice lines that refer to it. Invoiced
 * sums the lines on invoices that are open, partly paid or paid; paid sums only the lines on paid
 * invoices. With an SQL repository each total is one SUM query. Otherwise all invoices of each
 * status are loaded and filtered in memory.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lish.model.sale.Invoice;
import lish.model.sale.Invoice.InvoiceStatus;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public record SaleInvoiceValuesUpdateTransaction(Integer saleId) implements Transaction<Void> {
	public SaleInvoiceValuesUpdateTransaction {
		Objects.requireNonNull(saleId);
	}

	@Override
	public Void execute() {
		BigDecimal valueInvoiced;
		BigDecimal valuePaid;

		if (repository() instanceof SqlRepository sqlRepository) {
			String query = "SELECT SUM(sa." + $(InvoiceSale.$.value) + ") FROM " + $(Invoice.$.sales) + " sa, " + $(Invoice.class)
					+ " i WHERE (i." + $(Invoice.$.status) + " = ? OR i." + $(Invoice.$.status) + " = ? OR i." + $(Invoice.$.status) + " = ?) AND "
					+ "sa.id = i.id AND " + $(InvoiceSale.$.sale) + " = ?";
			valueInvoiced = sqlRepository.execute(BigDecimal.class, query, InvoiceStatus.open, InvoiceStatus.partly, InvoiceStatus.paid, saleId);
			// Passing paid for all three placeholders lets the same query count only paid
			// invoices.
			valuePaid = sqlRepository.execute(BigDecimal.class, query, InvoiceStatus.paid, InvoiceStatus.paid, InvoiceStatus.paid, saleId);
		} else {
			valueInvoiced = sum(InvoiceStatus.open).add(sum(InvoiceStatus.partly)).add(sum(InvoiceStatus.paid));
			valuePaid = sum(InvoiceStatus.paid);
		}
		
		Sale sale = read(Sale.class, saleId);
		// SUM over no rows gives null, which is stored as zero.
		sale.valueInvoiced = valueInvoiced != null ? valueInvoiced : BigDecimal.ZERO;
		sale.valuePaid = valuePaid != null ? valuePaid : BigDecimal.ZERO;
		repository().update(sale);

		return null;
	}
	
	private BigDecimal sum(InvoiceStatus status) {
		List<Invoice> invoices = repository().find(Invoice.class, By.field(Invoice.$.status, status));
		BigDecimal sum = BigDecimal.ZERO;
		for (Invoice invoice : invoices) {
			for (InvoiceSale invoiceSale : invoice.sales) {
				if (invoiceSale.sale.id.equals(saleId)) {
					sum = sum.add(invoiceSale.value);
				}
			}
		}
		return sum;
	}

	public static void updateForInvoice(Invoice invoice) {
		// Collecting the ids into a set recalculates each referenced sale once, even when several
		// lines of the invoice belong to it.
		Set<Integer> saleIds = invoice.sales.stream().map(s -> s.sale.id).collect(Collectors.toSet());
		saleIds.forEach(saleId -> new SaleInvoiceValuesUpdateTransaction(saleId).execute());
	}
	
}

/*
 * Base type for invoices and bills. It adds payment tracking (due date, paid amount, booked
 * amount, paid date) and an invoice status mapped to and from the general order status. Several
 * getters first check whether they run on the Keys template object; there they return a property
 * key with its dependencies instead of a computed value, so forms and tables can refer to them.
 * Subclasses supply the accounting transaction types and the VAT account. loadRelatedOrders
 * gathers linked orders and this document's account transactions into one list of OrderView rows.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.finance.OrderAccountTrxLoader;
import lish.backend.order.OrderLoader;
import lish.frontend.order.Calculation;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.OrderStatus;
import lish.model.order.OrderView;
import lish.model.order.Position;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.NotNull;
import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.ClassHolder;

public abstract class AbstractInvoiceOrBill<O extends AbstractInvoiceOrBill<O, P>, P extends Position<P, O>> extends Order<O, P> {
    
    /**
     * Shown only while the document is not paid, as decided by isPaid.
     */
    @Visible("!isPaid")
    public LocalDate dueDate;
    
    @Comment("Ab wann war diese Rechnung vollständig bezahlt")
    public LocalDate datePaid;
    
    @NotEmpty(zeroAllowed = true)
    @Decimal(2)
    @Comment("Wieviel von dieser Rechnung bereits bezahlt ist. Wird aus AccountTrx berechnet")
    public BigDecimal valuePaid = BigDecimal.ZERO;
    
    @Override
    public OrderStatus getOrderStatus() {
        // On the Keys template object this returns a property key for orderStatus instead of
        // reading the status field.
        if (Keys.isKeyObject(this)) {
            return (OrderStatus) Keys.methodOf(this, "orderStatus");
        }
        return OrderStatus.get(status); 
    }

    @Override
    public void setOrderStatus(OrderStatus status) {
        // The general status is translated into an InvoiceStatus through MAP_INVOICE_STATUS before
        // it is stored.
        this.status = OrderStatus.set(status, OrderStatus.MAP_INVOICE_STATUS);
    }

    @NotEmpty
    public Invoice.InvoiceStatus status = Invoice.InvoiceStatus.open;
    
    public boolean isPaid() {
        return status == Invoice.InvoiceStatus.paid;
    }
    
    @NotEmpty(zeroAllowed = true)
    @Decimal(2)
    @Comment("Wieviel dieser Rechnung verbucht ist. Wird aus AccountTrx berechnet")
    public BigDecimal valueAccounted = BigDecimal.ZERO;

    @Comment("Bei der Ausgabe das belastete (Haben-)Konto, bei Einnahme das Gutschrifts/Soll Konto")
    public Account account;
   
    /**
     * Visible only once the document is paid. Being transient, the field is excluded from Java
     * serialization.
     */
    @Visible("isPaid")
    @Size(255)
    public transient String accountTrxDescription;
    
    @Decimal(2)
    public BigDecimal getValueOpen() {
        if (Keys.isKeyObject(this)) {
            // On the Keys object, the key declares value, valuePaid and the status as the
            // properties the open amount depends on.
            return (BigDecimal) Keys.methodOf(this, "valueOpen", ((Order<?, ?>) getKeys()).value, ((AbstractInvoiceOrBill<?, ?>) getKeys()).valuePaid, getStatusKey());
        }
        // A cancelled document has nothing open. Otherwise the open amount is value minus
        // valuePaid, e.g. 100.00 with 30.00 paid gives 70.00.
        return this.status == Invoice.InvoiceStatus.cancelled ? BigDecimal.ZERO : Calculation.subtract(this.value, this.valuePaid);
    }
    
    @Decimal(2)
    public Integer getPaymentInDays() {
        if (Keys.isKeyObject(this)) {
            return (Integer) Keys.methodOf(this, "paymentInDays", dueDate);
        }
        // Counts days from today to the due date. A past due date gives a negative number, e.g. a
        // due date three days ago gives -3. Without a due date the result is null.
        return dueDate != null ? (int) ChronoUnit.DAYS.between(LocalDate.now(), dueDate) : null;        
    }

    public void setPaymentInDays(Integer days) {
        // Inverse of getPaymentInDays: 30 sets the due date to today plus 30 days. A value that
        // InvalidValues rejects clears the due date.
        this.dueDate = InvalidValues.isValid(days) ? LocalDate.now().plusDays(days) : null;
    }
    
    /**
     * The subclass supplies the transaction type used to book the document itself.
     */
    public abstract @NotNull AccountTrx.AccountTrxType getAccountTrxType();
    /**
     * The next three getters give the types and the account used for the VAT share and for the
     * payment booking.
     */
    public abstract @NotNull AccountTrx.AccountTrxType getVatAccountTrxType();
    public abstract @NotNull Account getAccountVat();
    public abstract @NotNull AccountTrx.AccountTrxType getPaymentAccountTrxType();


    /**
     * Results are appended to the caller's list. Each given order class is queried for orders
     * linked to this document.
     */
    protected void loadRelatedOrders(ArrayList<OrderView> relatedOrders, Class<? extends OrderBase<?, ?>>... classes) {
        for (Class<? extends OrderBase<?, ?>> c : classes) {
            relatedOrders.addAll((Collection) Backend.execute(new OrderLoader(c, AbstractInvoiceOrBill.this)));
        }
        
        // This document's account transactions are loaded by its concrete class and id, and each
        // becomes an OrderView row.
        List<AccountTrx> accountTrxList = (List) Backend.execute(new OrderAccountTrxLoader(new ClassHolder(AbstractInvoiceOrBill.this.getClass()), id));
        accountTrxList.forEach(trx -> {
            OrderView orderView = new OrderView();
            orderView.orderType = OrderView.OrderType.AccountTrx;
            // The row number is the debit (soll) account number and the credit (haben) account
            // number joined by a slash.
            orderView.number = trx.sollAccount.getNumberString() + "/" + trx.habenAccount.getNumberString();
            orderView.value = trx.amount;
            orderView.date = trx.date;
            relatedOrders.add(orderView);
        });
    }
}

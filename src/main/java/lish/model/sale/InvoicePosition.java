/*
 * Models one line of an invoice, tied to its Invoice and to a revenue account. The account comes
 * from the copied source, from the chosen article, or from a default when the line joins an
 * invoice. The stored value keeps the computed amount, and validation requires an account only for
 * article lines.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.List;

import lish.model.finance.Account;
import lish.model.order.OrderRef;
import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class InvoicePosition extends Position<InvoicePosition, Invoice> {
	public static final InvoicePosition $ = Keys.of(InvoicePosition.class);

	@NotEmpty
	public Invoice invoice;

	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	@Comment("Bei der Rechnungsposition wird der Wert der sich aus qty, price etc ergibt auch noch in berechneter Form gespeichert. "
			+ "Damit wird sichergestellt dass Preisänderungen nicht vergangene Rechnungen ändern")
	public BigDecimal value = BigDecimal.ZERO;	// auch bei text-only

	@Comment("Wenn die Position eine bereits gestellte Rechung repräsentiert, also vom Typ invoice ist")
	public OrderRef.InvoiceRef previousInvoice;

	@Visible("accountVisible")
	public Account account;

	@Decimal(value = 3, minDecimals = 0)
	// transient variable wird nur gesetzt wenn benötigt.
	public transient BigDecimal qtyInvoiced;

	public transient SalePosition salePosition;

	public boolean accountVisible() {
		return invoice != null && invoice.accountByPosition;
	}

	public InvoicePosition() {
		super();
	}

	@Override
	public InvoicePosition getKeys() {
		return $;
	}

	/**
	 * On the key object this returns a method key, so position can be named as a property; on real
	 * instances it returns the position itself.
	 */
	@Override
	public InvoicePosition getPosition() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Invoice getOrder() {
		return invoice;
	}

	/**
	 * Attaching the line to an invoice gives it the unspecified revenue account when it has none;
	 * an account that is already set is kept.
	 */
	@Override
	public void setOrder(Invoice order) {
		this.invoice = order;
		if (account == null) {
			this.account = Account.get().revenueUnspecified;
		}
	}

	/**
	 * When copying an invoice or sale position, the account is taken from that source's own
	 * account.
	 */
	@Override
	public void copy(Position<?, ?> source) {
		super.copy(source);
		if (source instanceof InvoicePosition) {
			InvoicePosition entry = (InvoicePosition) source;
			this.account = entry.account;
		} else if (source instanceof SalePosition) {
			this.account = ((SalePosition) source).account;
		} else {
			if (source.article != null) {
				this.account = this.article.articleBase.accountRevenue;
			}
		}
	}

	@Override
	public boolean articleNotEmpty() {
		return false;
	}

	/**
	 * Choosing an article replaces any account with that article's revenue account; a null article
	 * leaves the account unchanged.
	 */
	@Override
	public void setArticle(PositionArticle article, BigDecimal quantity) {
		super.setArticle(article, quantity);
		if (article != null) {
			this.account = article.articleBase.accountRevenue;
		}
	}

	/**
	 * Renders the delivered quantity with its property's formatting, then a space and the article
	 * unit. Without an article or unit, only the quantity is shown.
	 */
	public String getQtyDeliveryUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "qtyDeliveryUnit");
		}
		StringBuilder s = new StringBuilder();
		s.append(Rendering.render(this.qtyDelivered, Keys.getProperty($.qtyDelivered)));
		if (this.article != null && this.article.articleBase.articleUnit != null)
			s.append(" ").append(this.article.articleBase.articleUnit.render());
		return s.toString();
	}

	/**
	 * Adds to the base checks: article lines must name an account, while other position types may
	 * leave it empty.
	 */
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> resultList = super.validate();

		// business logic (strict)
		if (this.type == PositionType.article) {
			Validation.validateNotEmpty(this, resultList, $.account);
		}
		return resultList;
	}

	@Override
	public Account getAccount() {
		return account;
	}

}

package lish.model.sale;

import java.math.BigDecimal;

import lish.model.finance.Account;
import lish.model.order.Position;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

public class OfferPosition extends Position<OfferPosition, Offer> {
	public static final OfferPosition $ = Keys.of(OfferPosition.class);

	@NotEmpty
	public Offer offer;	//das ist die Stelle, mit der wir die eigentliche Verknüpfung machen. 
	public BigDecimal vatValue;
	public Boolean optional = false;  // effektiv nur gesetzt oder nicht gesetzt, per default nicht gesetzt

	public OfferPosition() {
	}

	@Override
	public OfferPosition getKeys() {
		return $;
	}

	@Override
	public OfferPosition getPosition() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Offer getOrder() {
		return offer;
	}

	@Override
	public void setOrder(Offer order) {
		this.offer = order;
	}

	@Override
	public Account getAccount() {
		// Article positions book to the article's revenue account. All other positions book to the
		// service revenue account.
		if (article != null)
			return article.articleBase.accountRevenue;
		else
			return Account.get().revenueService;
	}

}

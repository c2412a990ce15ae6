/*
 * Builds one delivery sale for a given person with one position per supplied article and saves it
 * through SaleCreatorTransaction, with random date, status, payment type, currency and quantities.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Random;

import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

public class DevDataCreator {

	private static Random r = new Random();
	
	public static void createDeliverySale(Person person, List<Article> articles) {
		Sale sale = new Sale();
		sale.init();
		// Moves the date set by init back by 0 to 99 days.
		sale.date = sale.date.minusDays(r.nextLong(100));
		// About 8 % of the sales stay drafts.
		sale.status = r.nextDouble() > .92 ? Sale.SaleStatus.draft : Sale.SaleStatus.open;
		sale.rounding = Settings.Rounding.halfUp;
		// Drafts never get a payment type; open sales get invoice only when the draw is below 0.7.
		sale.paymentType = sale.isDraft() || Math.random() >= .7 ? null : Person.PaymentType.invoice;
		sale.setPerson(person);
		sale.address = person.address.toLine();
		sale.invAddress = null;
		sale.saleType = Sale.SaleType.delivery;
		// About 5 % of the sales are in EUR.
		if (Math.random() < .05) {
			sale.currency = "EUR";
		}
		for (int i = 0; i < articles.size(); i++) {
			Article a = articles.get(i);
			SalePosition pos = new SalePosition();
			// Artikel mit Seriennummern nur in kleineren Mengen
			int maxAmount = a.articleBase.serialNumberHandling == ArticleBase.SerialNumberHandling.none ? 20 : 4;
			// Floors a random value in [0, maxAmount) and adds one, giving 1..20 or 1..4: 0.37 ×
			// 20 = 7.4 becomes 7, then 8.
			BigDecimal quantity = BigDecimal.valueOf(Math.random() * maxAmount).setScale(0, RoundingMode.DOWN).add(BigDecimal.ONE);
			pos.setOrder(sale);
			pos.setArticle(a, quantity);
			Position.addPosition(sale.positions, pos);
		}
		
		sale = new SaleCreator.SaleCreatorTransaction(sale).reload(false).execute();
	}
	
}

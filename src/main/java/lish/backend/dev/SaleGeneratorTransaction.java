/*
 * Fills the last 1000 days with random open delivery sales on invoice for customers and saves each
 * through SaleCreatorTransaction. Customers and articles are reused from earlier picks half the
 * time, so a few recur often. Sales without positions are skipped, and about 95 % of the others
 * get one delivery covering all positions. Any exception ends generation and is only printed.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lish.frontend.sale.SaleCreator;
import lish.model.article.Article;
import lish.model.order.Position;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Erzeugt zufällige Verkäufe mit Lieferungen als Testdaten.
 */

public class SaleGeneratorTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	public static final String JOB_KEY = "Generator Verkäufe";

	private static Random r = new Random();

	@Override
	public Void execute() {

		try {
			List<PersonView> persons = find(PersonView.class, By.field(Person.$.isCustomer, true));
			createSales(persons);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	public void createSales(List<PersonView> persons) {
		List<Article> articles = find(Article.class, By.ALL);
		// Both lists keep every earlier pick, duplicates included, so frequently chosen entries
		// become more likely again.
		List<Article> usedArticles = new ArrayList<>();
		List<PersonView> usedPersons = new ArrayList<>();
		for (int days = -1000; days < 0; days++) {
			// Continues with probability 0.8, about four sales per day on average.
			while (r.nextDouble() < .8) {
				Sale sale = new Sale();
				sale.init();
				sale.date = LocalDate.now().plusDays(days);
				sale.status = Sale.SaleStatus.open;

				sale.paymentType = Person.PaymentType.invoice;
				
				sale.saleType = Sale.SaleType.delivery;

				// The empty check forces a fresh customer for the first sale, since there is
				// nothing to reuse yet.
				if (r.nextDouble() < .5 || usedPersons.isEmpty()) {
					sale.customer = persons.get(r.nextInt(persons.size()));
					usedPersons.add(sale.customer);
				} else {
					sale.customer = usedPersons.get(r.nextInt(usedPersons.size()));
				}
				sale.address = sale.customer.address.toLine();

				int pos = 1;
				// Zero or more positions, numbered from 1; the loop can end before the first
				// position.
				while (r.nextDouble() < .9) {
					Article article;
					if (r.nextDouble() < .5 || usedArticles.isEmpty()) {
						article = articles.get(r.nextInt(articles.size()));
						usedArticles.add(article);
					} else {
						article = usedArticles.get(r.nextInt(usedArticles.size()));
					}
					BigDecimal quantity = BigDecimal.ONE;
					// Adds one per successful 0.8 draw, giving quantities from 1 with a mean of 5.
					while (r.nextDouble() < .8) {
						quantity = quantity.add(BigDecimal.ONE);
					}
					SalePosition p = new SalePosition();
					p.sale = sale;
					p.type = Position.PositionType.article;
					p.pos = pos++;
					p.setArticle(article, quantity);
					sale.positions.add(p);
				}

				// A sale with no positions is neither given a delivery nor saved.
				if (!sale.positions.isEmpty()) {
					if (r.nextDouble() < .95) {
						// The delivery takes the sale's date and becomes the sale's only delivery,
						// with the delivery positions of every sale position.
						sale.delivery = new Delivery();
						sale.delivery.from(sale);
						sale.delivery.date = sale.date;
						sale.deliveries = List.of(sale.delivery);
						for (SalePosition pos2 : sale.positions) {
							sale.delivery.positions.addAll(DeliveryPosition.from(sale, pos2));
						}
					}
					
					new SaleCreator.SaleCreatorTransaction(sale).reload(false).execute();
				}
			}
		}
	}
}

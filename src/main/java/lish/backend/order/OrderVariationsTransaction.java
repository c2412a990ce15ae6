/*
 * Decides whether an order's article list needs the variation column, which is true when some
 * article on it shares its name with another article. For an Order the article is read from each
 * position; for a Delivery it is reached through each position's sale position. With an
 * SqlRepository, one COUNT query finds positions whose article has a twin with the same
 * articleBase and name. Otherwise the order is read and each article's name is counted among all
 * articles, with articleBase not compared. Order types that are neither Order nor Delivery always
 * return true.
 */
package lish.backend.order;

import java.io.Serializable;
import java.util.stream.Stream;

import lish.model.article.Article;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.order.Position;
import lish.model.order.PositionBase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.SalePosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

@Comment("Prüft ob bei einer Order die Variation - Spalte bei den Artikel eingeblendet werden soll. Das ist dann der Fall, wenn der Name eines Artikels nicht eindeutig ist.")
public record OrderVariationsTransaction(ClassHolder<? extends OrderBase> clazz, Integer id) implements Transaction<Boolean> {

	@Override
	public Boolean execute() {
		if (repository() instanceof SqlRepository sqlRepository) {
			OrderBase $ = Keys.of(clazz.getClazz());
			PositionBase pos$ = $.getPositionKeys();

			// The position table comes from the class of the position key object that the order's
			// keys provide.
			String query = "SELECT COUNT(*) FROM " + $(pos$.getClass()) + " p, " + $(Article.class) + " a";
			if ($ instanceof Order<?, ?>) {
				query += " WHERE p." + $($.getPositionKeys().getOrder()) + " = ? AND p." + $(((Position) pos$).article) + " = a.id";
			} else if ($ instanceof Delivery) {
				// Delivery positions carry no article, so the join goes through the sale position
				// to reach it.
				query += ", " + $(SalePosition.class) + " sp WHERE p." + $(DeliveryPosition.$.delivery) + " =  ? AND p." + $(DeliveryPosition.$.salePosition) + " = sp.id AND sp." + $(SalePosition.$.article) + " = a.id";
			} else {
				return true; // keine order
			}

			// The subquery also counts the article itself, so "> 1" means at least one other
			// article with the same base and name.
			query += " AND (SELECT COUNT(*) FROM " + $(Article.class) + " a2 WHERE a2." + $(Article.$.articleBase) + " = a." + $(Article.$.articleBase) + " AND a2." + $(Article.$.name) + " = a." + $(Article.$.name) + ") > 1";

			// id is the only placeholder; a null or zero count gives false.
			Integer result = sqlRepository.execute(Integer.class, query, new Serializable[] { id });
			return result != null && result > 0;
		} else {
			OrderBase orderBase = (OrderBase) repository().read(clazz.getClazz(), id);
			Stream<Position.PositionArticle> articles;
			if (orderBase instanceof Order<?, ?> order) {
				articles = order.positions.stream().map(p -> p.article);
			} else if (orderBase instanceof Delivery delivery) {
				// Delivery positions without a sale position are skipped, so they can never
				// trigger the column.
				articles = delivery.positions.stream().map(p -> p.salePosition).filter(p -> p != null).map(p -> p.article);
			} else {
				return true; // keine order
			}
			
			// The count includes the article itself, so "> 1" means a duplicate name. anyMatch
			// stops at the first duplicate, and null articles are ignored.
			return articles.anyMatch(a -> a != null && repository().count(Article.class, By.field(Article.$.name, a.name)) > 1);
		} 
	}

}

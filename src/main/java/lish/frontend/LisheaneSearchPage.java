/*
 * Searches articles, active persons, visible offers, sales, invoices and purchases, and contacts,
 * turning each hit into a uniform SearchItem row. load fills the four cached lists and the result,
 * then sorts the rows newest first by lastUpdate. createDetailPage and action later dispatch on
 * the row's object type and reuse those lists for detail navigation. A page built without a query,
 * or with a blank one, is titled as a recent list.
 */
package lish.frontend;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.order.OrderPage;
import lish.frontend.person.ContactTablePage;
import lish.frontend.person.PersonPage;
import lish.frontend.person.PersonTablePage;
import lish.model.address.Address;
import lish.model.article.ArticleView;
import lish.model.order.Order;
import lish.model.order.OrderBase;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.SearchPage;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class LisheaneSearchPage extends SearchPage<LisheaneSearchPage.SearchItem> {

	/**
	 * True for the no-argument constructor or a blank query; it selects which title resource
	 * getTitle uses.
	 */
	private final boolean isRecent;
	
	/**
	 * Filled by load and handed to the detail pages so they can step through the same hits; null
	 * until the first load.
	 */
	protected List<PersonView> personList;
	protected List<ArticleView> articleList;
	protected List<OrderBase<?, ?>> orderList;
	protected List<Contact> contactList;

	/**
	 * Recent view with four columns, leaving out description and update time.
	 */
	public LisheaneSearchPage() {
		super(null, new Object[] { SearchItem.$.getType(), SearchItem.$.number, SearchItem.$.name, SearchItem.$.value });
		this.isRecent = true;
	}

	public LisheaneSearchPage(String query) {
		super(query, new Object[] { SearchItem.$.getType(), SearchItem.$.number, SearchItem.$.name, SearchItem.$.description, SearchItem.$.value, SearchItem.$.lastUpdate });
		this.isRecent = StringUtils.isBlank(query);
	}

	@Override
	public String getTitle() {
		if (!isRecent) {
			return super.getTitle();
		} else {
			return Resources.getString(this.getClass().getSimpleName() + ".recent");
		}
	}
	
	public static class SearchItem {
		public static final SearchItem $ = Keys.of(SearchItem.class);

		public Object object;

		@Width(70)
		public String number;

		@Width(250)
		public String name;

		@Width(375)
		public String description;

		@Width(70)
		@Decimal(2)
		public BigDecimal value;

		@Size(5)
		public LocalDateTime lastUpdate;
		
		@Width(70)
		public String getType() {
			// Key objects made by Keys.of carry no real object, so the type column resolves
			// through the method key instead of reading object.
			if (Keys.isKeyObject(this)) return (String) Keys.methodOf(this, "type");

			// Contacts of a specific type are labelled with that enum's text; contacts of type
			// other, and every other object, fall back to the resource text for their class.
			if (object instanceof Contact contact && contact.type != Contact.ContactType.other) {
				return EnumUtils.getText(contact.type);
			} else {
				return Resources.getString(object.getClass());
			}
		}
	}

	@Override
	protected List<SearchItem> load(String query) {
		List<SearchItem> result = new ArrayList<>();

		articleList = Backend.execute(new ArticleLoader(query));
		articleList.forEach(a -> {
			SearchItem item = new SearchItem();
			item.object = a;
			item.number = a.number;
			item.name = a.name;
			item.description = a.variant;
			item.value = a.price;
			item.lastUpdate = a.lastUpdate;
			result.add(item);
		});

		// Only active persons are searched, and their value column stays null.
		personList = Backend.find(PersonView.class, Person.$.active().and(By.search(query)));
		personList.forEach(p -> {
			SearchItem item = new SearchItem();
			item.object = p;
			item.number = p.number;
			item.name = p.getName();
			// Relies on every person having an address object, since addressAsLine reads its
			// fields directly.
			item.description = addressAsLine(p.address);
			item.lastUpdate = p.lastUpdate;
			result.add(item);
		});

		// Offers, sales and invoices are added before purchases, but the final sort reorders all
		// rows anyway.
		orderList = new ArrayList<>();
		orderList.addAll(Backend.find(Offer.class, Offer.$.visible().and(By.search(query))));
		orderList.addAll(Backend.find(Sale.class, Sale.$.visible().and(By.search(query))));
		orderList.addAll(Backend.find(Invoice.class, Invoice.$.visible().and(By.search(query))));

		orderList.addAll(Backend.find(Purchase.class, Purchase.$.visible().and(By.search(query))));
		orderList.forEach(o -> {
			SearchItem item = new SearchItem();
			item.object = o;
			item.number = o.number;
			if (o.getPerson() != null) {
				item.name = o.getPerson().render().toString();
			}
			item.description = o.note;
			// Only Order and Invoice instances fill the value column; other OrderBase subtypes
			// leave it null.
			if (o instanceof Order o2) {
				item.value = o2.value;
			} else if (o instanceof Invoice i) {
				item.value = i.value;
			}
			item.lastUpdate = o.lastUpdate;
			result.add(item);
		});

		contactList = Backend.find(Contact.class, By.search(query));
		contactList.forEach(c -> {
			SearchItem item = new SearchItem();
			item.object = c;
			// Each found contact must have a person, because that person's number and name fill
			// the row.
			item.number = c.person.number;
			item.name = c.person.getName();
			// Long texts are cut to their first 50 characters; for example, a 120-character note
			// shows characters 0 to 49.
			if (!StringUtils.isEmpty(c.text)) {
				if (c.text.length() > 50) {
					item.description = c.text.substring(0, 50);
				} else {
					item.description = c.text;
				}
			}
			item.lastUpdate = c.lastUpdate;
			result.add(item);
		});

		// Sorts newest first; every row needs a non-null lastUpdate, because natural-order
		// comparison throws on a null key.
		Comparator<SearchItem> comparing = Comparator.comparing(e -> e.lastUpdate);
		result.sort(comparing.reversed());

		return result;
	}

	/**
	 * Joins street and zip/city with ", " and drops empty parts, so an address without a street
	 * yields only the zip/city text.
	 */
	private String addressAsLine(Address address) {
		ArrayList<String> l = new ArrayList<>();
		l.add(address.street);
		l.add(address.getZipCity());
		l.removeIf(s -> StringUtils.isEmpty(s));
		return String.join(", ", l);
	}

	@Override
	public void action(SearchItem item) {
		// Contacts open in an editor instead of a detail page, and the search reruns when the
		// editor finishes so the edited row shows current data.
		if (item.object instanceof Contact c) {
			new ContactTablePage.ContactEditor(c).run(result -> refresh());
		} else {
			super.action(item);
		}
	}

	@Override
	protected Page createDetailPage(SearchItem item) {
		// Persons get the viewed entity plus the full person hit list, articles get the article
		// hit list, and orders get an empty list; contacts and any other object return null.
		if (item.object instanceof PersonView p) {
			return new PersonPage(ViewUtils.viewed(p), personList, PersonTablePage.PagePersonType.persons);
		} else if (item.object instanceof ArticleView a) {
			return new ArticlePage(a, articleList);
		} else if (item.object instanceof Order o) {
			return new OrderPage(o, List.of());
		} else {
			return null;
		}
	}

	
	public static class RecentPageAction extends Action {

		/**
		 * Created once with the action; run refreshes it each time, so it reloads its rows before
		 * it is shown.
		 */
		private final LisheaneSearchPage page = new LisheaneSearchPage(null);
		
		@Override
		protected String getResourceName() {
			return LisheaneSearchPage.class.getSimpleName() + ".recent";
		}

		@Override
		public void run() {
			page.refresh();
			Frontend.show(page);
		}
		
	}
}

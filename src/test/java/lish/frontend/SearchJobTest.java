/*
 * Creates a customer through the start page action, an article through its creator and a meeting
 * contact, all carrying one unique name. A search for that name must return exactly these three
 * items with their descriptions, values and numbers. The detail pages opened from the items are
 * checked. The recent list is checked for newest-first order and for including the new customer.
 */
package lish.frontend;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTest;
import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.frontend.article.ArticleCreator;
import lish.frontend.article.ArticlePage;
import lish.frontend.person.PersonPage;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;

public class SearchJobTest extends LisheaneTest {

	@Test
	public void newCustomerFromStartPageIsFoundAndRecent() {
		// nanoTime makes the name unique in the shared database, so the search can expect exactly
		// three hits.
		String name = "Suchbar" + System.nanoTime();
		LisheaneStartPage.NewCustomerStartAction action = new LisheaneStartPage.NewCustomerStartAction();
		Person person = call(action, "createObject");
		assertTrue(person.isCustomer);
		person.name = name;
		person.address.names = name;
		person.address.street = "Seeweg 3";
		person.address.zip = "6003";
		person.address.city = "Luzern";
		// Messages from the generic Validator are copied into a mutable list, the action's own
		// validate appends to it, and the list must stay empty before save.
		List<ValidationMessage> messages = new ArrayList<>(Validator.validate(person));
		call(action, "validate", person, messages);
		assertEquals(List.of(), messages);
		Person saved = call(action, "save", person);

		ArticleCreator articleCreator = new ArticleCreator(ArticleBase.ArticleType.article);
		ArticleView articleView = call(articleCreator, "createObject");
		articleView.articles.get(0).name = name + " Artikel";
		articleView.articles.get(0).price = new BigDecimal("15");
		// The article view is stored with the save transaction directly.
		Backend.execute(new SaveArticleWithVariantsTransaction(articleView));

		Contact contact = new Contact();
		// The contact points to the saved customer's view; its search item carries the customer's
		// number, which is asserted below.
		contact.person = ViewUtils.view(saved, new PersonView());
		contact.type = Contact.ContactType.meeting;
		contact.date = LocalDate.now();
		contact.text = "Besprechung " + name;
		Backend.save(contact);

		LisheaneSearchPage searchPage = new LisheaneSearchPage(name);
		List<LisheaneSearchPage.SearchItem> items = searchPage.load(name);
		// The items are the failure message, so an unexpected hit is visible.
		assertEquals(3, items.size(), items.toString());
		assertTrue(items.stream().anyMatch(i -> i.object instanceof PersonView p && p.id.equals(saved.id) && "Seeweg 3, 6003 Luzern".equals(i.description)));
		assertTrue(items.stream().anyMatch(i -> i.object instanceof ArticleView a && new BigDecimal("15").compareTo(i.value) == 0));
		assertTrue(items.stream().anyMatch(i -> i.object instanceof Contact && i.number.equals(saved.number)));

		LisheaneSearchPage.SearchItem personItem = items.stream().filter(i -> i.object instanceof PersonView).findFirst().get();
		Page personPage = searchPage.createDetailPage(personItem);
		// The person detail page routes by the person's id.
		assertEquals("/person/" + saved.id, ((PersonPage) personPage).getRoute());
		LisheaneSearchPage.SearchItem articleItem = items.stream().filter(i -> i.object instanceof ArticleView).findFirst().get();
		assertTrue(searchPage.createDetailPage(articleItem) instanceof ArticlePage);

		// the recent list of the start page: newest first
		List<LisheaneSearchPage.SearchItem> recent = new LisheaneSearchPage().load(null);
		assertTrue(recent.size() >= 3);
		// Each item's lastUpdate must not be later than the one before it.
		for (int i = 1; i < recent.size(); i++) {
			assertFalse(recent.get(i).lastUpdate.isAfter(recent.get(i - 1).lastUpdate));
		}
		// The new customer must be among the first ten recent items.
		assertTrue(recent.stream().limit(10).anyMatch(i -> i.object instanceof PersonView p && p.id.equals(saved.id)));
	}
}

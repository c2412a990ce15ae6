/*
 * Builds the start page as a query page whose actions depend on the current user's roles. Sale
 * users get new-sale, new-customer and new-article entries. Accounting users get either a
 * business-year creator or a manual booking editor. The list is computed once, when the page is
 * constructed.
 */
package lish.frontend;

import java.util.ArrayList;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.NewArticleMenu;
import lish.frontend.finance.BusinessYearCreator;
import lish.frontend.finance.ManualAccountTransactionEditor;
import lish.frontend.order.OrderPage;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.frontend.person.PersonPage;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleEditor;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.QueryPage;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

public class LisheaneStartPage extends QueryPage {

	public LisheaneStartPage() {
		super(actions());
	}

	@Override
	public String getTitle() {
		return Resources.getString(LisheaneStartPage.class.getSimpleName());
	}

	private static List<Action> actions() {
		List<Action> actions = new ArrayList<>();
		if (Subject.currentHasRole("sale")) {
			actions.add(new NewSaleMenu());
			actions.add(new NewCustomerStartAction());
			actions.add(new NewArticleMenu(r -> Frontend.show(new ArticleTablePage())));
		}
		if (Subject.currentHasRole("accounting")) {
			BusinessYearCreator createBusinessYearAction = new BusinessYearCreator();
			// Offers creating a business year while the creator reports itself enabled; otherwise
			// manual account transactions take the slot, so accounting users see exactly one of
			// the two.
			if (createBusinessYearAction.isEnabled()) {
				actions.add(createBusinessYearAction);
			} else {
				actions.add(new ManualAccountTransactionEditor());
			}
		}
		return actions;
	}

	public static class NewSaleStartAction extends Action {

		@Override
		public void run() {
			// init runs before the editor opens, so the editor starts from an initialized sale.
			Sale sale = new Sale();
			sale.init();
			// After the editor saves, the new sale opens in an order page, with null passed where
			// the search page passes a list.
			new SaleEditor().from(sale).run(s -> Frontend.show(new OrderPage<>(s, null)));
		}
	}

	public static class NewCustomerStartAction extends PersonEditor {

		public NewCustomerStartAction() {
			super(person(), PersonForm.PersonFormType.NEW_CUSTOMER);
		}

		/**
		 * Runs whenever this action is constructed, which happens each time the start page builds
		 * its actions, so the backend is asked for the next person number even if the editor is
		 * never used.
		 */
		private static Person person() {
			Person person = new Person();
			person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
			// New customers default to the country from the settings and are flagged as customers.
			person.address.country = Settings.get().country;
			person.isCustomer = true;
			return person;
		}

		/**
		 * After saving, the new person opens in its detail page.
		 */
		@Override
		protected void finished(Person person) {
			Frontend.show(new PersonPage(person));
		}

	}

}

/*
 * Shows setup hints to a new user. getHtml concatenates one localized HTML snippet per missing
 * prerequisite: a postal city in the settings, any article, any active customer and any business
 * year. showBeginnerPage decides whether the page is shown at all, and it considers only logged-in
 * users who have no articles or no active customers.
 */
package lish.frontend;

import com.formdev.flatlaf.util.StringUtils;

import lish.LisheaneAuthentication;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.finance.BusinessYear;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class LisheaneBeginnerPage extends HtmlPage {

	public LisheaneBeginnerPage() {
		super(null);
		title(Resources.getString("LisheaneBeginnerPage.title"));
	}

	@Override
	protected String getHtml() {
		StringBuilder html = new StringBuilder();
		int count = 0;
		if (StringUtils.isEmpty(Settings.get().postal.city)) {
			html.append(Resources.getString("LisheaneBeginnerPage.addressMissing"));
			count++;
		}
		
		if (Backend.count(Article.class, By.ALL) == 0) {
			html.append(Resources.getString("LisheaneBeginnerPage.noArticles"));
			count++;
		}
		// Counts only persons that are both active and flagged as customers; inactive customers do
		// not satisfy this check.
		if (Backend.count(Person.class, Person.$.active().and(By.field(Person.$.isCustomer, true))) == 0) {
			html.append(Resources.getString("LisheaneBeginnerPage.noCustomers"));
			count++;
		}
		if (Backend.count(BusinessYear.class, By.ALL) == 0) {
			html.append(Resources.getString("LisheaneBeginnerPage.noBusinessYear"));
			count++;
		}

		// When nothing is missing, the page body is an empty string.
		return html.toString();
	}

	/**
	 * The address and business-year checks are not part of this test, so those hints only surface
	 * when articles or customers are also missing.
	 */
	public static boolean showBeginnerPage() {
		return LisheaneAuthentication.getUser() != null 
				&& ( Backend.count(Article.class, By.ALL) == 0
				|| Backend.count(Person.class, Person.$.active().and(By.field(Person.$.isCustomer, true))) == 0);
	}
	
}

/*
 * Displays a static localized hint text; both the HTML and the title are read from resources once,
 * when the page is constructed.
 */
package lish.frontend;

import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.util.resources.Resources;

public class LisheaneHintPage extends HtmlPage {

	public LisheaneHintPage() {
		super(createHtml());
		title(Resources.getString("LisheaneHintPage.title"));
	}

	private static String createHtml() {
		return Resources.getString("LisheaneHintPage.hints");
	}
	
}

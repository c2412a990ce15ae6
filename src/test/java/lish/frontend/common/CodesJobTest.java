/*
 * Tests the admin code tables. The first test checks that the codes overview lists each expected
 * table, then runs four code table pages through create, validate and save, and checks that a
 * second code with the same name is refused. The second test checks the validation of numbering
 * prefixes, saving an exchange rate and reading it back by currency, and saving a text template.
 * Code names get a nanosecond suffix so that runs against data already stored do not clash.
 */
package lish.frontend.common;

import static lish.LisheaneTest.call;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneTest;
import lish.frontend.admin.DepartmentTablePage;
import lish.frontend.article.TariffTablePage;
import lish.frontend.person.SalutationTablePage;
import lish.frontend.person.TitleTablePage;
import lish.model.admin.Department;
import lish.model.article.Tariff;
import lish.model.common.Code;
import lish.model.common.ExchangeRate;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.TextTemplate;
import lish.model.common.Title;
import lish.model.order.OrderView;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public class CodesJobTest extends LisheaneTest {

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void codeTablesOfTheAdmin() {
		// The overview page lists the code tables by id.
		List<String> names = new CodesTablePage().load().stream().map(c -> c.id).toList();
		for (String name : List.of("Department", "Salutation", "Title", "Tariff", "Vat", "Currency", "TextTemplate", "Numbering", "Stock", "ContactTag")) {
			assertTrue(names.contains(name), name + " in " + names);
		}

		String suffix = " " + System.nanoTime();
		// The raw cast lets pages of different code types share one loop as CodeTablePage<Code>.
		for (CodeTablePage<Code> page : (List<CodeTablePage<Code>>) (List)  List.of(new DepartmentTablePage(), new SalutationTablePage(), new TitleTablePage(), new TariffTablePage())) {
			Code code = call(page, "createObject");
			code.name = "Code" + suffix;
			// Messages from the model's own validation and from the page's validate are collected
			// in one list, which must stay empty for a new name.
			List<ValidationMessage> messages = new ArrayList<>(Validator.validate(code));
			page.validate(code, true, messages);
			assertEquals(List.of(), messages, page.getClass().getSimpleName());
			call(page, "save", code);
			// After the save exactly one stored code of that class has the new name.
			assertEquals(1, Backend.find(code.getClass(), By.ALL).stream().filter(c -> code.name.equals(((Code) c).name)).count());

			Code sameName = call(page, "createObject");
			sameName.name = code.name;
			// The list is reused: it was empty, so after this call it holds only the message about
			// the existing value.
			page.validate(sameName, true, messages);
			assertEquals(List.of(Resources.getString("Code.invalid.existingValue")), messages.stream().map(ValidationMessage::getFormattedText).toList());
		}
		// A new department is stored as active.
		assertTrue(Backend.find(Department.class, By.field(Department.$.name, "Code" + suffix)).get(0).active);
		assertEquals(1, Backend.count(Salutation.class, By.field(Salutation.$.name, "Code" + suffix)));
		assertEquals(1, Backend.count(Title.class, By.field(Title.$.name, "Code" + suffix)));

		Tariff tariff = Backend.find(Tariff.class, By.field(Tariff.$.name, "Code" + suffix)).get(0);
		// A negative tariff multiplier gives one validation message.
		tariff.multiplier = new BigDecimal("-1");
		assertEquals(1, Validator.validate(tariff).size());
	}

	@Test
	public void numberingExchangeRateAndTextTemplate() {
		NumberingTablePage numberingPage = new NumberingTablePage();
		// The offer numbering is taken from the stored numberings; the prefix off- gives one
		// message from the model's own validation.
		Numbering offerNumbering = Backend.find(Numbering.class, By.field(Numbering.$.type, Numbering.NumberType.offer)).get(0);
		offerNumbering.prefix = "off-";
		assertEquals(1, Validator.validate(offerNumbering).size());
		// Giving the offer numbering the same prefix as the sale numbering makes the page's
		// validate add one message; the model's validation is not run on this list.
		offerNumbering.prefix = Backend.find(Numbering.class, By.field(Numbering.$.type, Numbering.NumberType.sale)).get(0).prefix;
		List<ValidationMessage> messages = new ArrayList<>();
		numberingPage.validate(offerNumbering, false, messages);
		assertEquals(1, messages.size());

		ExchangeRateTablePage exchangeRatePage = new ExchangeRateTablePage();
		ExchangeRate rate = call(exchangeRatePage, "createObject");
		rate.currency = "JPY";
		rate.rate = new BigDecimal("0.0058");
		assertEquals(List.of(), Validator.validate(rate));
		call(exchangeRatePage, "save", rate);
		// ExchangeRate.get returns the saved rate for the currency; compareTo ignores the scale.
		assertEquals(0, new BigDecimal("0.0058").compareTo(ExchangeRate.get("JPY")));

		TextTemplateTablePage textTemplatePage = new TextTemplateTablePage();
		TextTemplate template = call(textTemplatePage, "createObject");
		template.orderType = OrderView.OrderType.Offer;
		template.language = "fr";
		template.header = "Nous vous remercions de votre demande";
		call(textTemplatePage, "save", template);
		// The new French offer template must be among the templates the page loads.
		assertTrue(textTemplatePage.load().stream().anyMatch(t -> "Nous vous remercions de votre demande".equals(t.header)));
	}
}

/*
 * Creates ten random customers and then random delivery sales for them. Each person gets the next
 * person number, an invented name and address and often an own payment term, and is inserted
 * immediately so its id is set. createDeliverySales then picks random active articles per sale,
 * keeps only real articles, and hands them to DevDataCreator.
 */
package lish.backend.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lish.backend.common.NextNumberTransaction;
import lish.model.article.Article;
import lish.model.common.Numbering;
import lish.model.person.Person;

import org.minimalj.transaction.Transaction;

public class PersonGeneratorTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	public static final String JOB_KEY = "Generator Personen";

	private static Random r = new Random();

	@Override
	public Void execute() {
		List<Person> persons = createPersons();
		createDeliverySales(persons);
		return null;
	}

	public List<Person> createPersons() {
		List<Person> persons = new ArrayList<>();

		for (int i = 0; i < 10; i++) {
			persons.add(createPerson(true));
		}
		return persons;
	}

	public Person createPerson(boolean customer) {
		Person person = new Person();
		person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
		person.isSupplier = true;
		
		person.name = createName();
		// Values 7 to 9 of 0..9 give about 30 % companies.
		if (r.nextInt(10) > 6) {
			person.isCompany = true;
		} else {
			person.isCompany = false;
			// Only a positive random int gives a first name, roughly half of the persons.
			if (r.nextInt() > 0) {
				person.firstName = createName();
			}
			// Herr in 50 % of cases, Frau in 45 % (0.5 × 0.9), none in the remaining 5 %.
			if (r.nextDouble() < .5) {
				person.salutation = "Herr";
			} else if (r.nextDouble() < .9) {
				person.salutation = "Frau";
			}
			if (r.nextDouble() < .04) {
				person.title = "Dr.";
			}
		}
		person.isCustomer = customer;
		person.isSupplier = !customer;

		// Must run after name, first name, salutation and title are set, because it takes their
		// current values.
		person.address.setNames(person.salutation, person.title, person.firstName, person.name);
		person.address.street = createName() + "str " + r.nextInt(20);
		person.address.country = "CH";
		// Four-digit zip between 1000 and 9999.
		person.address.zip = "" + (1000 + r.nextInt(9000));
		person.address.city = createName() + "ikon";

		// die meisten Personen mit eigener Zahlungsfrist:
		if (Math.random() > 0.2) {
			// For about 80 % of persons, a payment term of 10 to 29 days.
			person.setPaymentInDays(10 + r.nextInt(20));
		}

		person.id = (Integer) insert(person);
		return person;
	}

	/**
	 * Builds one capital letter followed by 0 to 13 lowercase letters, so 1 to 14 characters.
	 */
	public static String createName() {
		int length = r.nextInt(14);
		StringBuilder s = new StringBuilder(length);
		// erster Buchstabe = Grossbuchstabe
		s.append((char) ('A' + r.nextInt(26)));

		for (int i = 0; i < length; i++) {
			s.append((char) ('a' + r.nextInt(26)));
		}
		return s.toString();
	}

	public void createDeliverySales(List<Person> persons) {
		List<Article> allArticles = find(Article.class, Article.$.active());

		for (Person person : persons) {
			// The bound is redrawn on every check, so the number of sales per person varies and
			// can be zero; the inner article loop behaves the same way.
			for (int j = 0; j < r.nextInt(10); j++) {
				List<Article> articles = new ArrayList<>();
				for (int k = 0; k < 1 + r.nextInt(10); k++) {
					articles.add(allArticles.get(r.nextInt(allArticles.size())));
				}
				// Nur Artikel, keine Services und andere
				articles.removeIf(a -> !a.articleBase.isArticle());
				// Drops the sale when every drawn article was filtered out.
				if (articles.isEmpty())
					continue;
				DevDataCreator.createDeliverySale(person, articles);
			}
		}
	}
}

/*
 * Gathers extra figures for a person's detail view in one transaction: the person's relations from
 * both sides and two money totals. The totals are the open or processing orders and the open
 * invoices where the person is customer.
 */
package lish.backend.person;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.person.Person;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationView;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.repository.LisheaneRepository;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

public class PersonAdditionalDataLoader implements Transaction<PersonAdditionalDataLoader.PersonAdditionalData> {
	private static final long serialVersionUID = 1L;

	private final Person person;

	public static class PersonAdditionalData {
		public List<PersonRelationView> relations;
		public BigDecimal sumOrders;
		public BigDecimal sumOpenInvoices;
	}

	public PersonAdditionalDataLoader(Person person) {
		this.person = person;
	}

	@Override
	public PersonAdditionalData execute() {
		PersonAdditionalData data = new PersonAdditionalData();
		data.relations = new ArrayList<>();
		// Relations where the person is side 1 are marked with true and those where it is side 2
		// with false, so both directions end up in one list.
		repository().find(PersonRelation.class, By.field(PersonRelation.$.personView1, person)).forEach(relation -> data.relations.add(PersonRelationView.from(relation, true)));
		repository().find(PersonRelation.class, By.field(PersonRelation.$.personView2, person)).forEach(relation -> data.relations.add(PersonRelationView.from(relation, false)));
		// Sums the values of this customer's sales that are open or processing. The or-condition
		// is nested inside the and, so the customer filter applies to both statuses.
		data.sumOrders = LisheaneRepository.sum(Sale.$.value, By.field(Sale.$.customer, person).and(By.field(Sale.$.status, Sale.SaleStatus.open).or(By.field(Sale.$.status, Sale.SaleStatus.processing))));
		// Only invoices still open count toward this total.
		data.sumOpenInvoices = LisheaneRepository.sum(Invoice.$.value, By.field(Invoice.$.customer, person).and(By.field(Invoice.$.status, Invoice.InvoiceStatus.open)));
		return data;
	}
}

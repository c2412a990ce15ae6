/*
 * Turns a VatDeclaration into an eCH-0217 XML string with a StAX writer. writeToString fills in a
 * missing generation time, opens the document, binds the prefixes of the three schemas and writes
 * the root element. vatDeclaration then writes each section in schema order, and each section
 * helper opens a child WriterElement, writes its values and ends it before the next sibling
 * starts. The helpers amount, date and code turn null into null. WriterElement.text skips null
 * text, so optional values without data produce no element.
 */
package lish.backend.sync.vatdeclaration;

import static lish.backend.sync.vatdeclaration.XmlConstants.*;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lish.model.finance.vatdeclaration.EchCode;
import lish.model.finance.vatdeclaration.EffectiveReportingMethod;
import lish.model.finance.vatdeclaration.OtherFlowsOfFunds;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.VatDeclaration;
import lish.model.finance.vatdeclaration.VatDeclaration.GeneralInformation;
import lish.model.finance.vatdeclaration.VatDeclaration.TurnoverComputation;

/**
 * Writes a VatDeclaration as eCH-0217 xml (MWST-Abrechnung). The eCH-0217
 * elements are written in the order of the schema, optional elements without
 * a value are omitted.
 */
public class WriterEch0217 {

	/**
	 * Each constant holds the schema number and version, from which the XML prefix and namespace
	 * are built. values() drives both the prefix binding and the namespace declarations on the
	 * root.
	 */
	private enum Schema implements EchSchemaVersion {
		eCH0217(217, 1, 0), // MWST-Abrechnung
		eCH0097(97, 2, 0), // UID (uidStructureType)
		eCH0058(58, 5, 0); // Meldungsrahmen (sendingApplicationType)

		private final int schemaNumber, version, minorVersion;

		private Schema(int schemaNumber, int version, int minorVersion) {
			this.schemaNumber = schemaNumber;
			this.version = version;
			this.minorVersion = minorVersion;
		}

		@Override
		public int getSchemaNumber() {
			return schemaNumber;
		}

		@Override
		public int getVersion() {
			return version;
		}

		@Override
		public int getMinorVersion() {
			return minorVersion;
		}

		public String getPrefix() {
			// The number is zero-padded to four digits, so 97 gives eCH-0097 and 217 gives
			// eCH-0217.
			return String.format("eCH-%04d", schemaNumber);
		}

		public String getNamespaceURI() {
			// Only the major version is part of the namespace, so a change of the minor version
			// leaves the written namespace unchanged.
			return "http://www.ech.ch/xmlns/" + getPrefix() + "/" + version;
		}
	}

	/**
	 * Local date-time without fraction or offset, for example 2000-01-31T08:05:09.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	public static String writeToString(VatDeclaration vatDeclaration) {
		// This sets the field on the caller's object, so writing the same declaration again
		// repeats the same generation time.
		if (vatDeclaration.generalInformation.generationTime == null) {
			vatDeclaration.generalInformation.generationTime = LocalDateTime.now();
		}
		StringWriter stringWriter = new StringWriter();
		try {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stringWriter);
			writer.writeStartDocument("UTF-8", "1.0");
			for (Schema schema : Schema.values()) {
				// Binding the prefixes first lets every later writeStartElement with a namespace
				// URI pick the matching eCH prefix.
				writer.setPrefix(schema.getPrefix(), schema.getNamespaceURI());
			}
			writer.writeStartElement(Schema.eCH0217.getPrefix(), _V_A_T_DECLARATION, Schema.eCH0217.getNamespaceURI());
			// The namespace declarations must directly follow the root start tag, before any
			// child, so that they appear as xmlns attributes on the root.
			for (Schema schema : Schema.values()) {
				writer.writeNamespace(schema.getPrefix(), schema.getNamespaceURI());
			}
			// Children of root default to the eCH-0217 namespace.
			WriterElement root = new WriterElement(writer, Schema.eCH0217.getNamespaceURI());
			vatDeclaration(root, vatDeclaration);
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
		return stringWriter.toString();
	}

	/**
	 * The calls follow the element order of the schema, so reordering them yields XML in a
	 * different sequence.
	 */
	private static void vatDeclaration(WriterElement root, VatDeclaration vatDeclaration) throws XMLStreamException {
		generalInformation(root, vatDeclaration.generalInformation);
		turnoverComputation(root, vatDeclaration.turnoverComputation);
		effectiveReportingMethod(root, vatDeclaration.effectiveReportingMethod);
		// When payableTax is not set, it is taken from the effective reporting method, which must
		// then be present.
		root.text(PAYABLE_TAX, amount(vatDeclaration.payableTax != null ? vatDeclaration.payableTax : vatDeclaration.effectiveReportingMethod.getPayableTax()));
		otherFlowsOfFunds(root, vatDeclaration.otherFlowsOfFunds);
	}

	private static void generalInformation(WriterElement parent, GeneralInformation generalInformation) throws XMLStreamException {
		WriterElement element = parent.create(GENERAL_INFORMATION);
		// generationTime is never null here because writeToString sets it first.
		uid(element, generalInformation.uid.value);
		element.text(ORGANISATION_NAME, generalInformation.organisationName);
		element.text(GENERATION_TIME, generalInformation.generationTime.truncatedTo(ChronoUnit.SECONDS).format(DATE_TIME_FORMAT));
		element.text(REPORTING_PERIOD_FROM, date(generalInformation.reportingPeriodFrom));
		element.text(REPORTING_PERIOD_TILL, date(generalInformation.reportingPeriodTill));
		element.text(TYPE_OF_SUBMISSION, code(generalInformation.typeOfSubmission));
		element.text(FORM_OF_REPORTING, code(generalInformation.formOfReporting));
		element.text(BUSINESS_REFERENCE_ID, generalInformation.businessReferenceId);

		// The wrapper element is in the eCH-0217 namespace, while its three children use the
		// eCH-0058 namespace.
		WriterElement sendingApplication = element.create(SENDING_APPLICATION);
		String namespaceURI = Schema.eCH0058.getNamespaceURI();
		sendingApplication.text(namespaceURI, MANUFACTURER, generalInformation.sendingApplication.manufacturer);
		sendingApplication.text(namespaceURI, PRODUCT, generalInformation.sendingApplication.product);
		sendingApplication.text(namespaceURI, PRODUCT_VERSION, generalInformation.sendingApplication.productVersion);
		sendingApplication.end();

		element.end();
	}

	/**
	 * @param value the uid as CHE123456789 (separators like in CHE-123.456.789 are
	 *              ignored)
	 */
	private static void uid(WriterElement parent, String value) throws XMLStreamException {
		if (value == null) {
			return;
		}
		// For example, che-123.456.789 becomes CHE123456789.
		String uid = value.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
		// Values shorter than four characters would leave no organisation id after the category,
		// so no UID element is written.
		if (uid.length() < 4) {
			return;
		}
		WriterElement element = parent.create(UID);
		String namespaceURI = Schema.eCH0097.getNamespaceURI();
		// CHE123456789 splits into the category CHE and the id 123456789.
		element.text(namespaceURI, UID_ORGANISATION_ID_CATEGORIE, uid.substring(0, 3));
		element.text(namespaceURI, UID_ORGANISATION_ID, uid.substring(3));
		element.end();
	}

	private static void turnoverComputation(WriterElement parent, TurnoverComputation turnoverComputation) throws XMLStreamException {
		WriterElement element = parent.create(TURNOVER_COMPUTATION);
		// totalConsideration falls back to 0.00 so that its element is always written, while the
		// other amounts are left out when null.
		element.text(TOTAL_CONSIDERATION, amount(turnoverComputation.totalConsideration != null ? turnoverComputation.totalConsideration : BigDecimal.ZERO));
		element.text(SUPPLIES_TO_FOREIGN_COUNTRIES, amount(turnoverComputation.suppliesToForeignCountries));
		element.text(SUPPLIES_ABROAD, amount(turnoverComputation.suppliesAbroad));
		element.text(TRANSFER_NOTIFICATION_PROCEDURE, amount(turnoverComputation.transferNotificationProcedure));
		element.text(SUPPLIES_EXEMPT_FROM_TAX, amount(turnoverComputation.suppliesExemptFromTax));
		element.text(REDUCTION_OF_CONSIDERATION, amount(turnoverComputation.reductionOfConsideration));
		// The deduction block is only written when an amount exists; a missing description then
		// just drops its own element.
		if (turnoverComputation.variousDeduction.amountVariousDeduction != null) {
			WriterElement variousDeduction = element.create(VARIOUS_DEDUCTION);
			variousDeduction.text(AMOUNT_VARIOUS_DEDUCTION, amount(turnoverComputation.variousDeduction.amountVariousDeduction));
			variousDeduction.text(DESCRIPTION_VARIOUS_DEDUCTION, turnoverComputation.variousDeduction.descriptionVariousDeduction);
			variousDeduction.end();
		}
		element.end();
	}

	private static void effectiveReportingMethod(WriterElement parent, EffectiveReportingMethod effectiveReportingMethod) throws XMLStreamException {
		WriterElement element = parent.create(EFFECTIVE_REPORTING_METHOD);
		element.text(GROSS_OR_NET, code(effectiveReportingMethod.grossOrNet));
		element.text(OPTED, amount(effectiveReportingMethod.opted));
		turnoverTaxRates(element, SUPPLIES_PER_TAX_RATE, effectiveReportingMethod.suppliesPerTaxRate);
		turnoverTaxRates(element, ACQUISITION_TAX, effectiveReportingMethod.acquisitionTax);
		element.text(INPUT_TAX_MATERIAL_AND_SERVICES, amount(effectiveReportingMethod.inputTaxMaterialAndServices));
		element.text(INPUT_TAX_INVESTMENTS, amount(effectiveReportingMethod.inputTaxInvestments));
		element.text(SUBSEQUENT_INPUT_TAX_DEDUCTION, amount(effectiveReportingMethod.subsequentInputTaxDeduction));
		element.text(INPUT_TAX_CORRECTIONS, amount(effectiveReportingMethod.inputTaxCorrections));
		element.text(INPUT_TAX_REDUCTIONS, amount(effectiveReportingMethod.inputTaxReductions));
		element.end();
	}

	private static void turnoverTaxRates(WriterElement parent, String localName, List<TurnoverTaxRate> turnoverTaxRates) throws XMLStreamException {
		// Every kept entry becomes its own repeated element named localName, for example one per
		// rate. The list itself must not be null.
		for (TurnoverTaxRate turnoverTaxRate : turnoverTaxRates) {
			// turnover without tax (rate 0) is no supply per tax rate (it is not shown in the form either)
			if (turnoverTaxRate.taxRate == null || turnoverTaxRate.taxRate.signum() == 0 || turnoverTaxRate.turnover == null) {
				continue;
			}
			WriterElement element = parent.create(localName);
			element.text(TAX_RATE, amount(turnoverTaxRate.taxRate));
			element.text(TURNOVER, amount(turnoverTaxRate.turnover));
			element.end();
		}
	}

	private static void otherFlowsOfFunds(WriterElement parent, OtherFlowsOfFunds otherFlowsOfFunds) throws XMLStreamException {
		// && binds tighter than ||, so this returns when the object is missing or both amounts are
		// null. If only one amount is set, the other is left out by text.
		if (otherFlowsOfFunds == null || otherFlowsOfFunds.subsidies == null && otherFlowsOfFunds.donations == null) {
			return;
		}
		WriterElement element = parent.create(OTHER_FLOWS_OF_FUNDS);
		element.text(SUBSIDIES, amount(otherFlowsOfFunds.subsidies));
		element.text(DONATIONS, amount(otherFlowsOfFunds.donations));
		element.end();
	}

	private static String amount(BigDecimal value) {
		// HALF_UP to two decimals, so 12.345 gives 12.35 and 100 gives 100.00. toPlainString keeps
		// the result free of exponent notation.
		return value != null ? value.setScale(2, RoundingMode.HALF_UP).toPlainString() : null;
	}

	private static String date(LocalDate value) {
		// LocalDate.toString gives the ISO form yyyy-MM-dd.
		return value != null ? value.toString() : null;
	}

	private static String code(EchCode code) {
		return code != null ? code.getValue() : null;
	}
}

/*
 * Builds a VAT declaration in a two-step wizard, loads its amounts through a backend call, shows
 * them for review and writes them as pretty-printed eCH-0217 XML into the out directory. run does
 * not open the wizard unless at least one VAT method with taxation exists, and getFirstStep then
 * creates the shared vatDeclaration field that every step and form reads. The period step lets the
 * user pick method, period and gross or net. Moving on replaces the declaration with the loaded
 * one. The values step derives the payable tax and shows rows depending on which amounts are
 * filled, and save writes the file and notifies the finished listener.
 */
package lish.frontend.finance;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import lish.backend.finance.VatDeclarationLoader;
import lish.backend.sync.FileUtil;
import lish.backend.sync.vatdeclaration.WriterEch0217;
import lish.backend.sync.vatdeclaration.WriterElement;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.admin.Settings;
import lish.model.finance.VatMethod;
import lish.model.finance.VatValue;
import lish.model.finance.vatdeclaration.EffectiveReportingMethod;
import lish.model.finance.vatdeclaration.FormOfReporting;
import lish.model.finance.vatdeclaration.GrossOrNet;
import lish.model.finance.vatdeclaration.OtherFlowsOfFunds;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.TypeOfSubmission;
import lish.model.finance.vatdeclaration.VatDeclaration;

import org.apache.commons.lang3.StringUtils;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Result;
import org.minimalj.frontend.editor.Wizard;
import org.minimalj.frontend.editor.WizardStep;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Selection;
import org.minimalj.model.properties.VirtualProperty;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.Codes;

/**
 * Wizard that creates a VAT declaration (eCH-0217) and writes it as XML file
 * to the out directory.
 */
public class VatDeclarationExport extends Wizard<VatDeclaration> implements Result<Void> {
	/**
	 * Set by the caller through setFinishedListener; save calls it without a null check, so it
	 * must be set before the wizard finishes.
	 */
	private Consumer<Void> finishedListener;
	/**
	 * Shared state of all steps and forms: created in getFirstStep, replaced by the loaded result
	 * when leaving the period step, and serialized in save.
	 */
	private VatDeclaration vatDeclaration;
	
	public VatDeclarationExport() {
		super(false);
	}
	
	@Override
	public void setFinishedListener(Consumer<Void> listener) {
		this.finishedListener = listener;
	}
	
	@Override
	public void run() {
		// This check must come before super.run, because getFirstStep takes element 0 of the same
		// list and would fail on an empty list.
		List<VatMethod> vatMethods = getVatMethods();
		if (vatMethods.isEmpty()) {
			Frontend.showMessage("Keine MwSt-Abrechnungsmethod mit Besteuerung vorhanden");
			return;
			
		}
		super.run();
	}

	@Override
	protected VatDeclaration save() {
		
		// The declaration is serialized to a string first and then reformatted, so the file holds
		// the prettified text.
		String s = WriterEch0217.writeToString(vatDeclaration);
		s = WriterElement.prettify(s);
		
		try {
			// Colons are dropped and T becomes a dash, so a text of the form
			// yyyy-MM-ddTHH:mm:ss... becomes yyyy-MM-dd-HHmmss..., whose first 17 characters end
			// with the seconds and can be used in a file name.
			String time = vatDeclaration.generalInformation.generationTime.toString().replaceAll(":", "").replaceAll("T", "-").substring(0, 17);
			// The file name joins the period string and that timestamp, so exports of the same
			// period made at different times do not overwrite each other.
			File file = new File(FileUtil.FileCategory.out.getDirectory(true).get(),
					"vat_" + vatDeclaration.generalInformation.getPeriodString() + "_" + time + ".xml");

			Files.write(file.toPath(), s.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// An I/O failure is rethrown unchecked, so the method ends before the listener is
			// notified.
			throw new RuntimeException(e);
		}

		
		// The listener is told only after the file has been written.
		finishedListener.accept(null);
		return vatDeclaration;
	}

	/**
	 * Returns the taxable VAT methods, newest first, after giving each older method an end date.
	 * The list is a new ArrayList, but its elements are the same objects as in Codes, so the end
	 * dates are set on those shared objects.
	 */
	private List<VatMethod> getVatMethods() {
		List<VatMethod> vatMethods = new ArrayList<>(Codes.get(VatMethod.class));
		// Sorted by start date descending; nullsFirst followed by reversed puts a method without a
		// start date last. Starts A before B plus one null give B, A, null.
		Collections.sort(vatMethods, Comparator.comparing((VatMethod v) -> v.from, Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
		// set end dates
		for (int i = 0; i < vatMethods.size() - 1; i++) {
			vatMethods.get(i + 1).to = vatMethods.get(i).from.minusDays(1);
		}
		// Removal comes after the end dates are set, so a method of type none still ends the range
		// of the method before it.
		vatMethods.removeIf ((v) -> v.vatMethodType == VatMethod.VatMethodType.none);
		return vatMethods;
	}

	@Override
	protected WizardStep<?> getFirstStep() {
		// Each start of the wizard works on a new declaration.
		this.vatDeclaration = new VatDeclaration();
		
		List<VatMethod> vatMethods = getVatMethods();
		// The newest taxable method is preselected; run has already made sure the list is not
		// empty.
		this.vatDeclaration.vatMethod = new Selection<>(vatMethods.get(0), vatMethods);
		this.vatDeclaration.effectiveReportingMethod = new EffectiveReportingMethod();
		
		this.vatDeclaration.generalInformation.uid.value = Settings.get().uid;
		this.vatDeclaration.generalInformation.organisationName = Settings.get().name;
		this.vatDeclaration.generalInformation.businessReferenceId = UUID.randomUUID().toString();
		this.vatDeclaration.generalInformation.sendingApplication.manufacturer = "lisheane.ch";
		this.vatDeclaration.generalInformation.sendingApplication.product = "Lisheane";

		// The implementation version is read from the package manifest and is null when that entry
		// is absent; StringUtils.isEmpty covers both null and an empty string, so "Dev" is used
		// then.
		this.vatDeclaration.generalInformation.sendingApplication.productVersion = Application.class.getPackage().getImplementationVersion();
		if (StringUtils.isEmpty(this.vatDeclaration.generalInformation.sendingApplication.productVersion)) {
			this.vatDeclaration.generalInformation.sendingApplication.productVersion = "Dev";
		}

		this.vatDeclaration.generalInformation.formOfReporting = FormOfReporting.Vereinbart;
		this.vatDeclaration.otherFlowsOfFunds = new OtherFlowsOfFunds();
		
		// set period
		LocalDate now = LocalDate.now();
		int year = now.getYear();
		// Months one to ten give the previous calendar year, November and December the current
		// one: in October of year Y the period is all of Y-1, in November it is all of Y.
		if (now.getMonth().getValue() <= 10) {
			// before november the previous year is used
			year -= 1;
		}
		this.vatDeclaration.generalInformation.typeOfSubmission = TypeOfSubmission.Ersteinreichung;
		this.vatDeclaration.generalInformation.reportingPeriodFrom = LocalDate.of(year, 1, 1);
		this.vatDeclaration.generalInformation.reportingPeriodTill = LocalDate.of(year, 12, 31);
		
		this.vatDeclaration.effectiveReportingMethod.grossOrNet = GrossOrNet.Netto;
		
		return new VatExportPeriodWizardStep();
	}
	
	/**
	 * First step: edits method, period, gross or net and the view mode on the shared declaration.
	 */
	private class VatExportPeriodWizardStep implements WizardStep<VatDeclaration> {

		@Override
		public String getTitle() {
			return "Abrechnungsperiode";
		}

		@Override
		public VatDeclaration createObject() {
			return vatDeclaration;
		}
		
		@Override
		public Form<VatDeclaration> createForm() {
			return new VatExportForm(true);
		}

		@Override
		public boolean hasNext() {
			return true;
		}

		@Override
		public WizardStep<?> getNextStep() {
			// The loader runs through the backend and its result replaces the shared field, so the
			// values step and save see the loaded amounts. Each pass through this step loads again
			// from the current choices.
			vatDeclaration = Backend.execute(new VatDeclarationLoader(vatDeclaration));
			return new VatExportValuesWizardStep();
		}

		@Override
		public WizardStep<?> getPreviousStep() {
			return null;
		}
		
	}

	private class VatExportValuesWizardStep implements WizardStep<VatDeclaration> {

		@Override
		public String getTitle() {
			return "Umsatz und Steuer";
		}

		@Override
		public VatDeclaration createObject() {
			// The payable tax is recalculated from the loaded amounts each time this step's object
			// is created.
			vatDeclaration.payableTax = vatDeclaration.effectiveReportingMethod.getPayableTax();
			return vatDeclaration;
		}
		
		@Override
		public Form<VatDeclaration> createForm() {
			return new VatExportForm(false);
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public WizardStep<?> getNextStep() {
			return null;
		}

		@Override
		public WizardStep<?> getPreviousStep() {
			// Going back builds a new period step, which shows the same shared declaration, so
			// earlier choices are kept.
			return new VatExportPeriodWizardStep();
		}
		
	}
	
	private class VatExportForm extends Form<VatDeclaration> {
		
		/**
		 * With firstStep true, the period fields are editable and the method and view choices are
		 * shown. With false, those fields are read-only and the turnover, tax and other-flow
		 * sections follow.
		 */
		public VatExportForm(boolean firstStep) {
			super(true, 8, 50);
			Object from = readOnly(VatDeclaration.$.generalInformation.reportingPeriodFrom, !firstStep);
			Object till = readOnly(VatDeclaration.$.generalInformation.reportingPeriodTill, !firstStep);
			Object typeOfSubmission = readOnly(VatDeclaration.$.generalInformation.typeOfSubmission, !firstStep);
			Object formOfReporting = readOnly(VatDeclaration.$.generalInformation.formOfReporting, true);
			Object grossOrNet = firstStep ? new ComboBoxFormElement<GrossOrNet>(VatDeclaration.$.effectiveReportingMethod.grossOrNet,
					EnumUtils.valueList(GrossOrNet.class), ComboBoxFormElement.NO_NULL_STRING) : readOnly(VatDeclaration.$.effectiveReportingMethod.grossOrNet, true);
			group("report");
			
			if (firstStep) {
				line(VatDeclaration.$.vatMethod, "");
				// Registers reportingPeriodFrom as depending on the chosen VAT method.
				addDependency(VatDeclaration.$.vatMethod, VatDeclaration.$.generalInformation.reportingPeriodFrom);
			}
			// Each line lists eight entries; a repeated entry such as typeOfSubmission or a
			// repeated text fills several of them, and empty strings leave cells blank.
			line(from, till, typeOfSubmission, typeOfSubmission, "", "", formOfReporting, grossOrNet);
			if (firstStep) {
				group("view");
				RadioButtonsFormElement<Object> allFieldsVisible = new RadioButtonsFormElement<>(VatDeclaration.$.allFieldsVisible, "VatDeclaration.allFieldsVisible");
				line(allFieldsVisible);
				line("In der vereinfachten Darstellung werden nur Beträge beschrieben, die in der aktuellen Buchhaltung verwendet werden." +
					" In der kompletten Abrechnung können auch Angaben ergänzt werden die nicht in der Buchhaltung vermerkt wurden.");
			}
			
			if (!firstStep) {
				setIgnoreCaption(true);
				group("turnover");
				addTitle("Umsatz");
				// In every section below, a row appears if its amount is non-empty or if the user
				// chose to see all fields.
				Boolean all = vatDeclaration.allFieldsVisible;
				boolean hasOpted = !EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.opted);
				boolean hasSuppliesToForeignCountries = !EmptyObjects.isEmpty(vatDeclaration.turnoverComputation.suppliesToForeignCountries);
				boolean hasSuppliesAbroad = !EmptyObjects.isEmpty(vatDeclaration.turnoverComputation.suppliesAbroad);
				boolean hasTransferNotificationProcedure = !EmptyObjects.isEmpty(vatDeclaration.turnoverComputation.transferNotificationProcedure);
				boolean hasSuppliesExemptFromTax = !EmptyObjects.isEmpty(vatDeclaration.turnoverComputation.suppliesExemptFromTax);
				boolean hasAmountVariousDeduction = !EmptyObjects.isEmpty(vatDeclaration.turnoverComputation.variousDeduction.amountVariousDeduction);
				// One filled deduction is enough to show the deduction section and to extend the
				// total's caption with the worldwide turnover note.
				boolean hasAbzug = hasSuppliesToForeignCountries
						|| hasSuppliesAbroad || hasTransferNotificationProcedure
						|| hasSuppliesExemptFromTax || hasAmountVariousDeduction;
				// The caption wording follows the form of reporting: vereinbart gives
				// "vereinbarten", any other value gives "vereinnahmten".
				String entgelte = vatDeclaration.generalInformation.formOfReporting == FormOfReporting.Vereinbart
						? "vereinbarten" : "vereinnahmten";
				String text = "Total der " + entgelte + " Entgelte";
				if (hasOpted || all) {
					text += ", inkl. optierte Leistungen";
				}
				if (hasAbzug || all) {
					text += ", Leistungen ins oder im Ausland (weltweiter Umsatz)";
				}
				line(text, text, text, text, text, text, text, VatDeclaration.$.turnoverComputation.totalConsideration);
				if (hasOpted || all) {
					text = "Entgelte aus von der Steuer ausgenommenen Leistung für welche optiert wird";
					line(text, text, text, text, text, VatDeclaration.$.effectiveReportingMethod.opted, "", "");
				}
				if (hasAbzug || all) {
					addTitle("Abzüge");
					if (hasSuppliesToForeignCountries || all) {
						text = "Von der Steuer befreite Leistungen (u. a. Exporte), befreite Leistungen an begünstigte Einrichtungen und Personen";
						line(text, text, text, text, text, text, minus(), VatDeclaration.$.turnoverComputation.suppliesToForeignCountries);
					}
					if (hasSuppliesAbroad || all) {
						text = "Leistungen im Ausland (Ort der Leistung im Ausland)";
						line(text, text, text, text, text, text, minus(), VatDeclaration.$.turnoverComputation.suppliesAbroad);
					}
					if (hasTransferNotificationProcedure || all) {
						text = "Übertragung im Meldeverfahren";
						line(text, text, text, text, text, text, minus(), VatDeclaration.$.turnoverComputation.transferNotificationProcedure);
					}
					if (hasSuppliesExemptFromTax || all) {
						text = "Von der Steuer ausgenommene Inlandleistungen, für die nicht nach optiert wird";
						line(text, text, text, text, text, text, minus(), VatDeclaration.$.turnoverComputation.suppliesExemptFromTax);
					}
					if (hasAmountVariousDeduction || all) {
						text = "Entgeltsminderungen wie Skonti, Rabatte usw.";
						line(text, text, text, text, text, text, minus(), VatDeclaration.$.turnoverComputation.variousDeduction.amountVariousDeduction);
					}
					// The two totals are computed values shown read-only next to each other.
					text = "Total der Abzüge / Umsatz nach Abzügen";
					line(text, text, text, text, text, text, 
							new MoneyFormElement(VatDeclaration.$.turnoverComputation.getTotalAbzuege(), true),
							new MoneyFormElement(VatDeclaration.$.turnoverComputation.getSteuerbarerGesamtumsatz(), true)
					);
				}
			
				group("vat");
				addTitle("Steuerberechnung");
				VatFormFactory vatFormFactory = new VatFormFactory();
				// One table row per tax rate, built by VatFormFactory.
				line(new TableFormElement<>(VatDeclaration.$.effectiveReportingMethod.suppliesPerTaxRate, vatFormFactory, true));
				
				if (!EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.inputTaxMaterialAndServices) || all) {
					text = "Vorsteuer auf Material- und Dienstleistungsaufwand";
					line(text, text, text, text, text, text, minus(), VatDeclaration.$.effectiveReportingMethod.inputTaxMaterialAndServices);
				}
				if (!EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.inputTaxInvestments) || all) {
					text = "Vorsteuer auf Investitionen und übrigem Betriebsaufwand";
					line(text, text, text, text, text, text, minus(), VatDeclaration.$.effectiveReportingMethod.inputTaxInvestments);
				}
				if (!EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.subsequentInputTaxDeduction) || all) {
					text = "Einlageentsteuerung";
					line(text, text, text, text, text, text, minus(), VatDeclaration.$.effectiveReportingMethod.subsequentInputTaxDeduction);
				}
				if (!EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.inputTaxCorrections) || all) {
					text = "Vorsteuerkorrekturen: gemischte Verwendung Eigengebrauch";
					line(text, text, text, text, text, text, plus(), VatDeclaration.$.effectiveReportingMethod.inputTaxCorrections);
				}
				if (!EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.inputTaxReductions) || all) {
					text = "Vorsteuerkürzungen: Nicht-Entgelte wie Subventionen, Tourismusabgaben";
					line(text, text, text, text, text, text, plus(), VatDeclaration.$.effectiveReportingMethod.inputTaxReductions);
				}
				// Total input tax and payable amount are shown as computed, read-only values.
				text = "Total Vorsteuern / Zu bezahlender Betrag (wenn negativ: Guthaben)";
				line(text, text, text, text, text, text,
						new MoneyFormElement(VatDeclaration.$.effectiveReportingMethod.getTotalInputTax(), true),
						new MoneyFormElement(VatDeclaration.$.effectiveReportingMethod.getPayableTax(), true)
				);
				
				boolean hasSubsidies = !EmptyObjects.isEmpty(vatDeclaration.otherFlowsOfFunds.subsidies);
				boolean hasDonations = !EmptyObjects.isEmpty(vatDeclaration.otherFlowsOfFunds.donations);
				// The whole "other" group is left out unless subsidies or donations are filled or
				// all fields are wanted.
				if (hasSubsidies || hasDonations || all) {
					group("other");
					addTitle("Andere Mittelflüsse");
					if (hasSubsidies || all) {
						text = "Subventionen, durch Kurvereine einge nommene Tourismusabgaben, Entsorgungs- und Wasserwerkbeiträge";
						line(text, text, text, text, text, text, text, VatDeclaration.$.otherFlowsOfFunds.subsidies);
					}
					if (hasDonations || all) {
						text = "Spenden, Dividenden, Schadenersatz usw.";
						line(text, text, text, text, text, text, text, VatDeclaration.$.otherFlowsOfFunds.donations);
					}
				}
			}

		}
		
		/**
		 * Wraps the key with Form.readonly only when asked to, so the same call serves both steps.
		 */
		private Object readOnly(Object key, boolean readOnly) {
			if (readOnly) {
				return Form.readonly(key);
			} else {
				return key;
			}
		}
		
		/**
		 * Sign labels placed in the column before an amount to show whether it is added or
		 * subtracted.
		 */
		private Object plus() {
			return new RightAlignedTextFormElement("+");
		}

		private Object minus() {
			return new RightAlignedTextFormElement("-");
		}
	}

	/**
	 * A fixed, right-aligned text cell for the form. It is bound to a DummyProperty so that it
	 * reads and writes no model value.
	 */
	private static class RightAlignedTextFormElement extends TextFormElement {
		public RightAlignedTextFormElement(String text) {
			super(new DummyProperty(), 1);
			textField.setValue(text);
			LisheaneFrontend.setCssClass(textField, "textAlignRight");
		}
		
		/**
		 * Ignoring updates keeps the sign text when the form pushes values into its elements.
		 */
		@Override
		public void setValue(Object object) {
			// the displayed text is fixed, values are ignored
		}

		/**
		 * No caption and no description, so only the sign itself is shown.
		 */
		@Override
		public String getCaption() {
			return null;
		}

		@Override
		public String getDescription() {
			return null;
		}
	}
	
	/**
	 * A property with no backing field: reading gives null and writing does nothing. It lets a
	 * text element sit in a form without touching the declaration.
	 */
	private static class DummyProperty extends VirtualProperty {

		@Override
		public String getName() {
			return "";
		}

		@Override
		public Class<?> getClazz() {
			return Object.class;
		}

		@Override
		public Object getValue(Object object) {
			return null;
		}

		@Override
		public void setValue(Object object, Object value) {
		}
	}
	
	
	
	
	
	/**
	 * Builds the form for one row of the tax rate table.
	 */
	private class VatFormFactory implements TableFormElement.TableRowFormFactory<TurnoverTaxRate> {

		@Override
		public Form<TurnoverTaxRate> create(TurnoverTaxRate rate, int row, boolean editable) {
			Form<TurnoverTaxRate> form = new Form<TurnoverTaxRate>(true, 8, 50);
			form.setIgnoreCaption(true);
			// A rate equal to zero gets an empty form, so that row shows no line.
			if (rate.taxRate.signum() != 0) {
				TextFormElement vatPercent = new TextFormElement(TurnoverTaxRate.$.getVatPercent());
				LisheaneFrontend.setCssClass(vatPercent.getComponent(), "textAlignRight");
				TextFormElement result = new TextFormElement(TurnoverTaxRate.$.getResult());
				LisheaneFrontend.setCssClass(result.getComponent(), "textAlignRight");
				// The description comes from the first VatValue whose percent has the same size as
				// the rate when compared with compareTo; an empty string is used when none
				// matches.
				String vatDescription = Codes.get(VatValue.class).stream().filter(v -> v.percent.compareTo(rate.taxRate) == 0)
						.findFirst().map(v -> v.vat.description).orElse("");
				form.line(vatDescription, vatDescription, "", "", "", vatPercent, TurnoverTaxRate.$.turnover, result);
			}
			return form;
		}

	}	

	/**
	 * Fixed height for the wizard window, independent of how many rows the values step shows.
	 */
	@Override
	public int getHeight() {
		return 820;
	}

}

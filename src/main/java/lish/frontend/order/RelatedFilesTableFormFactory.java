/*
 * Builds one table-row form per file attached to an order, showing the file name as a clickable
 * link followed by its date and size. Clicking the name opens the file from the order's directory
 * under the Swing frontend. Under any other frontend it shows the file as an order PDF page, as a
 * detail of the owning page when one was given.
 */
package lish.frontend.order;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import lish.frontend.sale.ActionFormElement;
import lish.model.order.OrderBase.RelatedFile;
import lish.report.OrderPdfPage;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

public class RelatedFilesTableFormFactory implements TableFormElement.TableRowFormFactory<RelatedFile> {

	private final Page page;
	private final Supplier<List<RelatedFile>> relatedOrders;

	public RelatedFilesTableFormFactory(Page page, Supplier<List<RelatedFile>> relatedOrders) {
		this.page = page;
		this.relatedOrders = Objects.requireNonNull(relatedOrders);
	}

	@Override
	public Form<RelatedFile> create(RelatedFile object, int row, boolean edit) {
		Form<RelatedFile> detailForm = new Form<>(false, 12, 100);
		// Once there are more than three files, every row after the first hides its captions, so a
		// long list shows the column headings only once. With three or fewer files, each row keeps
		// its captions.
		detailForm.setIgnoreCaption(relatedOrders.get().size() > 3 && row > 0);
		if (row == 0) {
			detailForm.addTitle("Dateien");
		}
		Object link = createLinkFormElement(object);
		// The link is passed twice so the name spans two cells, and the empty strings pad the rest
		// of the line.
		detailForm.line(link, link, RelatedFile.$.date, RelatedFile.$.size, "", "", "", "", "", "", "");
		return detailForm;
	}

	protected final Object createLinkFormElement(RelatedFile object) {
		Action action = new Action(object.name) {
			@Override
			public void run() {
				if (Frontend.getInstance() instanceof SwingFrontend frontend) {
					// If the order has no directory, the click does nothing.
					Optional<File> file = object.getOrder().getDirectory(false);
					if (file.isPresent()) {
						frontend.show(new File(file.get(), object.name));
					}
				} else {
					if (page != null) {
						Frontend.showDetail(page, new OrderPdfPage(object.getOrder(), object.name), true);
					} else {
						Frontend.show(new OrderPdfPage(object.getOrder(), object.name));
					}
				}
			}
		};
		return new ActionFormElement(action, Resources.getPropertyName(Keys.getProperty(RelatedFile.$.name)), true);
	}
}

/*
 * Abstract base for every order type, keeping the shared header fields and the ordered list of
 * positions, while each subclass supplies its status, person, editor and page. Related orders,
 * archive files and the variations flag are transient caches, each filled on first access and kept
 * until reset. Files for an order live in a folder named after the order's class and number, and
 * the PDF action writes new PDFs there. The nested actions act on the selected order and then pass
 * it to their finished listener, and deletion removes a sale's deliveries or a purchase's intakes
 * before the order itself.
 */
package lish.model.order;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.filechooser.FileSystemView;

import lish.LisheaneAuthentication;
import lish.backend.order.OrderVariationsTransaction;
import lish.backend.sync.FileUtil;
import lish.frontend.order.AbstractOrderEditor;
import lish.frontend.order.OrderBasePage;
import lish.frontend.person.PersonPage;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.common.DboBase;
import lish.model.common.TextTemplate;
import lish.model.finance.AccountTrx;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.report.OrderPdfGenerator;
import lish.report.OrderPdfPage;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public abstract class OrderBase<O extends OrderBase<O, P>, P extends PositionBase<P, O>> extends DboBase {
	/**
	 * Default value of number until a real number is assigned; the reference views in OrderRef
	 * reuse it as their own default.
	 */
	public static final String NUMBER_UNSET = "UNSET";

	public abstract O getKeys();

	public abstract P getPositionKeys();

	public Integer id;

	@Size(32)
	@Searched
	@NotEmpty
	@Width(value = 70, maxWidth = 70)
	public String number = NUMBER_UNSET;

	@Visible(value = "positionsVisible")
	public List<P> positions = new ArrayList<>();

	@NotEmpty
	public LocalDate date;

	@Size(1023)
	@Searched
	public String address;

	@Size(255)
	public String email;

	@Size(1023)
	@Searched
	public String note;

	@NotEmpty
	public Department department;

	/**
	 * Transient like the other caches below, so it is not stored with the order.
	 */
	public transient OrderStatus oldStatus;
	
	public transient Boolean sendMail;

	/**
	 * Null means not loaded yet; getRelatedOrders fills it once and then reuses it.
	 */
	public transient ArrayList<OrderView> relatedOrders;
	/**
	 * Null means not loaded yet; OrderPdfAction sets it back to null after writing a PDF so the
	 * new file shows up on the next getRelatedFiles call.
	 */
	public transient List<RelatedFile> relatedFiles;
	
	/**
	 * Sets today's date and the logged-in user's department. Orders with texts then take the
	 * header and footer of the first active TextTemplate whose order type and language match; if
	 * none matches, the texts are left unchanged.
	 */
	public void init() {
		date = LocalDate.now();
		department = LisheaneAuthentication.getDepartment();
		if (this instanceof OrderWithTexts) {
			OrderWithTexts o = (OrderWithTexts) this;
			OrderView.OrderType orderType = OrderView.OrderType.valueOf(this.getClass());
			Optional<TextTemplate> textTemplate = Codes.get(TextTemplate.class).stream().filter(t -> t.isActive() && t.orderType == orderType && StringUtils.equals(t.language, Settings.get().language)).findFirst();
			textTemplate.ifPresent(t -> {
				o.getOrderTexts().header = t.header;
				o.getOrderTexts().footer = t.footer;
			});
		}
	}

	/**
	 * Copies only department, person, address, note and email; id, number, date, status and
	 * positions stay as they are on this order.
	 */
	public void from(OrderBase<?, ?> order) {
		this.department = order.department;
		setPerson(order.getPerson());
		this.address = order.address;
		this.note = order.note;
		this.email = order.email;
	}

	public abstract PersonView getPerson();

	public abstract void setPerson(PersonView person);

	/**
	 * Turns the full Person into a PersonView with ViewUtils.view, then passes it to the abstract
	 * setter.
	 */
	public void setPerson(Person person) {
		setPerson((PersonView) ViewUtils.view(person, new PersonView()));
	}

	public abstract Object getStatusKey();

	public abstract OrderStatus getOrderStatus();

	public abstract void setOrderStatus(OrderStatus status);

	/**
	 * True for an order that was never saved (no id) or one still in draft status.
	 */
	public boolean isNewOrDraft() {
		return id == null || getOrderStatus() == OrderStatus.draft;
	}

	public abstract Criteria getPersonCriteria();

	/**
	 * Offers the subclass's editor as an action only when createEditor returns one.
	 */
	public void getActions(ActionGroup actions) {
		AbstractOrderEditor editor = createEditor();
		if (editor != null) {
			actions.add(editor);
		}
	}

	public void getDetailActions(ActionGroup actions) {
	}

	/**
	 * selectionChanged runs before isEnabled so the enabled check looks at this order. Returns
	 * false without running anything when there is no editor or it is disabled; otherwise runs it
	 * and returns true.
	 */
	public final boolean showEditor(Consumer<O> finishedListener) {
		AbstractOrderEditor editor = createEditor();
		if (editor != null) {
			editor.selectionChanged(this);
			if (editor.isEnabled()) {
				editor.setFinishedListener(finishedListener);
				editor.run();
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public abstract AbstractOrderEditor createEditor();

	public abstract OrderBasePage<O, P> createPage(List<OrderView> orderViews);

	public boolean positionsVisible() {
		return true;
	}

	/**
	 * Hook for subclasses to add their related orders to the given list; the default leaves it
	 * empty.
	 */
	public void loadRelatedOrders(ArrayList<OrderView> relatedOrders) {
		// do nothing
	}

	/**
	 * On the key object this returns a method key for the computed property and loads nothing.
	 */
	public List<OrderView> getRelatedOrders() {
		if (Keys.isKeyObject(this)) {
			return (List<OrderView>) Keys.methodOf(this, "relatedOrders");
		}

		if (relatedOrders == null) {
			relatedOrders = new ArrayList<>();
			loadRelatedOrders(relatedOrders);

			// Sorting by date ascending and then reversing puts the newest first: days 3, 1, 2
			// sort to 1, 2, 3 and end as 3, 2, 1.
			relatedOrders.sort(Comparator.comparing(o -> o.date));
			Collections.reverse(relatedOrders);
		}

		return relatedOrders;
	}

	/**
	 * On the key object this returns a method key; otherwise the file list is loaded once and
	 * cached in relatedFiles.
	 */
	public List<RelatedFile> getRelatedFiles() {
		if (Keys.isKeyObject(this)) {
			return (List<RelatedFile>) Keys.methodOf(this, "relatedFiles");
		}

		if (relatedFiles == null) {
			relatedFiles = loadRelatedFiles();
		}

		return relatedFiles;
	}

	/**
	 * On the key object this returns a method key that depends on address; for a real order it is
	 * just the address.
	 */
	public String getAddressDisplay() {
		if (Keys.isKeyObject(this)) {
			return (String) Keys.methodOf(this, "addressDisplay", address);
		}
		return this.address;
	}

	/**
	 * Throws IllegalArgumentException when the position is not in the list. Groups are compared by
	 * reference, so two equal but separate group objects count as different. With groups A, A, B,
	 * the positions at indexes 0 and 2 are firsts and the one at index 1 is not.
	 */
	public boolean isFirstPositionOfGroup(P position, Function<P, Object> groupFunction) {
		int index = positions.indexOf(position);
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		if (index == 0) {
			return true;
		}
		P previousPosition = positions.get(index - 1);
		Object articleGroup = groupFunction.apply(position);
		Object previousGroup = groupFunction.apply(previousPosition);
		return articleGroup != previousGroup;
	}

	/**
	 * Mirrors isFirstPositionOfGroup but checks the next position: with groups A, A, B, the
	 * positions at indexes 1 and 2 are lasts and the one at index 0 is not.
	 */
	public boolean isLastPositionOfGroup(P position, Function<P, Object> groupFunction) {
		int index = positions.indexOf(position);
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		if (index == positions.size() - 1) {
			return true;
		}
		P nextPosition = positions.get(index + 1);
		Object articleGroup = groupFunction.apply(position);
		Object nextGroup = groupFunction.apply(nextPosition);
		return articleGroup != nextGroup;
	}
	/**
	 * Filled only for saved orders, and never cleared on this instance.
	 */
	private transient Boolean hasVariations;

	/**
	 * A saved order asks the backend once through OrderVariationsTransaction. An unsaved one
	 * checks its in-memory positions, skipping any without an article.
	 */
	public boolean hasVariations() {
		if (id != null) {
			if (hasVariations == null) {
				hasVariations = (Boolean) Backend.execute(new OrderVariationsTransaction(new ClassHolder(getClass()), id));
			}
			return hasVariations;
		} else {
			return positions.stream().anyMatch(p -> p.getArticle() != null && p.getArticle().hasVariations());
		}
	}
	/**
	 * Positions without an article are ignored; one article whose base has charges is enough.
	 */
	public boolean hasCharges() {
		return positions.stream().anyMatch(p -> p.getArticle() != null && p.getArticle().articleBase.hasCharges());
	}

	/**
	 * Sums the amounts of account transactions that point to this order's id and have the given
	 * type.
	 */
	public BigDecimal sumAccountTrx(AccountTrx.AccountTrxType accountTrxType) {
		return LisheaneRepository.sum(AccountTrx.$.amount, By.field(AccountTrx.$.order, id).and(By.field(AccountTrx.$.type, accountTrxType)));
	}

	/**
	 * Same as the single-type sum, but a transaction of either type counts.
	 */
	public BigDecimal sumAccountTrx(AccountTrx.AccountTrxType accountTrxType1, AccountTrx.AccountTrxType accountTrxType2) {
		Criteria typeCriteria = By.field(AccountTrx.$.type, accountTrxType1).or(By.field(AccountTrx.$.type, accountTrxType2));
		return LisheaneRepository.sum(AccountTrx.$.amount, By.field(AccountTrx.$.order, id).and(typeCriteria));
	}

	/**
	 * Looks up the folder for the class simple name, then the sub-folder for the number. For an
	 * Invoice numbered R-100 that is Invoice/R-100. Empty when FileUtil gives no folder; create is
	 * passed on to both lookups.
	 */
	public Optional<File> getDirectory(boolean create) {
		Optional<File> classDirectory = FileUtil.getDirectory(this.getClass().getSimpleName(), create);
		return FileUtil.getDirectory(classDirectory, number, create);
	}

	/**
	 * Returns an empty array when the order has no folder.
	 */
	public File[] getFiles() {
		Optional<File> directory = getDirectory(false);
		return directory.map(d -> d.listFiles()).orElse(new File[0]);
	}

	/**
	 * The name is resolved against the normalized folder. Names that leave the folder (for example
	 * "../x.pdf") or point at the folder itself (".") throw IOException. An existing file is
	 * overwritten. When no folder is available, an error is shown and nothing is thrown.
	 */
	public void writeFile(Frontend.NamedFile namedFile) throws IOException {
		Optional<File> directory = getDirectory(true);
		if (directory.isPresent()) {
			Path base = directory.get().toPath().toAbsolutePath().normalize();
			Path target = base.resolve(namedFile.name).normalize();
			if (!target.startsWith(base) || target.equals(base)) {
				throw new IOException("Ungültiger Dateiname: " + namedFile.name);
			}
			Files.write(target, namedFile.content, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} else {
			Frontend.showError("Konnte Datei nicht in Archiv kopieren");
		}
	}
	
	/**
	 * Makes one RelatedFile per file, with its name, size and last-modified time turned into local
	 * time in the system zone.
	 */
	public List<RelatedFile> loadRelatedFiles() {
		List<RelatedFile> relatedFiles = new ArrayList<>();
		for (File file : getFiles()) {
			RelatedFile relatedFile = new RelatedFile();
			relatedFile.order = this;
			relatedFile.name = file.getName();
			relatedFile.size = file.length();
			relatedFile.date = Instant.ofEpochMilli(file.lastModified()).atZone(ZoneId.systemDefault()).toLocalDateTime();
			relatedFiles.add(relatedFile);
		}
		
		return relatedFiles;
	}

	/**
	 * One row for an archived file of an order; $ is the key object used for property paths.
	 */
	public static class RelatedFile {
		public static final RelatedFile $ = Keys.of(RelatedFile.class);
		
		private OrderBase<?, ?> order;
		
		public OrderBase<?, ?> getOrder() {
			return order;
		}
		
		@Size(10_000)
		public String name;

		@Size(8)
		public LocalDateTime date;

		public Long size;
		
	}

	public interface OrderWithTexts {
		OrderTexts getOrderTexts();
	}
	
	/**
	 * Subject, header and footer texts of orders that implement OrderWithTexts; init fills header
	 * and footer from a template.
	 */
	public static class OrderTexts {
		public static final OrderTexts $ = Keys.of(OrderTexts.class);

		@Size(32)
		public String subject;

		@Size(1023)
		public String header;

		@Size(1023)
		public String footer;

	}

	/**
	 * Writes and shows the order's PDF, then clears the cached file list and passes the order to
	 * the finished listener.
	 */
	public static class OrderPdfAction extends OrderBasePage.OrderAction {
		public final Page mainPage;

		public OrderPdfAction(Page mainPage) {
			this.mainPage = mainPage;
		}

		@Override
		public void run() {
			OrderBase<?, ?> order = getSelectedObject();
			OrderBase.OrderPdfAction.show(order, mainPage);
			order.relatedFiles = null;
			getFinishedListener().accept(order);
		}
		
		public static void show(OrderBase<?, ?> order) {
			show(order, null);
		}
		
		/**
		 * The PDF is named number_timestamp.pdf; the timestamp is the first 19 characters of
		 * LocalDateTime.toString with colons removed, so it reads yyyy-MM-ddTHHmmss. Without an
		 * order folder it goes to the user's default directory. On IOException an error is shown
		 * and nothing is displayed.
		 */
		public static void show(OrderBase<?, ?> order, Page mainPage) {
			File file = null;
			String fileName = null;
			try {
				byte[] content = new OrderPdfGenerator().print(order);
				File directory = order.getDirectory(true).orElse(FileSystemView.getFileSystemView().getDefaultDirectory());
				String localDateTime = LocalDateTime.now().toString().substring(0, 19).replace(":", "");
				fileName = order.number + "_" + localDateTime + ".pdf";
				file = new File(directory, fileName);
				Files.write(file.toPath(), content);
			} catch (IOException e) {
				Frontend.showError(e.getLocalizedMessage());
				return;
			}

			Frontend frontend = Frontend.getInstance();
			// The Swing frontend opens the written file itself. Other frontends get an
			// OrderPdfPage, as a detail of mainPage when one is given, otherwise as a page of its
			// own.
			if (frontend instanceof SwingFrontend) {
				((SwingFrontend) frontend).show(file);
			} else {
				if (mainPage != null) {
					Frontend.showDetail(mainPage, new OrderPdfPage(order, fileName), true);
				} else {
					Frontend.show(new OrderPdfPage(order, fileName));
				}
			}
		}
		
		/**
		 * Allowed in every status.
		 */
		@Override
		public boolean accept(OrderStatus status) {
			return true;
		}

	}

	public static class OrderPersonAction extends OrderBasePage.OrderAction {
		private final OrderBase<?, ?> order;

		public OrderPersonAction(OrderBase<?, ?> order) {
			this.order = order;
		}

		/**
		 * The label argument is Customer for sale-side orders, Supplier for purchase-side orders
		 * and Person for any other type.
		 */
		protected Object[] getNameArguments() {
			if (order instanceof Sale || order instanceof Delivery || order instanceof Invoice || order instanceof Offer || order instanceof Reminder) {
				return new Object[] { Resources.getString("Customer") };
			} else if (order instanceof Purchase || order instanceof Intake || order instanceof Bill) {
				return new Object[] { Resources.getString("Supplier") };
			} else {
				return new Object[] { Resources.getString("Person") };
			}
		}

		/**
		 * Disabled when the selected view has neither customer nor supplier, or the selected order
		 * has no person; otherwise the superclass decides.
		 */
		@Override
		protected void updateEnabled(Object object) {
			if (object instanceof OrderView) {
				OrderView orderView = (OrderView) object;
				if (orderView.customer == null && orderView.supplier == null) {
					setEnabled(false);
					return;
				}
			} else if (object instanceof OrderBase) {
				OrderBase<?, ?> order = (OrderBase<?, ?>) object;
				if (order.getPerson() == null) {
					setEnabled(false);
					return;
				}
			}
			super.updateEnabled(object);
		}

		@Override
		public void run() {
			OrderBase<?, ?> order = getSelectedObject();
			PersonView person = order.getPerson();
			Frontend.show(new PersonPage(person));
		}
	
		@Override
		public boolean accept(OrderStatus status) {
			return true;
		}
	}

	/**
	 * Deletes the selected order and passes it on with status and id cleared, so it reads as a
	 * new, unsaved order.
	 */
	public static class OrderDeleteAction extends OrderBasePage.OrderAction {
		
		@Override
		public void run() {
			OrderBase<?, ?> order = getSelectedObject();
			Backend.execute(new DeleteOrderTransaction(order));
			order.setOrderStatus(null);
			order.id = null;
			getFinishedListener().accept(order);
		}
		
		/**
		 * Only draft orders can be deleted.
		 */
		@Override
		public boolean accept(OrderStatus status) {
			return status == OrderStatus.draft;
		}

	}
	
	/**
	 * The children are found and deleted before the order: deliveries for a sale, intakes for a
	 * purchase. Other order types are deleted directly.
	 */
	public static record DeleteOrderTransaction(OrderBase<?, ?> order) implements Transaction<Void> {
		@Override
		public Void execute() {
			if (order instanceof Sale) {
				Sale sale = (Sale) order;
				sale.deliveries = repository().find(Delivery.class, By.field(Delivery.$.sale, sale));
				sale.deliveries.forEach(repository()::delete);
			} else if (order instanceof Purchase) {
				Purchase purchase = (Purchase) order;
				purchase.intakes = repository().find(Intake.class, By.field(Intake.$.purchase, purchase));
				purchase.intakes.forEach(repository()::delete);
			}
			repository().delete(order);
			return null;
		}
	}



}

/*
 * One node in a tree of storage locations: a warehouse of type stock at the root, with groups,
 * shelves, carts, user, customer, article and unpack places below it. parent points to the direct
 * container and stock points to the warehouse containing the node. updatePath walks the parent
 * chain to build a display path. StockRef is a small view of a stock used by other entities, with
 * lookups of active stocks. Static helpers count active rows.
 */
package lish.model.stock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.model.address.Address;
import lish.model.article.Article;
import lish.model.common.Dbo;
import lish.model.common.DboBase;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;

/**
 * Logisch gesehen sind Lager, Arbeitsplätze, Kommissionierwagen, 
 * Mitarbeiter oder einzelne Lagerplätze identisch. 
 * 
 * Sie sind die Container für Artikel die in Bestellungen ge-picked werden können.
 */
public class Stock extends Dbo implements Rendering, Validation {

	public static final Stock $ = Keys.of(Stock.class);

	public Integer id;

	@NotEmpty
	@Size(255)
	@Searched
	@Comment("Muss eindeutig über alle Lager und Lagerplätze sein")
	public String name;

	/**
	 * Not persisted; filled only by updatePath.
	 */
	@Width(450)
	@Size(Integer.MAX_VALUE)
	public transient String path;
	
	@Override
	public String render() {
		return name;
	}
	
	/**
	 * Builds the path from the root down, recursing through the parents and reading each missing
	 * ancestor once into the shared cache. Each ancestor's path is set along the way. For example,
	 * Main, Shelf A, Bin 3 yields "Main / Shelf A / Bin 3".
	 */
	public String updatePath(Map<Integer, Stock> cache) {
		if (this.parent != null) {
			Stock parent = cache.computeIfAbsent(this.parent.id, id -> Backend.read(Stock.class, id));
			this.path = parent.updatePath(cache) + " / " + this.name;
		} else {
			this.path = this.name;
		}
		return this.path;
	}
	
	@Width(150)
	public String getGroup() {
		// On the key object this returns the property key for "group" instead of a value.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "group");
		}
		// The group is the direct parent's name, or empty at the root.
		if (this.parent != null) {
			return this.parent.render();
		} else {
			return "";
		}
	}
	
	/**
	 * A warehouse returns a reference to itself; any other node returns its stored stock field,
	 * which can be null.
	 */
	public StockRef getStock() {
		if (this.isStock()) {
			return StockRef.of(this);
		} else {
			return stock;
		}
	}
	
	public enum StockType {
		stock, // Tatsächliches Lager
		group, // Gruppierung, Lagerorte
		place, // Regal
		article, // exklusiv für einen Artikel
		picking, // Kommissionierwagen
		user, // exklusiv für einen Benutzer
		intake,
		customer, // einem Kunden zugeordnet
		unpack, // Für Produkt-Auflösung
	}
	
	/**
	 * New nodes default to warehouse type.
	 */
	@NotEmpty
	@Width(150)
	public StockType type = StockType.stock;

	@Comment("Falls dieser Lagerplatz excklusiv für einen Benutzer ist")
	@Visible("isUser")
	public DboBase.UserRef user;

	@Comment("Falls dieser Lagerplatz exklusiv für einen Artikel bestimmt ist")
	@Visible("isArticle")
	public Article.ArticleRef article;
	
	@Comment("Dieser Lagerplatz einem Kunden zugeordnet ist")
	@Visible("isCustomer")
	public PersonView customer;
	
	/**
	 * The parent and stock fields can be edited only on nodes that are not warehouses.
	 */
	@Enabled("!isStock")
	@Comment("Das Lager / der Lagerplatz, von dem dieser Lagerplatz direkt ein Teil von ist")
	public StockRef parent;

	@Enabled("!isStock")
	@Comment("Das Lager in welchem dieser Lagerplatz liegt. Bei einem Lager(gebäude) ist dieses Feld leer.")
	public Stock.StockRef stock;

	@Width(450)
	public String getAddressRendered() {
		// On the key object this returns a property key that depends on the address field.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "addressRendered", address);
		}
		return Address.of(this.address).renderAsLine();
	}
	
	@Size(1023)
	@Visible("hasAddress")
	public String address;
	
	public boolean isStock() {
		return type == StockType.stock;
	}
	
	/**
	 * Only warehouses show an address, which is the same test as isStock.
	 */
	public boolean hasAddress() {
		return type == StockType.stock;
	}
	
	public boolean isContainer() {
		return type == StockType.stock || type == StockType.group;
	}
	
	public boolean isArticle() {
		return type == StockType.article;
	}

	public boolean isUser() {
		return type == StockType.user;
	}

	public boolean isCustomer() {
		return type == StockType.customer;
	}

	@Visible("isCustomer")
	public Person getPerson() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "person");
		}
		// The customer is stored as a PersonView; the getter expands it to a Person, and setPerson
		// reduces one back to a view.
		return ViewUtils.viewed(this.customer);
	}

	public void setPerson(Person value) {
		this.customer = ViewUtils.view(value, new PersonView());
	}
	
	public static boolean moreThanOneAvailable() {
		// Counts active nodes of type stock, so this holds only from two warehouses upward.
		return Backend.count(Stock.class, By.field($.type, StockType.stock).and($.active())) > 1;
	}

	public static boolean stocksAvailable() {
		return Backend.count(Stock.class, $.active()) > 0;
	}

	public static boolean stockPlacesAvailable() {
		// A place here is any active node whose type is not stock.
		return Backend.count(Stock.class, By.field($.type, FieldOperator.notEqual, StockType.stock).and($.active())) > 0;
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> validationMessages = new ArrayList<ValidationMessage>();
		// Customer places need a person. Every type except stock and user needs a parent, so user
		// places may stand alone. User places need a user.
		if (this.type == StockType.customer) {
			Validation.validateNotEmpty(this, validationMessages, $.getPerson());
		}
		
		if (this.type != StockType.stock && this.type != StockType.user) {
			Validation.validateNotEmpty(this, validationMessages, $.parent);
		}
		
		if (this.type == StockType.user) {
			Validation.validateNotEmpty(this, validationMessages, $.user);
		}
		
		return validationMessages;
	}
	
	public static class StockRef implements View<Stock>, Rendering {
		
		public static final StockRef $ = Keys.of(StockRef.class);
		
		public Integer id;
		public String name;
		public StockType type;
		public Boolean active = true;
		
		private transient Stock viewedStock;
		
		/**
		 * Caches the loaded Stock and reloads it when the id has changed since the last load; a
		 * null id gives null and leaves the cache alone.
		 */
		private Stock getViewedStock() {
			if (this.id == null) {
				return null;
			} else {
				if (this.viewedStock == null || !Objects.equals(this.id, this.viewedStock.id)) {
					this.viewedStock = ViewUtils.viewed(this);
				}
			}
			return viewedStock;
		}

		public StockRef getStock() {
			// On the key object this returns the property key for "stock".
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "stock");
			} else {
				Stock viewedStock = getViewedStock();
				// Resolves the warehouse through the full Stock, so a warehouse ref returns
				// itself.
				return viewedStock != null ? viewedStock.getStock() : null;
			}
		}
		
		/**
		 * Meant for the key object $, where this.active is the field key; the criteria matches
		 * rows that are active.
		 */
		public Criteria active() {
			return By.field(this.active, true);
		}
		
		public boolean isStock() {
			return type == StockType.stock;
		}
		
		@Override
		public String render() {
			return name;
		}
		
		public static StockRef of(Stock stock) {
			return ViewUtils.view(stock, new StockRef());
		}

		public static List<StockRef> getActives() {
			return Backend.find(StockRef.class, $.active());
		}

		/**
		 * The types are combined with OR and then limited to active rows; for example,
		 * getActives(place, article) finds active shelves and article places.
		 */
		public static List<StockRef> getActives(StockType type, StockType... types) {
			Criteria criteria = By.field($.type, type);
			
			for (StockType t : types) {
				criteria = criteria.or(By.field($.type, t));
			}
			
			return Backend.find(StockRef.class, $.active().and(criteria));
		}
		
		/**
		 * Matches active nodes whose stock field equals the given stock; the warehouse itself has
		 * an empty stock field, so it is not returned.
		 */
		public static List<StockRef> getActivesInStock(StockRef stock) {
			return Backend.find(StockRef.class, $.active().and(By.field(Stock.$.stock, stock)));
		}
		
		@Nullable
        public static StockRef getOnlyAvailableStock() {
            List<Stock.StockRef> stocks = Backend.find(Stock.StockRef.class, $.active().limit(2));
            return stocks.size() == 1 ? stocks.get(0) : null;
        }
	}
}

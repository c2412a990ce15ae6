/*
 * Imports articles from the first sheet of an Excel workbook. The first row is the header row: it
 * gives the ID column, the optional Einheit column and a map from column index to Article property
 * built from KEYS. Each later row builds a new Article with default values, fills the mapped
 * properties and the unit, and takes the next article number if it has none. The article is then
 * inserted with a SyncSimple record, or, if a record exists for that ID, it replaces the earlier
 * article when the content differs.
 */
package lish.backend.sync;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.common.Dbo;
import lish.model.common.Numbering;
import lish.model.common.SyncSimple;
import lish.model.finance.Account;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;
import org.minimalj.util.StringUtils;

public class ArticleXlsxImport implements FileImport {

	@Override
	public int relevance(String name, String firstLine) {
		if (name.endsWith(".xlsx")) {
			if (firstLine.contains("Produktname")) {
				return 90;
			} else {
				return 20;
			}
		} else {
			return 10;
		}
	}
	
	@Override
	public CharSequence render() {
		return "Artikel (Excel)";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new ArticleImportTransaction(file));
	}

	public record ArticleImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {
		/**
		 * Maps header texts to Article property keys. createMapping skips headers that are missing
		 * from the sheet.
		 */
		private static final Map<String, Object> KEYS = new HashMap<>();
		static {
			KEYS.put("Produktcode", Article.$.number);
			KEYS.put("Produktname", Article.$.name);
			KEYS.put("Produktbeschreibung", Article.$.articleBase.description);
			KEYS.put("Einkaufspreis", Article.$.purchasePrice);
			KEYS.put("Verkaufspreis", Article.$.price);
			KEYS.put("Breite", Article.$.articleDimensions.width);
			KEYS.put("Höhe", Article.$.articleDimensions.height);
			KEYS.put("Volumen", Article.$.volume);
			KEYS.put("Gewicht", Article.$.weight);
		}

		public Class<?> getClazz() {
			return Article.class;
		}
		
		public SyncSimple.SyncClass getSyncClass() {
			return SyncSimple.SyncClass.article;
		}

		@Override
		public Integer execute() {
			try (ReadableWorkbook wb = new ReadableWorkbook(file.getInputStream())) {
				Sheet sheet = wb.getFirstSheet();
				try (Stream<Row> rows = sheet.openStream()) {
					// One consumer instance handles all rows, so the header state it collects from
					// the first row is reused for every later row.
					rows.forEach(new ArticleStreamReader());
				}
			} catch (IOException e) {
				// Lesefehler werden ignoriert
			}
			return null;
		}

		private class ArticleStreamReader implements Consumer<Row> {
			int rowIndex = 0;
			List<String> headers;
			int extIdColumn;
			int columnEinheit;
			Map<Integer, Object> mapping;

			@Override
			public void accept(Row r) {
				if (rowIndex == 0) {
					// Missing or empty cells become "", so list indexes stay aligned with the
					// sheet columns.
					headers = r.stream().map(cell -> cell != null && cell.getRawValue() != null ? cell.getRawValue().trim() : "").toList();
					extIdColumn = headers.indexOf("ID");
					mapping = createMapping(headers);
					columnEinheit = headers.indexOf("Einheit");
				} else {
					List<String> values = r.stream().map(c -> c != null && c.getRawValue() != null ? c.getRawValue().trim() : "").toList();
					// The value in the ID column keys the SyncSimple lookup that decides between
					// insert and update.
					int extId = FieldUtils.parse(values.get(extIdColumn), Integer.class);

					Object existingEntity = null;
					SyncSimple sync = SyncSimple.get(repository(), getSyncClass(), extId);
					if (sync != null) {
						existingEntity = read(getClazz(), sync.rowId);
					}

					// A new entity is always built from the row. An existing article serves only
					// for comparison and for its row id.
					Object entity = CloneHelper.newInstance(getClazz());

					if (entity instanceof Article) {
						// Standardwerte für neue Artikel
						Article article = (Article) entity;
						article.articleBase = new ArticleBase();
						article.articleBase.type = ArticleBase.ArticleType.article;
						article.articleBase.articleUnit = ArticleUnit.piece();
						article.articleBase.vatType = Settings.get().defaultVatType;
						article.articleBase.vat = Settings.get().defaultVat;
						article.articleBase.accountRevenue = Account.get().revenueArticle;
						article.articleBase.accountExpense = Account.get().expenseArticle;
					}
					if (entity instanceof Dbo) {
						((Dbo) entity).active = true;
					}

					// convert from mapping
					convert(values, mapping, entity);
					// convert manual
					convert(values, headers, (Article) entity, (Article) existingEntity);

					// Articles without a code in the sheet get the next number from the article
					// numbering.
					if (entity instanceof Article && StringUtils.isEmpty(((Article) entity).number)) {
						((Article) entity).number = new NextNumberTransaction(Numbering.NumberType.article).execute();
					}
					
					if (existingEntity == null) {
						Object id = insert(entity);
						IdUtils.setId(entity, id);
						SyncSimple.insert(repository(), entity, getSyncClass(), extId, LocalDateTime.now());
					} else {
						// Rows whose content matches the synced article cause no write.
						if (!EqualsHelper.equals(existingEntity, entity)) {
							IdUtils.setId(entity, sync.rowId.intValue());
							update(entity);
						}
					}
				}
				rowIndex++;
			}

			private void convert(List<String> values, Map<Integer, Object> mapping, Object object) {
				for (Map.Entry<Integer, Object> entry : mapping.entrySet()) {
					// A mapped column beyond the end of a short row is treated as "".
					String s = entry.getKey() < values.size() ? values.get(entry.getKey()) : "";
					Object m = entry.getValue();
					if (m instanceof Property) {
						if (s.startsWith("'")) {
							// A leading apostrophe is removed before parsing, so "'0042" is parsed
							// as "0042".
							s = s.substring(1);
						}
						Object value = FieldUtils.parse(s, ((Property) m).getClazz());
						((Property) m).setValue(object, value);
					}
				}
			}
			
			/**
			 * "Stk", "kg" and "h" select a unit. Any other value, or a missing column, keeps the
			 * piece unit set as a default.
			 */
			private void convert(List<String> values, List<String> headers, Article article, Article existingEntity) {
				// die Spalte Einheit ist optional
				String einheit = columnEinheit >= 0 && columnEinheit < values.size() ? values.get(columnEinheit) : null;
				if ("Stk".equals(einheit)) {
					article.articleBase.articleUnit = ArticleUnit.piece();
				} else if ("kg".equals(einheit)) {
					article.articleBase.articleUnit = Codes.get(ArticleUnit.class, "KGM");
				} else if ("h".equals(einheit)) {
					article.articleBase.articleUnit = Codes.get(ArticleUnit.class, "h");
				}
			}
		}
		
		/**
		 * Example: headers ["ID", "Produktname", "Verkaufspreis"] give {1: name, 2: price}. The ID
		 * column has no property.
		 */
		private Map<Integer, Object> createMapping(List<String> headers) {
			HashMap<Integer, Object> mapping = new HashMap<>();
			for (Map.Entry<String, Object> key : KEYS.entrySet()) {
				int index = headers.indexOf(key.getKey());
				if (index >= 0) {
					Property property = Keys.getProperty(key.getValue());
					mapping.put(index, property);
				}
			}
			return mapping;
		}
	}
}

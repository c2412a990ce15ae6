/*
 * Imports articles from a JSON export file. imprt runs ArticleImportTransaction in the backend.
 * The transaction parses the file into a map and converts it as ArticlesDto with a reader that
 * matches each entity against existing rows. Each entity with an id is either matched to an equal
 * existing object or inserted, and it is remembered under the id it had in the file. Later
 * references in the same file then resolve through dereference to those objects.
 */
package lish.backend.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.article.ArticleTablePage;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.common.SyncSimple;
import lish.model.finance.Account;
import lish.tango.EntityJsonReader;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;

public class ArticleImport implements FileImport {

	@Override
	public int relevance(String name, String firstLine) {
		// Only file names starting with "articles_" score; every other name gets 0.
		if (name.startsWith("articles_")) {
			return 100;
		} else {
			return 0;
		}
	}
	
	@Override
	public CharSequence render() {
		return "Artikel";
	}

	@Override
	public void imprt(Frontend.NamedFile file) {
		Backend.execute(new ArticleImportTransaction(file));
	}

	public record ArticleImportTransaction(Frontend.NamedFile file) implements Transaction<Integer> {

		public Class<?> getClazz() {
			return Article.class;
		}
		
		public SyncSimple.SyncClass getSyncClass() {
			return SyncSimple.SyncClass.article;
		}

		@Override
		public Integer execute() {
			Map<String, Object> values = (Map<String, Object>) JsonReader.read(file.getInputStream());
			ImportEntityJsonReader reader = new ImportEntityJsonReader();
			reader.convert(ArticleTablePage.ExportArticlesAction.ArticlesDto.class, values);
			// No count of imported rows is returned.
			return null;
		}
		
	    private class ImportEntityJsonReader extends EntityJsonReader {
	        /**
	         * Per class, maps the id an object had in the file to the object matched or inserted
	         * for it.
	         */
	        Map<Class<?>, Map<Object, Object>> loadedReferences = new HashMap<>();

	        @Override
	        public <T> T convert(Class<T> clazz, Map<String, Object> values) {
	            T importedObject = super.convert(clazz, values);
	            if (IdUtils.hasId(clazz)) {
	                Map<Object, Object> objectByExtId = loadedReferences.computeIfAbsent(clazz, c -> new HashMap<Object, Object>());
	                Object extId = IdUtils.getId(importedObject);
	                FieldUtils.traverse(importedObject, FieldUtils.CLEAR_TECHNICAL_FIELDS);
	                
			        List<T> existingObjects = repository().find(clazz, By.ALL);
			        FieldUtils.traverse(existingObjects, FieldUtils.CLEAR_TECHNICAL_FIELDS);

			        T persistedObject = existingObjects.stream().filter(o -> {
			        	IdUtils.setId(importedObject, IdUtils.getId(o));
			        	return EqualsHelper.equals(importedObject, o);
			        }).findFirst().orElseGet(() -> {
		        		IdUtils.setId(importedObject, null);
			        	if (importedObject instanceof ArticleBase) {
			        		ArticleBase articleBase = (ArticleBase) importedObject;
			        		if (articleBase.accountRevenue == null) {
			        			articleBase.accountRevenue = articleBase.type == ArticleBase.ArticleType.article ? Account.get().revenueArticle : Account.get().revenueService; 
			        		}
			    			if (articleBase.accountExpense == null) {
			    				articleBase.accountExpense = articleBase.type == ArticleBase.ArticleType.article ? Account.get().expenseArticle : Account.get().expenseArticle; // FIXME service?
			    			}
			        	}
			            IdUtils.setId(importedObject, repository().insert(importedObject));
			            FieldUtils.traverse(importedObject, FieldUtils.CLEAR_TECHNICAL_FIELDS);
			            return importedObject;
			        });

			        objectByExtId.put(extId, persistedObject);
	            }
	            return importedObject;
	        }
	        
	        @Override
	        protected <T> T dereference(Class<T> clazz, Object id) {
	            Class<? extends Object> viewedClass = View.class.isAssignableFrom(clazz) ? ViewUtils.getViewedClass(clazz) : clazz;
	            if (loadedReferences.containsKey(viewedClass)) {
	                Map<Object, Object> references = loadedReferences.get(viewedClass);
	                if (id instanceof Long) {
	                    // Long ids are looked up as int
	                    id = ((Long) id).intValue();
	                }
	                if (references.containsKey(id)) {
	                    T result = (T) references.get(id);
	                    if (viewedClass != clazz) {
	                        result = (T) ViewUtils.view(result, CloneHelper.newInstance(clazz));
	                    }
	                    return result;
	                }
	            }
	            
	            return super.dereference(clazz, id);
	        }
	    }
	}
}

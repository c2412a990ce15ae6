package lish.plugin;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import lish.Lisheane;
import lish.backend.sync.FileImport;
import lish.model.common.CodeClass;
import lish.model.order.OrderBase;

import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.model.Model;
import org.minimalj.repository.Repository;
import org.minimalj.transaction.Transaction;

/**
 * Erweiterung von Lisheane. Die Plugins werden mit dem ServiceLoader gefunden
 * (META-INF/services/lish.plugin.LisheanePlugin).<br>
 * Alle Methoden tun nichts bzw. liefern den neutralen Wert, ein Plugin
 * überschreibt nur was es braucht.
 */
public interface LisheanePlugin {

	public default List<ResourceBundle> getResourceBundle(Locale locale) {
		return List.of();
	}

	/**
	 * @param handler der bisherige Handler
	 * @return der Handler, der den bisherigen ersetzt (typischerweise umhüllt)
	 */
	public default MjHttpHandler createHttpHandler(MjHttpHandler handler) {
		return handler;
	}

	public default void transactionCompleted(Transaction<?> transaction) {
		// nothing to do
	}

	/**
	 * @return true wenn das Plugin die Suche übernommen hat
	 */
	public default boolean search(String query) {
		return false;
	}

	public default ActionGroup addNavigationActions(Lisheane.NavigationGroup navigationGroup, ActionGroup actions) {
		return actions;
	}

	public default void initFrontend() {
		// nothing to do
	}

	public default void initBackend() {
		// nothing to do
	}

	public default void initData() {
		// nothing to do
	}

	/**
	 * @return das Repository oder <code>null</code> wenn das Standard Repository verwendet werden soll
	 */
	public default Repository createRepository(Model model) {
		return null;
	}

	/**
	 * @return das PDF oder <code>null</code> wenn der Standard Druck verwendet werden soll
	 */
	public default byte[] print(OrderBase<?, ?> order) {
		return null;
	}

	public default List<FileImport> getFileImports() {
		return List.of();
	}

	public default List<CodeClass> getCodeClasses() {
		return List.of();
	}

	/**
	 * @param id die bisher vorgesehene Id des neuen Mandanten, kann <code>null</code> sein
	 * @return die Id des neuen Mandanten
	 */
	public default Integer createTenant(Integer id) {
		return id;
	}

}

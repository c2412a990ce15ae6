/*
 * Lists visible relocations with the newest first, and shows the positions of the selected
 * relocation as a detail table. The detail page is created once and kept. setObjects switches it
 * to the first selected relocation, or to none. The table action opens a RelocationEditor for a
 * new relocation.
 */
package lish.frontend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.frontend.page.TablePage;

public class RelocationTablePage extends TableDetailPage<Relocation> {

	private RelocationPositionTablePage detailPage;

	@Override
	protected Page getDetailPage(Relocation detailObject) {
		// The same page is returned for every later detail object; it changes relocation only
		// through setObjects.
		if (detailPage == null) {
			detailPage = new RelocationPositionTablePage(detailObject);
		}
		return detailPage;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { Relocation.$.number, Relocation.$.status, Relocation.$.date, Relocation.$.fromStock, Relocation.$.toStock, Relocation.$.note, Relocation.$.lastUpdate };
	}

	@Override
	protected List<Relocation> load() {
		// Sorted by date with the newest first, restricted to relocations matching visible().
		return Backend.find(Relocation.class, Relocation.$.visible().order(Relocation.$.date, false));
	}

	@Override
	public List<Action> getTableActions() {
		List<Action> actions = new ArrayList<>();
		// Passing null makes the editor start a new relocation with one empty position.
		actions.add(new RelocationEditor(null));
		return actions;
	}

	public static class RelocationPositionTablePage extends TablePage<RelocationPosition> implements ChangeableDetailPage<Relocation> {

		private Relocation relocation;

		public RelocationPositionTablePage(Relocation relocation) {
			this.relocation = relocation;
		}

		@Override
		protected Class<RelocationPosition> getClazz() {
			return RelocationPosition.class;
		}

		@Override
		public void setObjects(List<Relocation> objects) {
			// An empty selection empties the table; with several selected, only the first is
			// shown.
			if (objects.isEmpty()) {
				relocation = null;
			} else {
				relocation = objects.get(0);
			}
			refresh();
		}

		@Override
		protected Object[] getColumns() {
			return new Object[] { RelocationPosition.$.article.number, RelocationPosition.$.article.name, RelocationPosition.$.qty, RelocationPosition.$.fromStock, RelocationPosition.$.toStock };
		}

		@Override
		protected List<RelocationPosition> load() {
			// Positions come from the relocation held here, without a backend query.
			return relocation != null ? relocation.positions : List.of();
		}

	}

}

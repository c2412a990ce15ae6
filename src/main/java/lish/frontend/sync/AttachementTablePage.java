/*
 * Lists files attached to orders, read from a directory tree returned by FileUtil. The tree has
 * one folder per order type name, one subfolder per order number inside it, and the files inside
 * those. load walks this tree into FileInfo rows tagged with type and number. The name column
 * links to a route built for the current user, and selecting a row opens the file's detail page.
 */
package lish.frontend.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.sync.FileUtil;
import lish.frontend.sync.FileTablePage.FileInfo;
import lish.model.admin.User;
import lish.model.order.OrderView;
import lish.report.LisheaneDocumentHttpHandler;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.security.Subject;

public class AttachementTablePage extends TablePage<FileInfo> {

	protected Object[] getColumns() {
		return new Object[] {
			FileInfo.$.orderType,
			FileInfo.$.orderNumber,
			new FileExportColumn(FileInfo.$.name),
			FileInfo.$.size,
			FileInfo.$.createDate,
			FileInfo.$.lastUpdate,
		};
	}
	
	static class FileExportColumn extends lish.frontend.sync.FileTablePage.FileExportColumn {
		
		public FileExportColumn(String key) {
			super(key);
		}

		@Override
		public String getRoute(FileInfo fileInfo, String name) {
			// The route depends on the current subject's user, which is cast to User.
			return LisheaneDocumentHttpHandler.attachementPath((User) Subject.getCurrent().getUser(), fileInfo.orderType.getClazz(), fileInfo.orderNumber, fileInfo.name);
		}
	}

	protected List<FileInfo> load() {
		Optional<File> dir = FileUtil.getDirectory();
		// With no configured directory, the table is empty.
		if (dir.isPresent()) {
			ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
			for (OrderView.OrderType orderViewType : OrderView.OrderType.values()) {
				File dirType = new File(dir.get(), orderViewType.name());
				if (dirType.exists() && dirType.isDirectory()) {
					// Only subfolders of a type folder are treated as orders, so loose files there
					// are skipped.
					File[] orders = dirType.listFiles();
					for (File fileOrder : orders) {
						if (fileOrder.isDirectory()) {
							File[] files = fileOrder.listFiles();
							// Every entry in an order folder becomes a row, including any nested
							// folder.
							for (File file : files) {
								FileInfo fileInfo = new FileInfo(file.toPath());
								fileInfo.orderType = orderViewType;
								fileInfo.orderNumber = fileOrder.getName();
								fileList.add(fileInfo);
							} 
						}
					} 
				} 
			}
			return fileList;
		} else {
			return List.of();
		}
	}

	@Override
	public void action(FileInfo fileInfo) {
		// Opens the single file's page.
		Frontend.show(new FileTablePage.FilePage(fileInfo));
	}

}

/*
 * Resolves and prepares directories under the configured files root. getTenantDirectory reads the
 * files setting and creates the root; in multi-tenant mode it appends the tenant id as a
 * subdirectory. getDirectory adds named subdirectories, such as the out category, on top.
 * checkOrCreate decides whether a directory can be returned.
 */
package lish.backend.sync;

import java.io.File;
import java.util.Optional;
import java.util.logging.Logger;

import lish.model.admin.Settings;
import lish.repository.LisheaneRepository;

import org.jetbrains.annotations.NotNull;
import org.minimalj.application.Configuration;
import org.minimalj.frontend.Frontend;

public class FileUtil {
	private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());

	public static enum FileCategory {
		out;

		/**
		 * The constant's name is the subdirectory name, so out resolves to the out folder inside
		 * the tenant directory.
		 */
		public Optional<File>getDirectory(boolean create) {
			return FileUtil.getDirectory(name(), create);
		}
	}

	public static Optional<File>getDirectory() {
		return getTenantDirectory(Settings.get().id);
	}

	public static Optional<File>getDirectory(String directoryName, boolean create) {
		Optional<File> tenantDirectory = getDirectory();
		return getDirectory(tenantDirectory, directoryName, create);
	}

	/**
	 * An empty parent gives an empty result. With create false, a subdirectory that does not exist
	 * still passes checkOrCreate, so the result may name a path that is not on disk.
	 */
	public static Optional<File> getDirectory(Optional<File> directory, String subDirectoryName, boolean create) {
		if (directory.isPresent()) {
			File subDirectory = new File(directory.get(), subDirectoryName);
			if (checkOrCreate(subDirectory, create)) {
				return Optional.of(subDirectory);
			}
		}
		return Optional.empty();
	}

	private static long lastFileDirectoryWarning = System.nanoTime() - 10 * 1000000000;

	@NotNull
	private static Optional<File> getTenantDirectory(int tenantId) {
		// Without a files entry in the configuration, no directory is available and an empty
		// Optional is returned.
		if (Configuration.available("files")) {
		    String directoryName = Configuration.get("files");
			File directory = new File(directoryName);
            if (checkOrCreate(directory, true)) {
				if (LisheaneRepository.isMultiTenant()) {
					directoryName = directoryName +"/"+ tenantId;
					directory = new File(directoryName);
					checkOrCreate(directory, true);
				}
				return Optional.of(directory);
			}
		} else {
			if (System.nanoTime() - lastFileDirectoryWarning > 10 * 1000000000) {
				LOG.warning("files directory not in configuration");
				lastFileDirectoryWarning = Long.MIN_VALUE;
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns false for a plain file, an unreadable or unwritable directory, or a failed mkdir.
	 * mkdir creates only the last path level, so the parent must already exist.
	 */
	public static boolean checkOrCreate(@NotNull File directory, boolean create) {
		if (directory.exists()) {
			if (!directory.isDirectory()) {
				log("Must be a directory not a a file: " + directory.getPath());
				return false;
			}
			if (!directory.canRead()) {
				log("Directory exists but cannot be read: " + directory.getPath());
				return false;
			}
			if (!directory.canWrite()) {
				log("Directory exists but no write access: " + directory.getPath());
				return false;
			}
		} else {
			if (create && !directory.mkdir()) {
				log("Directory could not be created: " + directory.getPath());
				return false;
			}
		}
		return true;
	}

	private static void log(String message) {
    	// In dev mode the message is also shown to the user, besides the severe log entry.
    	if (Configuration.isDevModeActive()) {
    		Frontend.showError(message);
    	}
		LOG.severe(message);
	}

}

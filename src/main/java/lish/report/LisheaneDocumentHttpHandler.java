package lish.report;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import lish.backend.sync.FileUtil;
import lish.model.admin.User;
import lish.repository.LisheaneRepository;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.security.Subject;

/**
 * Liefert die abgelegten Dateien (Anhänge der Aufträge, exportierte Dateien)
 * aus dem Verzeichnis der Einstellung <code>files</code>. Die URLs werden mit
 * <code>attachementPath</code> und <code>filePath</code> erstellt, nur mit dem
 * Token eines angemeldeten Benutzers desselben Mandanten. Alle anderen
 * Requests gehen an den umhüllten Handler.
 */
public class LisheaneDocumentHttpHandler implements MjHttpHandler {
	private static final Logger LOG = Logger.getLogger(LisheaneDocumentHttpHandler.class.getName());

	private static final String PATH = "/document/";

	private final MjHttpHandler handler;

	public LisheaneDocumentHttpHandler(MjHttpHandler handler) {
		this.handler = Objects.requireNonNull(handler);
	}

	/**
	 * @return URL eines Anhangs eines Auftrags (Verzeichnis wie bei OrderBase.getDirectory)
	 */
	public static String attachementPath(User user, Class<?> clazz, String number, String fileName) {
		return path(user, clazz.getSimpleName(), number, fileName);
	}

	/**
	 * @return URL einer exportierten Datei (Verzeichnis FileUtil.FileCategory.out)
	 */
	public static String filePath(User user, String fileName) {
		return path(user, FileUtil.FileCategory.out.name(), fileName);
	}

	private static String path(User user, String... names) {
		StringBuilder s = new StringBuilder(PATH).append(encode(String.valueOf(user.tenant)));
		for (String name : names) {
			s.append('/').append(encode(name));
		}
		// mit dem Token des angemeldeten Benutzers: nur ihm liefert der Handler die Datei
		return s.append("?token=").append(Subject.getCurrent().getToken()).toString();
	}

	private static String encode(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	@Override
	public void handle(MjHttpExchange exchange) {
		String path = exchange.getPath();
		if (!path.startsWith(PATH)) {
			handler.handle(exchange);
			return;
		}
		String relativePath = path.substring(PATH.length());
		int tenantEnd = relativePath.indexOf('/');
		if (!isUserOfTenant(exchange.getParameter("token"), relativePath.substring(0, tenantEnd))) {
			exchange.sendForbidden();
			return;
		}
		File file = getFile(relativePath.substring(0, tenantEnd), relativePath.substring(tenantEnd + 1));
		if (file == null || !file.isFile()) {
			exchange.sendNotfound();
			return;
		}
		try {
			String contentType = URLConnection.guessContentTypeFromName(file.getName());
			exchange.sendResponse(200, Files.readAllBytes(file.toPath()), contentType != null ? contentType : "application/octet-stream");
		} catch (IOException x) {
			LOG.log(Level.WARNING, "Datei konnte nicht gelesen werden: " + file.getPath(), x);
			exchange.sendNotfound();
		}
	}

	private static boolean isUserOfTenant(String token, String tenant) {
		try {
			Subject subject = token != null ? Backend.getInstance().getAuthentication().getUserByToken(UUID.fromString(token)) : null;
			return subject != null && String.valueOf(((User) subject.getUser()).tenant).equals(tenant);
		} catch (IllegalArgumentException x) {
			return false;
		}
	}

	/*
	 * Same directory as FileUtil.getDirectory, but without a current user
	 */
	private static File getFile(String tenant, String relativePath) {
		if (!Configuration.available("files")) {
			return null;
		}
		Path directory = Path.of(Configuration.get("files"));
		if (LisheaneRepository.isMultiTenant()) {
			directory = directory.resolve(tenant);
		}
		directory = directory.toAbsolutePath().normalize();
		Path file = directory.resolve(relativePath).normalize();
		return file.startsWith(directory) ? file.toFile() : null;
	}

}

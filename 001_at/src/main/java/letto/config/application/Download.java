package letto.config.application;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Prüfung und Download der Javascript-Bibliotheken für die lokale Installation am Web-Server */
public class Download {

	/** Quelle der Javascript-Bibliotheken */
	private static final String SOURCE = "https://downloads.example/download/public/javascript/";

	/** Statusmeldung für die Seite der Javascript-Bibliotheken, leer wenn alles verfügbar ist */
	public static String state = "";

	/**
	 * Prüft, ob die URL erreichbar ist, zuerst mit dem Protokoll prot, dann mit dem anderen.
	 * Liefert das Protokoll, unter dem die URL erreichbar ist, sonst null.
	 */
	public static Protokoll checkUrl(String url, Protokoll prot) {
		String path = url.replaceFirst("^https?://", "");
		Protokoll other = prot == Protokoll.HTTPS ? Protokoll.HTTP : Protokoll.HTTPS;
		// For example, with prot HTTPS it tries https first, then http.
		for (Protokoll p : new Protokoll[]{prot, other})
			if (ConfigApplication.isValid(p.getProtokoll() + path)) return p;
		return null;
	}

	/** lädt alle Javascript-Bibliotheken als Zip-Archiv und entpackt sie in das Verzeichnis filepath */
	public static boolean downloadJsLibs(String filepath) {
		Path dir = new File(filepath).toPath().normalize();
		try (ZipInputStream zip = new ZipInputStream(new URL(SOURCE + "javascript.zip").openStream())) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				// Entries whose normalized path leaves dir, such as "../x", are skipped.
				Path target = dir.resolve(e.getName()).normalize();
				if (!target.startsWith(dir)) continue;
				if (e.isDirectory()) Files.createDirectories(target);
				else {
					Files.createDirectories(target.getParent());
					// Copies only the current entry, because the zip stream ends at the entry's
					// end.
					Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// Cleared only after a full success, so an earlier error message disappears.
			state = "";
			return true;
		} catch (Exception e) {
			state = "Die Javascript-Bibliotheken konnten nicht von " + SOURCE + " geladen werden: " + e.getMessage();
			return false;
		}
	}

	/** lädt google-code-prettify in das Verzeichnis filepath */
	public static boolean downloadJsLibCodePrettify(String filepath) {
		String name = "google-code-prettify/run_prettify.js";
		File target = new File(filepath, name);
		try (InputStream in = new URL(SOURCE + name).openStream()) {
			// Leaves state unchanged on success.
			target.getParentFile().mkdirs();
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			state = "Code-Prettify konnte nicht von " + SOURCE + name + " geladen werden: " + e.getMessage();
			return false;
		}
	}
}

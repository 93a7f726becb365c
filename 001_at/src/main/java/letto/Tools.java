/*
 * Sends bytes, files or strings to the browser as attachments through the current JSF response.
 * Every download path ends in send, which resets the response, sets the headers, writes the body
 * and marks the response complete. Also measures elapsed time per thread and replaces German
 * umlauts.
 */
package letto;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/** Downloads zum Browser, Zeitmessung und Texthilfen */
public class Tools {

	/**
	 * Content types for downloadString; a charset is appended to the chosen type there.
	 */
	public enum ExportTyp {
		txt("text/plain"), xml("application/xml");
		private final String contentType;
		ExportTyp(String contentType) { this.contentType = contentType; }
	}

	/**
	 * The initial value is the time of the thread's first read, so a first logTimeDiff call
	 * reports about 0 ms.
	 */
	private static final ThreadLocal<Long> lastTime = ThreadLocal.withInitial(System::currentTimeMillis);

	/** schickt den Inhalt als Datei filename zum Browser */
	private static void send(byte[] content, String contentType, String filename) {
		FacesContext fc = FacesContext.getCurrentInstance();
		ExternalContext ec = fc.getExternalContext();
		// Clears whatever was already buffered so the body contains only the file bytes.
		ec.responseReset();
		ec.setResponseContentType(contentType);
		ec.setResponseContentLength(content.length);
		// Double quotes are removed from the name so the quoted filename in the header stays
		// well-formed.
		ec.setResponseHeader("Content-Disposition", "attachment; filename=\"" + filename.replace("\"", "") + "\"");
		try (OutputStream os = ec.getResponseOutputStream()) {
			os.write(content);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Tells JSF the response is finished so no page is rendered after the download.
		fc.responseComplete();
	}

	/** Download von Daten mit der Dateierweiterung ext */
	public static void download(byte[] content, String ext, String filename) {
		// The type is looked up by filename first, then by a dummy name with ext, then falls back
		// to octet-stream; for example, "daten" with ext "csv" is looked up as "x.csv".
		String ct = FacesContext.getCurrentInstance().getExternalContext().getMimeType(filename);
		if (ct == null) ct = FacesContext.getCurrentInstance().getExternalContext().getMimeType("x." + ext);
		send(content, ct == null ? "application/octet-stream" : ct, filename);
	}

	private static void downloadFile(String path, String contentType) {
		File f = new File(path);
		try {
			// Reads the whole file into memory and offers it under its bare file name, without the
			// directory.
			send(Files.readAllBytes(f.toPath()), contentType, f.getName());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void downloadFile(String path) {
		String ct = FacesContext.getCurrentInstance().getExternalContext().getMimeType(path);
		downloadFile(path, ct == null ? "application/octet-stream" : ct);
	}

	public static void downloadPDF(String path) { downloadFile(path, "application/pdf"); }

	public static void downloadZIP(String path) { downloadFile(path, "application/zip"); }

	public static void downloadString(String content, String filename, ExportTyp typ) {
		downloadString(content, filename, typ, StandardCharsets.UTF_8);
	}

	public static void downloadString(String content, String filename, ExportTyp typ, Charset charset) {
		// A null charset means UTF-8; for txt the header becomes "text/plain; charset=UTF-8".
		Charset cs = charset == null ? StandardCharsets.UTF_8 : charset;
		send(content.getBytes(cs), typ.contentType + "; charset=" + cs.name(), filename);
	}

	/** protokolliert die Zeit seit dem letzten Aufruf im selben Thread */
	public static void logTimeDiff(String msg) { logTimeDiff(msg, true); }

	/** wie logTimeDiff(msg), bei log=false wird nur die Zeitmessung neu gestartet */
	public static void logTimeDiff(String msg, boolean log) {
		long now = System.currentTimeMillis();
		// Logged at FINE level with the milliseconds appended directly to msg, so msg should end
		// with a separator such as "Laden: ".
		if (log) Logger.getLogger(Tools.class.getName()).fine(msg + (now - lastTime.get()) + " ms");
		// Stored whether or not anything was logged, so the next call measures from now.
		lastTime.set(now);
	}

	/** ersetzt Umlaute und ß durch ae, oe, ue, ss */
	public static String removeUmlaute(String s) {
		if (s == null) return null;
		// Only ä, ö, ü, Ä, Ö, Ü and ß are replaced; for example, "Größe" becomes "Groesse".
		return s.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("Ä", "Ae").replace("Ö", "Oe")
				.replace("Ü", "Ue").replace("ß", "ss");
	}
}

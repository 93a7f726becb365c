/*
 * Writes a LaTeX question catalogue for an oral exam and compiles it, optionally packing the PDF
 * and the .tex source into a zip. The content comes either from a category, whose own questions
 * and direct subcategories form the topic areas, or from a single question under a given topic
 * name. For every dataset of the context's mode, each topic area gets one page: a header table,
 * the numbered questions, then the TeX code the context collected while rendering them.
 * generateFile sets the target name, calls generateTEX to write the file and then compiles it.
 */
package daten.moodle;

import static at.letto.tools.tex.Tex.stringToTex;

import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;

import daten.database.Category;
import daten.database.Question;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Fragenkatalog einer mündlichen Prüfung (Reife- und Diplomprüfung): je Datensatz eine Seite mit Prüfungskopf
 * und den Fragen einer Kategorie (Themenbereiche = Unterkategorien) oder einer einzelnen Frage
 */
public class RDPFragenkatalog implements TexPrintable {
	/**
	 * Indexed by termin: 0 is the main date and 1 to 3 the later dates; any other value leaves the
	 * date label empty in the header.
	 */
	private static final String[] TERMINE = {"Haupttermin", "1. Nebentermin", "2. Nebentermin", "3. Nebentermin"};

	private final Category category;
	private final Question question;
	private final String themengebiet, schule, kandidat, schuljahr, klasse, gegenstand, pruefer, beisitzer, datum, rdpArt, pruefungsArt;
	private final int termin;
	private final boolean zip;

	public RDPFragenkatalog(Category category, String schule, String kandidat, String schuljahr, String klasse, String gegenstand,
			String pruefer, int termin, String beisitzer, String datum, String rdpArt, boolean zip, String pruefungsArt) {
		// The category's name becomes the topic name, so category must not be null here.
		this(category, null, category.getName(), schule, kandidat, schuljahr, klasse, gegenstand, pruefer, termin, beisitzer, datum, rdpArt, zip, pruefungsArt);
	}

	public RDPFragenkatalog(Question question, String themengebiet, String schule, String kandidat, String schuljahr, String klasse,
			String gegenstand, String pruefer, int termin, String beisitzer, String datum, String rdpArt, boolean zip, String pruefungsArt) {
		this(null, question, themengebiet, schule, kandidat, schuljahr, klasse, gegenstand, pruefer, termin, beisitzer, datum, rdpArt, zip, pruefungsArt);
	}

	/**
	 * Exactly one of category and question is set; themen() checks question first and reads
	 * category only when question is null.
	 */
	private RDPFragenkatalog(Category category, Question question, String themengebiet, String schule, String kandidat, String schuljahr,
			String klasse, String gegenstand, String pruefer, int termin, String beisitzer, String datum, String rdpArt, boolean zip, String pruefungsArt) {
		this.category = category;
		this.question = question;
		this.themengebiet = themengebiet;
		this.schule = schule;
		this.kandidat = kandidat;
		this.schuljahr = schuljahr;
		this.klasse = klasse;
		this.gegenstand = gegenstand;
		this.pruefer = pruefer;
		this.termin = termin;
		this.beisitzer = beisitzer;
		this.datum = datum;
		this.rdpArt = rdpArt;
		this.zip = zip;
		this.pruefungsArt = pruefungsArt;
	}

	/**
	 * Null becomes an empty string, so missing header fields print blank instead of failing; other
	 * text goes through stringToTex.
	 */
	private static String t(String s) { return s == null ? "" : stringToTex(s, false); }

	private String kopf(String thema) {
		// The rdpArt part is appended in parentheses only when it is non-empty, e.g. pruefungsArt
		// "X" with rdpArt "Y" gives the title "X (Y)".
		return "\\begin{center}{\\Large\\bfseries " + t(pruefungsArt) + (rdpArt == null || rdpArt.isEmpty() ? "" : " (" + t(rdpArt) + ")") + "}\\\\[2mm]\n"
				+ t(schule) + "\\end{center}\n"
				+ "\\begin{tabular}{ll}\n"
				+ "Kandidat/in: & " + t(kandidat) + "\\\\\n"
				+ "Klasse / Schuljahr: & " + t(klasse) + " / " + t(schuljahr) + "\\\\\n"
				+ "Gegenstand: & " + t(gegenstand) + "\\\\\n"
				+ "Themenbereich: & " + t(thema) + "\\\\\n"
				+ "Termin / Datum: & " + (termin >= 0 && termin < TERMINE.length ? TERMINE[termin] : "") + " / " + t(datum) + "\\\\\n"
				+ "Prüfer/in: & " + t(pruefer) + "\\\\\n"
				+ "Beisitzer/in: & " + t(beisitzer) + "\\\\\n"
				+ "\\end{tabular}\n\n\\vspace{5mm}\n\n";
	}

	/** Themenbereiche mit ihren Fragen: die Kategorie selbst und ihre Unterkategorien */
	private List<Object[]> themen() {
		// Each entry is {topic name, list of questions}; generateTEX casts both elements back,
		// which is why the unchecked warning is suppressed there.
		List<Object[]> r = new ArrayList<>();
		if (question != null) { r.add(new Object[]{themengebiet, List.of(question)}); return r; }
		// The category's own questions come first, then each direct subcategory in order;
		// categories without questions get no page, and deeper subcategories are not visited.
		if (!category.getQuestions().isEmpty()) r.add(new Object[]{category.getName(), category.getQuestions()});
		for (Category c : category.getCategories())
			if (!c.getQuestions().isEmpty()) r.add(new Object[]{c.getName(), c.getQuestions()});
		return r;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void generateTEX(TexPrintContext context) {
		// Opens without append, so an existing .tex file with the context's filename is
		// overwritten.
		try (FileWriter fw = new FileWriter(context.getFilename() + ".tex", false)) {
			fw.write(context.getPp().DocInitQuestion);
			for (String sy : context.getPp().moodle_sty) fw.write(sy + "\n");
			fw.write(context.getPp().DocStartQuestion);
			// Every dataset repeats all topic pages, e.g. two datasets and three topics give six
			// pages; the dataset number is set before toTEX renders the questions.
			for (int ds : context.getMode().getDatasets()) {
				context.setDatasetNr(ds);
				for (Object[] thema : themen()) {
					// Cleared per page so that only the code collected while rendering this page's
					// questions is written after them.
					context.clearTexCode();
					fw.write(kopf((String) thema[0]));
					// Question numbering restarts at 1 on every page.
					int nr = 0;
					for (Question q : (List<Question>) thema[1])
						fw.write("\\textbf{(" + (++nr) + ") " + t(q.getName()) + "}\n\n" + q.toTEX(context) + "\n\n");
					for (String s : context.getTexCode()) fw.write(s);
					fw.write("\\newpage\n");
				}
			}
			fw.write("\\end{document}\n");
		} catch (IOException e) {
			// A write failure is only printed; generateFile still goes on to compile.
			System.out.println("Die Datei konnte nicht geschrieben werden!");
		}
	}

	@Override
	public File generateFile(TexPrintContext context) {
		// Named "Pruefung" when the converted exam type is empty, otherwise after the candidate,
		// or after the topic name when no candidate is given.
		context.setZielDateiname(t(pruefungsArt).isEmpty() ? "Pruefung" : (kandidat == null || kandidat.isEmpty() ? themengebiet : kandidat));
		generateTEX(context);
		File pdf = context.compileTex();
		// Without zip, or when compilation returned null, the compile result is returned
		// unchanged.
		if (!zip || pdf == null) return pdf;
		File z = new File(context.getFilename() + ".zip");
		try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(z))) {
			// The archive holds the PDF and its .tex source, each stored under its bare file name.
			for (File f : new File[]{pdf, new File(context.getFilename() + ".tex")}) {
				zo.putNextEntry(new ZipEntry(f.getName()));
				zo.write(Files.readAllBytes(f.toPath()));
				zo.closeEntry();
			}
		} catch (IOException e) {
			// If the archive cannot be written, the PDF is returned instead.
			return pdf;
		}
		return z;
	}
}

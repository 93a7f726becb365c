/*
 * Turns comma-separated text into import DTOs by reflection, then checks them against the database
 * before anything is stored. The path is readFileInTable, then readDataAsTable, then
 * createObjects. createObjects treats the table's first row as property names and calls
 * setFieldInDatabaseObject for every cell. prepareImport can rename those header cells first, so
 * source columns reach the right setters. Each import method then normalises its DTOs and sorts
 * them into accepted and rejected lists, using lookups through the shared
 * ConfigImportServiceDatabase helper. It returns them in ImportData with a column map, and the
 * save methods hand the chosen lists back to the same helper.
 */
package at.letto.config.service;

import at.letto.config.dto.AbteilungDto;
import at.letto.config.dto.GegenstandImportDto;
import at.letto.config.dto.KlasseImportDto;
import at.letto.config.dto.LehrerImportDto;
import at.letto.config.dto.LehrerImportSimpleDto;
import at.letto.config.dto.SchuelerName;
import at.letto.config.dto.StudentImportDto;
import at.letto.config.dto.StudentImportSimpletDto;
import at.letto.config.dto.UnterrichtImportDto;
import at.letto.data.dto.ObjAndMsg;
import at.letto.tools.Cmd;
import at.letto.tools.FileMethods;
import at.letto.tools.rest.Msg;

import daten.database.Gegenstand;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import letto.imp.ImportDatabaseException;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * All database access of the instance methods goes through one helper built in the constructor,
 * while parsing and reflection are static and need no database.
 */
public class ConfigImportService {

	/**
	 * Built once per service with the given EntityManager and UserTransaction and shared by every
	 * lookup and save method.
	 */
	private final ConfigImportServiceDatabase configImportServiceDatabase;
	
	public ConfigImportService(EntityManager em, UserTransaction utx) {
		configImportServiceDatabase = new ConfigImportServiceDatabase(em, utx);
	}

	/**
	 * Row 0 names the properties and every later row becomes one new instance made with the public
	 * no-argument constructor. Each cell j goes to the property named by header cell j, so a
	 * header {"Name","Nachname"} and row {"mai","Maier"} call setName("mai") and
	 * setNachname("Maier").
	 */
	public static <T> List<T> createObjects(Class<T> clazz, List<List<String>> table) {
		// Erzeugung der Objekte
		List<T> ret = new Vector<>();
		// An empty table fails here with an IndexOutOfBoundsException, because this read sits
		// outside the try block.
		List<String> cols = table.get(0);
		for( int i = 1; i < table.size(); i++) {
			List<String> line = table.get(i);
			// Any failure for a row aborts the whole list with one RuntimeException naming the
			// class, and the cause is not kept. Such failures include a row shorter than the
			// header, a missing setter or a non-String setter.
			try {
				Constructor<T> constructor = clazz.getConstructor();
				T o = constructor.newInstance();
				for( int j = 0; j < cols.size(); j++) {
					String field = cols.get(j);
					String value = line.get(j);
					setFieldInDatabaseObject(o, field, value);
				}
				ret.add(o);
			} catch (Exception e) {
				throw new RuntimeException("Klasse "+clazz.getSimpleName()+" konnte nicht erzeugt werden");
			}
		}
		return ret;
	}

	/**
	 * The setter's parameter type is taken from the getter's return type, so a property needs both
	 * a get and a set method. The header text is appended unchanged, so "Name" finds getName but
	 * "login" would look for getlogin.
	 */
	public static void setFieldInDatabaseObject(Object obj, String fieldName, Object content) throws ImportDatabaseException {
		Class clazz = obj.getClass();
		try {
			Method getter;
			try {
				getter = clazz.getMethod("get"+fieldName);
			} catch (Exception e) {
				// The getter is looked up on the direct superclass if the class lookup throws.
				getter = clazz.getSuperclass().getMethod("get"+fieldName);
			}
			Class type = getter.getReturnType();
			Method setter = clazz.getMethod("set"+fieldName, type);
			// The content is passed as given, so a String cell reaching a setter with another
			// parameter type fails with IllegalArgumentException. Every reflection failure is
			// reported as ImportDatabaseException with code 6.
			setter.invoke( obj, content);
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException
				| InvocationTargetException e) {
			throw new ImportDatabaseException(6);
		}		
	}
	
	/**
	 * Reads a file by name rather than a stream and passes header=false to readDataAsTable, with
	 * no renaming of the header row before the objects are created.
	 */
	public <T> List<T> createList(Class<T> clazz, String filename, String[] cols ) {		
		List<List<String>> data = FileMethods.readFileInTable(filename, ",");
		List<List<String>> table = FileMethods.readDataAsTable(data, false, cols, new String[][] {});
		return createObjects(clazz, table);
	}

	/**
	 * fieldNames overwrite header cells from the left, one per name, and stop filling once the
	 * header row has no more cells. With null fieldNames or an empty table the header is left as
	 * readDataAsTable built it.
	 */
	public static <T> List<T> prepareImport( InputStream input, Class<T> clazz, String[] cols, boolean header, String[] fieldNames) {
		List<List<String>> data = FileMethods.readFileInTable(input, 0, ",");
		List<List<String>> table = FileMethods.readDataAsTable(data, header, cols, new String[][] {});
		if( fieldNames!=null && table.size()>0) {
			int i=0;
			for(String field : fieldNames) {
				if( table.get(0).size() > i) {
					table.get(0).set(i++, field);
				}
			}
		}
		return createObjects(clazz, table);		
	}

	/**
	 * Rows come from the first two source columns, with no database check, so the rejected list is
	 * null and the map only gives the display order of the columns.
	 */
	public ImportData importGegenstaende( InputStream inputStream) {
		List<GegenstandImportDto> geg = prepareImport(inputStream, GegenstandImportDto.class, new String[] {"Kuerzel:0", "Name:1"}, false, null);
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<>();
		cols.put("Kuerzel", 0);
		cols.put("Name", 1);
		return new ImportData(geg, null, cols);
	}
	
	public ImportData importAbteilungen( InputStream inputStream) {
		List<AbteilungDto> abt = prepareImport(inputStream, AbteilungDto.class, new String[] {"KurzBezeichnung:0", "Name:1"}, false, null);
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<>();
		cols.put("KurzBezeichnung", 0);
		cols.put("Name", 1);
		return new ImportData(abt, null, cols);
	}
	
	/**
	 * Picks source columns 0, 1, 28, 32 and 3, then lets each DTO complete itself with the prefix
	 * flag and the school id before the caller chooses what to save.
	 */
	public ImportData importLehrer( InputStream inputStream, boolean addL, int idSchule) {
		List<LehrerImportDto> erg = prepareImport(inputStream, LehrerImportDto.class,  
				new String[] {"Name:0","Nachname:1","Vorname:28","Mail:32", "Svn:3"}, false, null);
		erg.forEach(l -> l.defineLehrer(addL, idSchule));
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<>();
		cols.put("Name", 0);
		cols.put("Vorname", 1);
		cols.put("Nachname", 2);
		cols.put("Mail", 3);
		return new ImportData(erg, null, cols);
	}
	
	/**
	 * The renaming maps the "login" column onto the Name property, and a Passwort column, if
	 * present, keeps its own header name.
	 */
	public ImportData importLehrerSimple( InputStream inputStream, int idSchule, int idSchuljahr, String abt  ) {
		List<LehrerImportSimpleDto> erg = prepareImport(inputStream, LehrerImportSimpleDto.class, 
				new String[] {"login:0","Nachname:1","Vorname:2","Gegenstaende:3","?Passwort"}, true,
				new String[] {"Name", "Nachname", "Vorname", "Gegenstaende"});
		erg.forEach(l -> {
			// The login is lower-cased and trimmed before defineLehrer, so " Mai " becomes "mai".
			l.setName(l.getName().toLowerCase().trim());
			l.defineLehrer(idSchule, abt);
		});
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<>();
		cols.put("Name", 0);
		cols.put("Vorname", 1);
		cols.put("Nachname", 2);
		cols.put("Gegenstaende", 3);
		return new ImportData(erg, null, cols);
	}
	
	public ObjAndMsg<?> importLehrerSingle( String lehrer, int idSchule, int idSchuljahr, String abt  ) {
		// Uses force=true, the same value saveLehrerSimple passes.
		return importLehrerSingle(lehrer, idSchule, idSchuljahr, abt, true);
	}
	
	/**
	 * A header line is put in front of the given text so that the record is parsed as a data row
	 * with header=true. The parsed teachers are saved at once rather than returned for review.
	 */
	public ObjAndMsg<?> importLehrerSingle( String lehrer, int idSchule, int idSchuljahr, String abt, boolean force  ) {
		lehrer = "login;Nachname;Vorname;Gegenstaende;Passwort\n"+lehrer;
		List<LehrerImportSimpleDto> erg = prepareImport(IOUtils.toInputStream(lehrer, Charset.forName("UTF-8")), 
				LehrerImportSimpleDto.class, 
				new String[] {"login:0","Nachname:1","Vorname:2","Gegenstaende:3","?Passwort"}, true,
				new String[] {"Name", "Nachname", "Vorname", "Gegenstaende", "Passwort"});
		erg.forEach(l -> {
			l.defineLehrer(idSchule, abt);
		});
		return configImportServiceDatabase.saveLehrerSimple(erg, idSchule, idSchuljahr, true, force);
	}
	
	
	/**
	 * Known departments are keyed by short name, and a duplicate short name keeps the first one
	 * found.
	 */
	public ImportData importKlassen(InputStream inputStream, int idSchuljahr, int idSchule) {
		List<KlasseImportDto> klassen = prepareImport(inputStream, KlasseImportDto.class, 
				new String[] {"Name:0", "Abteilung:14", "Typ:21", "Alias:28", "Schulstufe:13"}, false, null);
		Map<String,AbteilungDto> abtMap = configImportServiceDatabase.findAbteilungenDtoSchule(idSchule).stream()
				.collect(Collectors.toMap(AbteilungDto::getKurzBezeichnung, a -> a, (a1, a2) -> a1));
		// With two or more departments, a class survives only if its Abteilung text matches a
		// known short name. With departments {"EL","IT"}, a row with "ME" is dropped and gets no
		// id here.
		List<KlasseImportDto> klassenOk = abtMap.size()>1 ? klassen.stream()
				.filter(k -> abtMap.containsKey(k.getAbteilung()))
				.collect(Collectors.toList())
				: klassen;
		if( abtMap.size()>1)
			klassenOk.forEach(k -> k.setIdAbteilung(abtMap.get(k.getAbteilung()).getId()));
		else {
			Optional<AbteilungDto> abt = abtMap.values().stream().findFirst();
			if( abt.isPresent())
				klassenOk.forEach( k -> {
					k.setIdAbteilung(abt.get().getId());
					k.setAbteilung(abt.get().getKurzBezeichnung());
				});
		}
		klassenOk.forEach( k -> k.setIdSchuljahr(idSchuljahr));
		// Rejects are taken from the full list, so dropped classes and, when the school has no
		// department, every class whose id is still 0 appear here.
		List<KlasseImportDto> klassenFehler = klassen.stream().filter(k -> k.getIdAbteilung() == 0).collect(Collectors.toList());
		configImportServiceDatabase.findSchuljahr(idSchuljahr);
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<>();
		cols.put("Name", 0);
		cols.put("Abteilung", 1);
		cols.put("Typ", 2);
		cols.put("Alias", 3);
		cols.put("Schulstufe", 4);
		return new ImportData(klassenOk, klassenFehler, cols);
	}

	/**
	 * The column map only describes the output, while the DTOs are filled from source columns 4, 5
	 * and 6.
	 */
	public ImportData importUnterricht(InputStream inputStream, int idSchuljahr, int idSchule, boolean addL ) {
		List<UnterrichtImportDto> unterricht = prepareImport(inputStream, UnterrichtImportDto.class, 
				new String[] {"Klasse:4", "Lehrer:5", "Gegenstand:6"}, false, null);
		// The prefix is added before lower-casing, so "Mai" with addL becomes "l-mai", matching
		// the logins built by the teacher import.
		if( addL )
			unterricht.forEach(u -> u.setLehrer("l-"+u.getLehrer()));
		unterricht.forEach(u -> u.setLehrer(u.getLehrer().toLowerCase().trim()));
		// Rows with an empty class name are left out of the lookup set, so they can never pass the
		// class check and always end up among the rejects.
		Set<String> klassen = unterricht.stream().filter(u -> !Cmd.isEmpty(u.getKlasse())).map(u -> u.getKlasse()).collect(Collectors.toSet());
		Set<String> lehrer = unterricht.stream().map(u -> u.getLehrer()).collect(Collectors.toSet());
		Set<String> gegenst = unterricht.stream().map(u -> u.getGegenstand()).collect(Collectors.toSet());
		
		List<String> existingKlassen = configImportServiceDatabase.findExistingKlassenNames(klassen, idSchuljahr);
		List<String> existingLehrer = configImportServiceDatabase.findExistingLehrerNames(lehrer, idSchule);
		List<String> existingGegenst = configImportServiceDatabase.findExistingGegenstandNames(gegenst);

		List<String> klassenOk = klassen.stream().filter(k -> existingKlassen.contains(k)).collect(Collectors.toList());
		List<String> lehrerOk = lehrer.stream().filter(l -> existingLehrer.contains(l)).collect(Collectors.toList());
		List<String> gegenstOk = gegenst.stream().filter(g -> existingGegenst.contains(g)).collect(Collectors.toList());
	
		// A lesson is accepted only when its class, teacher and subject all exist. The class is
		// checked for this school year, the teacher for this school, and the subject without a
		// school filter.
		List<UnterrichtImportDto> unterrichtOk = unterricht.stream()
				.filter(u -> klassenOk.contains(u.getKlasse()) && lehrerOk.contains(u.getLehrer())  && gegenstOk.contains(u.getGegenstand()))
				.collect(Collectors.toList());
		List<UnterrichtImportDto> unterrichtFehler = unterricht.stream().filter(u -> ! unterrichtOk.contains(u)).collect(Collectors.toList());
		// setErr is called once for each missing part, in the order class, teacher, subject.
		unterrichtFehler.forEach(u -> {
			if( ! klassenOk.contains(u.getKlasse()))
				u.setErr(u.getKlasse()+" fehlt");
			if( ! lehrerOk.contains(u.getLehrer()))
				u.setErr(u.getLehrer()+" fehlt");
			if( ! gegenstOk.contains(u.getGegenstand()))
				u.setErr(u.getGegenstand()+" fehlt");
		});
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<>();
		cols.put("Klasse", 0);
		cols.put("Lehrer", 1);
		cols.put("Gegenstand", 2);
		return new ImportData(unterrichtOk, unterrichtFehler, cols);
	}

	/**
	 * Import der Schüler aus einer CSV Datei
	 * Notwendige Felder: Klasse, Familienname, Vorname und entweder Schülerkennzahl oder Geburtstag
	 * Ist eine Spalte Schülerkennzahl vorhanden, wird diese verwendet, sonst die Spalte Geburtstag.
	 */
	public ImportData importSchueler(InputStream inputStream, int idSchuljahr, SchuelerName schuelerName, final int idSchule) {
		// Keeps the first attempt's error text so that, if both header layouts fail, the thrown
		// message reports both causes.
		String errMsg = "";
		List<List<String>> data = FileMethods.readFileInTable(inputStream, 0, ",");
		List<List<String>> table;
		String[] fieldNames;
		try {
			// Versuch mit Schülerkennzahl
			table = FileMethods.readDataAsTable(data, true, new String[] {"Klasse","Sch\u00fclerkennzahl", "Familienname", "Vorname", "?Email 1 (Grunddaten)"}, new String[][] {});
			fieldNames = new String[] {"Klasse","Schuelerkennzahl", "Familienname", "Vorname", "Email"};
		} catch (RuntimeException e) {
			errMsg = e.getMessage();
			try {
				// Versuch mit Geburtstag
				table = FileMethods.readDataAsTable(data, true, new String[] {"Klasse","Geburtstag", "Familienname", "Vorname", "?Email 1 (Grunddaten)"}, new String[][] {});
				fieldNames = new String[] {"Klasse","Geburtstag", "Familienname", "Vorname", "Email"};
			} catch (RuntimeException e1) {
				throw new RuntimeException("Fehlende Spalten: Die Liste muss die Spalten Klasse, Familienname, Vorname sowie entweder Sch\u00fclerkennzahl oder Geburtstag!"
						+"\nFehler hier aufgetreten: "+errMsg+", "+e1.getMessage());
			}
		}
		// Overwrites the header row so the columns reach setKlasse, setSchuelerkennzahl or
		// setGeburtstag, setFamilienname, setVorname and setEmail.
		if( fieldNames!=null && table.size()>0) {
			int i=0;
			for(String field : fieldNames) {
				if( table.get(0).size() > i) {
					table.get(0).set(i++, field);
				}
			}
		}
		List<StudentImportDto> students = createObjects(StudentImportDto.class, table);
		students.forEach(s -> {
			s.defineName(schuelerName);
			// Löschung 3ter Klassenteil bei DSW Import. Beispiel 3AHELP_WS
			s.setKlasse(s.getKlasse().replaceAll("_WS", "").replaceAll("_SS", ""));
			s.setVorname(s.getVorname());
			s.setFamilienname(s.getFamilienname());
			// The student code is completed with the school id after the login name has been
			// derived.
			s.defineSchuelerkennzahl(idSchule);
		});
		Set<String> klassen = students.stream().map(s -> s.getKlasse()).collect(Collectors.toSet());
		// Students are split only by whether their class exists in this school year, and every
		// student lands in exactly one of the two lists.
		List<String> existing = configImportServiceDatabase.findExistingKlassenNames(klassen, idSchuljahr);
		List<StudentImportDto> ok = students.stream().filter(s -> existing.contains(s.getKlasse())).collect(Collectors.toList());
		List<StudentImportDto> err = students.stream().filter(s -> ! existing.contains(s.getKlasse())).collect(Collectors.toList());
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<>();
		cols.put("Klasse", 0);
		cols.put("Name", 1);
		cols.put("Vorname", 2);
		cols.put("Familienname", 3);
		cols.put("Schuelerkennzahl", 4);
		cols.put("Email", 5);
		return new ImportData(ok, err, cols);
	}

	/**
	 * Import der Schüler aus einer CSV Datei
	 * Notwendige Felder: 
	 *   Klasse, 
	 *   Familienname, 
	 *   Vorname,
	 *   Schülerkennzahl
	 *   Mailadresse (optional)
	 *   Loginname (optional)
	 * 
	 * @param schuelerName	Muster für Loginname
	 */
	public ObjAndMsg<ImportData> importSchuelerSimple(InputStream inputStream, int idSchuljahr, SchuelerName schuelerName) {
		List<StudentImportSimpletDto> students = prepareImport(inputStream, StudentImportSimpletDto.class, 
				new String[] {"Klasse","Schülerkennzahl", "Familienname", "Vorname", "?Mailadresse", "?Loginname"}, 
				true, 
				new String[] {"Klasse","Schuelerkennzahl", "Familienname", "Vorname", "Email", "Name"});
		students.forEach(s -> s.defineName(schuelerName));
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<>();
		cols.put("Klasse", 0);
		cols.put("Name", 1);
		cols.put("Vorname", 2);
		cols.put("Familienname", 3);
		cols.put("Schuelerkennzahl", 4);
		cols.put("Email", 5);
		
		// Any count above zero produces a warning text, otherwise the message is the empty string.
		long anzMissingSokratesID = students.stream().filter(s -> s.getSchuelerkennzahl().isEmpty()).count();
		
		String msg = anzMissingSokratesID>0 ? "Bei "+anzMissingSokratesID+" Schülern fehlt die Schülerkennzahl! Der weitere Import kann zu fehlerhaften Schülerzuordnungen führen!" : "";
		
		ImportData imp = new ImportData(students, null, cols);
		return new ObjAndMsg<ImportData>( imp, new Msg(msg) );
	}
	
	/**
	 * Import der Schüler aus einer CSV Datei
	 * Notwendige Felder: 
	 *   Klasse, 
	 *   Familienname, 
	 *   Vorname,
	 *   Geburtstag
	 *   Mailadresse (optional)
	 */
	public ObjAndMsg<ImportData> importSchuelerGeburtstag(InputStream inputStream, int idSchuljahr, SchuelerName schuelerName) {
		// Same flow as importSchuelerSimple, except that defineSokratesId runs after defineName so
		// the student code is filled before the missing-code count.
		List<StudentImportSimpletDto> students = prepareImport(inputStream, StudentImportSimpletDto.class, 
				new String[] {"Klasse","Geburtstag", "Familienname", "Vorname", "?Mailadresse"}, 
				true, 
				new String[] {"Klasse","Geburtstag", "Familienname", "Vorname", "Email"});
		students.forEach(s -> {
			s.defineName(schuelerName);
			s.defineSokratesId();
		});
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<>();
		cols.put("Klasse", 0);
		cols.put("Name", 1);
		cols.put("Vorname", 2);
		cols.put("Familienname", 3);
		cols.put("Schuelerkennzahl", 4);
		cols.put("Email", 5);
		
		long anzMissingSokratesID = students.stream().filter(s -> s.getSchuelerkennzahl().isEmpty()).count();
		
		String msg = anzMissingSokratesID>0 ? "Bei "+anzMissingSokratesID+" Schülern fehlt die Schülerkennzahl! Der weitere Import kann zu fehlerhaften Schülerzuordnungen führen!" : "";
		
		ImportData imp = new ImportData(students, null, cols);
		return new ObjAndMsg<ImportData>( imp, new Msg(msg) );
	}
	
	/**
	 * Each save method passes its list straight to the database helper, and only the extra flags
	 * differ between them.
	 */
	public ObjAndMsg<?> saveAbteilungen( List<AbteilungDto> save, int idSchule) {
		return configImportServiceDatabase.saveAbteilungen(save, idSchule);
	}
	
	public ObjAndMsg<?> saveGegenstaende( List<GegenstandImportDto> save) {
		return configImportServiceDatabase.saveGegenstaende(save, true);
	}

	public ObjAndMsg<?> saveKlassen( List<KlasseImportDto> save, int idSchule , int idSchuljahr, boolean useSchulTyp) {
		return configImportServiceDatabase.saveKlassen(save, idSchule, idSchuljahr, useSchulTyp);
	}

	public ObjAndMsg<?> saveLehrer(List<LehrerImportDto> save, int idSchule, int idSchuljahr) {
		return configImportServiceDatabase.saveLehrer(save, idSchule, idSchuljahr);
	}

	public ObjAndMsg<?> saveLehrerSimple(List<LehrerImportSimpleDto> save, int idSchule, int idSchuljahr) {
		// Passes false and force=true, whereas importLehrerSingle passes true together with its
		// own force value.
		return configImportServiceDatabase.saveLehrerSimple(save, idSchule, idSchuljahr, false, true);
	}

	public void saveUnterrichte(List<UnterrichtImportDto> save, int idSchule, int idSchuljahr) {
		configImportServiceDatabase.saveUnterrichte(save, idSchule, idSchuljahr, false);
	}

	/**
	 * The full-format students are saved with false and an empty department abbreviation, while
	 * saveSchuelerSimple passes true and the caller's abbreviation.
	 */
	public void saveSchueler(List<StudentImportDto> save, int idSchule, int idSchuljahr) {
		configImportServiceDatabase.saveSchueler(save, idSchule, idSchuljahr, false, "");
	}
	
	public void saveSchuelerSimple(List<StudentImportSimpletDto> save, int idSchule, int idSchuljahr, String abtAbk) {
		configImportServiceDatabase.saveSchueler(save, idSchule, idSchuljahr, true, abtAbk);
	}


	/**
	 * Parses a local subjects file into entity objects only when it exists and is readable.
	 * Otherwise, or on an IOException, it ends without any assertion.
	 */
	@Test
	public void testGegenstand() {
		File f = new File("C:\\Users\\testuser\\Dropbox\\LETTO_Datenaustausch\\import\\2019-20\\faecher.txt");
		if (f.exists() && f.canRead() && !f.isDirectory()) {
			try {
				FileInputStream inp = new FileInputStream(f);
				List<Gegenstand> g = ConfigImportService.prepareImport(inp, Gegenstand.class, 
						new String[] {"Kuerzel:0", "Name:1"}, false, null);
				g.toString();
			} catch (IOException e) {
				return;
			}
		}
	
	}

	
}

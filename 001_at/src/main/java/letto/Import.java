/*
 * Imports semicolon-separated CSV exports into JPA entities: subjects (Gegenstand), teaching
 * assignments, students, Deskriptor rows and Dorreza rows. A session-scoped CDI bean holds the UI
 * settings (header-row flags, encoding) and a ProcessInfo that the upload handlers and the
 * progress getters share. The upload handlers wrap static import methods in a JTA transaction. The
 * import methods read lines through getReader and map column names to indices, either with
 * checkColumns on a header row or with fixed default positions. They then look up existing
 * entities by named queries and reuse, create or update them before persisting or merging.
 */
package letto;

import at.letto.data.dto.enums.Encoding;
import at.letto.tools.DataParser;

import daten.database.Abteilung;
import daten.database.Category;
import daten.database.Deskriptor;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.Kompetenz;
import daten.database.LehrerKlasse;
import daten.database.Dorreza;
import daten.database.SchuelerKlasse;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.imp.ImportDatabaseException;
import letto.login.Login;
import letto.login.ProcessInfo;

import org.primefaces.event.FileUploadEvent;

/*Ein Bean welches zum Importieren von anderen Formaten genutzt wird
 * */
@Named
@SessionScoped
public class Import implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Injected by the container; the static import methods get the EntityManager as a parameter,
	 * and only the upload handlers pass this field in.
	 */
	@PersistenceContext
	private EntityManager em;
	
	//Für das Transaction-Managment mit JTA
	@Resource
	private UserTransaction utx;

	//Settings für den Import
	private boolean spaltenFaecher=false;
	private boolean spaltenUnterricht=false;
	/**
	 * When a spalten flag is true, the matching importer treats the first line as a header row;
	 * students default to having one.
	 */
	private boolean spaltenSchueler=true;
	/**
	 * Passed to getReader, where ISO maps to ISO-8859-1.
	 */
	private Encoding encoding=Encoding.ISO;

	//Pollen-Vorgang
	private boolean pollen=false;

	//Prozess-Informationen
	private ProcessInfo info=new ProcessInfo();
	
	@PostConstruct
	public void init() {

	}
	
	//Pattern zum auslesen von CSV-kodierten Zeilen
	public static Pattern fields=Pattern.compile("\\\"?([^;\"]+)(;|\"|$)");
	
	//Methode zum Überprüfen der minimal Spalten colNames in einem CSV-kodierten Datensatz
	//Spaltennamen mit führendem "?" sind optional und erhalten den Index -1, wenn sie fehlen
	public static LinkedHashMap<String,Integer>checkColumns(String firstLine,String colNames[])throws ImportDatabaseException{
		// Each match captures a run without ';' or '"', optionally after a quote, so
		// "Kuerzel";"Name" yields kuerzel and name; empty cells produce no match and take no
		// index.
		Matcher m=fields.matcher(firstLine);
	  	
	    // The LinkedHashMap keeps the order of colNames; null marks a column not yet located.
	    LinkedHashMap<String,Integer> columns=new LinkedHashMap<String, Integer>();
	    
	    for(int i=0;i<colNames.length;i++) {
	    	String colName=colNames[i];
	    	
	    	// A leading "?" only marks the column optional; the map key is the bare name.
	    	if(colName.startsWith("?"))
	    		colName=colName.substring(1);
	    	columns.put(colName,null);
	    }
	    
	    // Header cells are trimmed and lowercased, so the lookups below ignore case.
	    Vector<String> colsCSV=new Vector<String>();
	    while(m.find())
	    	colsCSV.add(m.group(1).trim().toLowerCase());
	    
	    for(String key:columns.keySet()) {
	    	// Fallback key is the first whitespace-separated word, so an expected "Kuerzel Fach"
	    	// also matches a header cell "kuerzel".
	    	String kkey=key.trim().split("\\s")[0];
			if(colsCSV.contains(key.toLowerCase())) {
			   	columns.put(key,colsCSV.indexOf(key.toLowerCase()));
			   	continue;
			}else if(colsCSV.contains(kkey.toLowerCase())) {
			   	columns.put(key,colsCSV.indexOf(kkey.toLowerCase()));
			   	continue;
			}else if((Arrays.asList(colNames).contains("?"+key))) {
				columns.put(key, -1);
				continue;
			}else
			   	throw new ImportDatabaseException(1,key+" fehlt aus den notwendigen Spalten: "+Arrays.toString(colNames));
	    }
		return columns;
    }
	
	
	//Liefert das aktuelle Schuljahr, sonst das nächste, sonst wird es aus dem Datum erzeugt
	public static Schuljahr getCurrentSchuljahr(Date d,EntityManager em) {
		// A Schuljahr with id 0 stands for "none found", so the next year is tried before one is
		// built from the date.
		Schuljahr sj=Schuljahr.current(em);
		
		if(sj.getId()==0) {
			sj=Schuljahr.next(em);
			if(sj==null || sj.getId()==0) {
				int y;
				
				//Ab August zählt das Datum zum Schuljahr, das in diesem Jahr beginnt
				LocalDate localDate=d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
				if(localDate.getMonthValue()>7)
					y=localDate.getYear();
				else
					y=localDate.getYear()-1;
				
				sj=new Schuljahr();
				sj.setName(y+"/"+(y+1)%100);
				// Calendar months are zero-based, so this is 1 September y to 31 August y+1.
				sj.setVon(new GregorianCalendar(y,8,1).getTime());
				sj.setBis(new GregorianCalendar(y+1,7,31).getTime());
				
				Calendar cal=Calendar.getInstance();
				cal.setTime(sj.getBis());
				// Month index 1 is February, so the semester boundary becomes 10 February of the
				// end year.
				cal.set(Calendar.MONTH,1);
				cal.set(Calendar.DAY_OF_MONTH,10);
				
				sj.setSemester(cal.getTime());
				// Persisted inside the caller's transaction; nothing is committed here.
				em.persist(sj);
			}
		}
		
		return sj;
	}
	
	//Allgemeine Methode zum ändern ( Merge ) einer Objekt-Klasse in der Datenbank
	public static void changeDatabaseObject(Object o,String query,String unikeKey,HashMap<String,Integer> cols,EntityManager em)throws ImportDatabaseException{
		// The key value is read through getter "get"+unikeKey; a null key skips the object without
		// any database change.
		Object unike = getFieldInDatabaseObject(o, unikeKey);
		
		if(unike==null) return;
		
		/*Holt das Datenbankobject und updated die Felder bzw. erstellt das Objekt*/
		Query q=em.createNamedQuery(query);
		// The query parameter is the lowercased key name, e.g. "Kuerzel" becomes "kuerzel", and it
		// must match the named query's parameter.
		q.setParameter(unikeKey.toLowerCase(), unike);
	
		try{
			// For an existing row, every mapped column is copied from the parsed object onto the
			// database object before the merge.
			Object dbObj = q.getSingleResult();
			
			for(String field:cols.keySet())
				setFieldInDatabaseObject(dbObj, field,getFieldInDatabaseObject(o, field));
			
			em.merge(dbObj); 
		}catch(NoResultException e){
			// With no match, an object that already has a positive id is merged and any other
			// object is persisted.
			if(isIdSet(o))
				em.merge(o);	
			else	
				em.persist(o); 
		}catch(NonUniqueResultException e){
			// With duplicates, the first row is kept and the rest are removed; the fields are
			// copied onto the kept entity, which the EntityManager manages.
			List<?> li = q.getResultList();
			Object dbObj=li.get(0);
			for(int i=1;i<li.size();i++)
				em.remove(li.get(i));
			for(String field:cols.keySet())
				setFieldInDatabaseObject(dbObj, field,getFieldInDatabaseObject(o, field));
		}catch(IllegalStateException e){
			// Only IllegalStateException becomes error code 4; every other exception, including
			// reflection failures inside the try, is printed and the import carries on.
			throw new ImportDatabaseException(4);	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/*Überprüft ob das Datenbankobjekt eine Id hat*/
	public static boolean isIdSet(Object o){
		try {
			// Calls getId reflectively; only a positive Integer or Long counts as set, and any
			// other type or a failure yields false.
			Object ret=o.getClass().getMethod("getId").invoke(o);
			if(ret instanceof Integer)
				return (Integer)ret>0;
			else if(ret instanceof Long)
				return (Long)ret>0;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/*Erstellt allgemein ein spezifiziertes Objekt in Abhänigkeit der angegebenen Spalten*/
	public static Object createDatabaseObject(String obj,String line,HashMap<String,Integer> cols,String CSV_Trennzeichen)throws ImportDatabaseException{
		Object o=null;
		
		try {
			// The entity class is resolved in package daten.database and needs a public
			// no-argument constructor; any failure becomes error code 6.
			Class<?> clazz=Class.forName("daten.database."+obj);
			Constructor<?> constructor = clazz.getConstructor();
			o=constructor.newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new ImportDatabaseException(6);
		}
		
		// Quotes are removed and the line is split with the separator as a regex, e.g. M;Mathe
		// with ";" gives ["M","Mathe"].
		String[] fields=line.replaceAll("\"", "").split(CSV_Trennzeichen);
		
		for(String fieldName:cols.keySet()){
			String content="";
			
			try{
				// An index of -1 or null, or one past the end of the line, leaves the value "".
				// Each value is passed as a String, so the setter must accept a String.
				content=fields[cols.get(fieldName)];
			}catch(Exception e){}
			
			setFieldInDatabaseObject(o, fieldName,content);
		}
		
		return o;
	}
	
	/**
	 * Always splits on ";" after removing quotes; a column whose index is missing or out of range
	 * maps to "".
	 */
	public static HashMap<String,String>getFields(String line, HashMap<String,Integer> cols) {
		HashMap<String,String> o=new HashMap<>();
		String[] fields=line.replaceAll("\"", "").split(";");
	
		for(String fieldName:cols.keySet()){
			String content="";
			
			try{
				content=fields[cols.get(fieldName)];
			}catch(Exception e){}
			
			o.put(fieldName, content);
		}
		
		return o;
	}
	
	/**
	 * Maps each column name to its cell in the quote-stripped, semicolon-split line, using ""
	 * whenever the lookup fails.
	 */
	public static HashMap<String,String>getFields(String obj,String line,HashMap<String,Integer> cols) {
		HashMap<String,String> o=new HashMap<>();
		String[] fields=line.replaceAll("\"", "").split(";");
		
		for(String fieldName:cols.keySet()){
			String content;
			
			try{
				content=fields[cols.get(fieldName)];
			}catch(Exception e){
				content="";
			}
			
			o.put(fieldName, content);
		}
		
		return o;
	}
	
	
	/*Gibt für ein spezifiziertes Feld eines Objektes den Inhalt zurück*/
	public static Object getFieldInDatabaseObject(Object obj,String fieldName) throws ImportDatabaseException{
		Class<?> clazz = obj.getClass();
		
		try {
			// Column names must match property names after "get" exactly, e.g. "Kuerzel" calls
			// getKuerzel.
			Method getter=clazz.getMethod("get"+fieldName);
			return getter.invoke(obj);
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			throw new ImportDatabaseException(6);
		}		
	}
	
	
	/*Setzt für ein spezifiziertes Feld eines Objektes den Inhalt*/
	public static void setFieldInDatabaseObject(Object obj,String fieldName,Object content) throws ImportDatabaseException{
		Class<?> clazz = obj.getClass();
		
		try {
			// The setter is looked up with the getter's return type; content of another type makes
			// invoke throw, and that becomes error code 6.
			Method getter=clazz.getMethod("get"+fieldName);
			Class<?> type=getter.getReturnType();
			
			Method setter=clazz.getMethod("set"+fieldName, type);
			setter.invoke(obj, content);
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			throw new ImportDatabaseException(6);
		}
	}
	
	
	//Erstellt den BufferedReader in Abhänigkeit des Encodings
	public static BufferedReader getReader(InputStream inputStream,Encoding encoding) throws ImportDatabaseException{
		// A null encoding gives UTF-8, nicht_gesetzt falls back to ISO-8859-1, and UTF16 means
		// little-endian.
		Charset charset=null;
		
		if(encoding==null)
			charset=Charset.forName("UTF-8");
		else{
			switch(encoding){
				case ISO: charset=Charset.forName("ISO-8859-1");break;
				case UTF16: charset=Charset.forName("UTF-16LE");break;
				case UTF8: charset=Charset.forName("UTF-8");break;
				case nicht_gesetzt: charset=Charset.forName("ISO-8859-1");break;
			}
		}
		
		// The reader is not closed here; it wraps the caller's stream.
		BufferedReader datei=new BufferedReader(new InputStreamReader(inputStream,charset));
		return datei;
	}
	
	/*Importiert Fächer-Daten anhand eines InputStreams*/
	public static void importFaecher(InputStream inputStream,EntityManager em,Encoding encoding,boolean spaltenFaecher,String CSV_Trennzeichen)throws ImportDatabaseException {
		String colNames[]={"Kuerzel","Name"};
		// Makes sure a Schuljahr row exists, creating one if needed, before any rows are handled.
		getCurrentSchuljahr(new Date(),em);
		
		try {
			BufferedReader datei=getReader(inputStream,encoding);
			
			String s;
			HashMap<String,Integer> cols=null;
			
			// With a header row the columns come from checkColumns; otherwise Kuerzel is column 0
			// and Name is column 1.
			if(spaltenFaecher) {
				s=datei.readLine();
				if(s==null) throw new ImportDatabaseException(1);
				cols=checkColumns(s, colNames);
			}else {
				cols=new HashMap<String,Integer>();
				cols.put("Kuerzel",0);
				cols.put("Name",1);
			}
			
			while((s=datei.readLine())!=null) {
				//Erzeugt das Objekt mit der in cols angegebenen Spaltenzuordnung
				Gegenstand g=(Gegenstand)createDatabaseObject("Gegenstand",s,cols,CSV_Trennzeichen);
				// Upserts each row by Kuerzel through the named query "Gegenstand.find", copying
				// both mapped fields.
				changeDatabaseObject(g,"Gegenstand.find","Kuerzel",cols, em);
			}
		} catch (IOException e) {
			throw new ImportDatabaseException(4);
		}
	}
	
	/**
	 * Reads class/teacher/subject rows and creates any missing Klasse, teacher User, Gegenstand
	 * and LehrerKlasse link for the current school year, reporting progress through info.
	 */
	public static void importUnterricht(InputStream inputStream,EntityManager em,Encoding encoding,boolean spaltenUnterricht,ProcessInfo info)throws ImportDatabaseException {
		String colNames[]={"Klasse","Lehrer","Gegenstand"};
		
		Schuljahr sj=getCurrentSchuljahr(new Date(),em);
		// done counts the bytes read so far (platform default charset, without line endings) and
		// is compared with fileSize in getProzent.
		info.done=0;
		
		try {
			BufferedReader datei=getReader(inputStream,encoding);
			
			String s;
			HashMap<String,Integer> cols=null;
			
			if(spaltenUnterricht) {
				s=datei.readLine();
				if(s==null) throw new ImportDatabaseException(1);
				cols=checkColumns(s, colNames);
			}else {
				cols=new HashMap<String,Integer>();
				// Without a header, class, teacher and subject are taken from columns 4, 5 and 6.
				cols.put("Klasse",4);
				cols.put("Lehrer",5);
				cols.put("Gegenstand",6);
			}
			
			int i=1;
			while((s=datei.readLine())!=null) {
				System.out.println(s);
				
				try{
					//Fortschritt für die Anzeige
					info.done+=s.getBytes().length;
					
					String fields[]=s.replaceAll("\"","").split(";");
					
					String klasse=fields[cols.get("Klasse")];
					// Teacher logins get the "l-" prefix and are lowercased, e.g. MAI becomes
					// l-mai; subject codes are uppercased.
					String lehrer="l-"+fields[cols.get("Lehrer")].toLowerCase();
					String geg=fields[cols.get("Gegenstand")].toUpperCase();
					
					// Class names shorter than 5 characters are skipped; characters 3–4 are the
					// department code, e.g. 3AHMI gives MI, which is mapped to MB.
					if(klasse.length()>=5) {
						String BezAbteilung=klasse.substring(3,5);
						
						//MI wird MB
						if(BezAbteilung.equals("MI")) BezAbteilung="MB";
						
						Query q=em.createNamedQuery("Abteilung.Kurzbez").setParameter("kurzbezeichnung", BezAbteilung);
						Abteilung abt=null; 
						// An unknown department throws NoResultException here; the per-line catch
						// then skips that row.
						abt=(Abteilung) q.getSingleResult();
								
						q=em.createNamedQuery("Klasse.find").setParameter("schule", abt.getSchule()).setParameter("name",klasse).setParameter("sj",sj);
						@SuppressWarnings("unchecked")
						List<Klasse> categories=q.getResultList(); 
								
						Klasse k;
					
						// The first matching class is reused; a new class gets IdKV -1 until an
						// ORD row sets its class teacher.
						if(categories.size()>0){ 
							k = categories.get(0);
						}else {
							k=new Klasse();
							k.setName(klasse);
							k.setSchuljahr(sj);
							k.setAbteilung(abt);
							k.setIdKV(-1);
							em.persist(k);
						}
								
						q=em.createNamedQuery("User.find").setParameter("name", lehrer).setParameter("schule", abt.getSchule());
						@SuppressWarnings("unchecked")
						List<User> users=q.getResultList();
								
						User u;
								
						if(users.size()>0) {
							u=users.get(0);
						}else {
							u=new User();
							u.setName(lehrer.toLowerCase());
							u.setSchule(abt.getSchule());
							u.setIDAbteilung(abt.getId());
							u.setIsAdmin(false);
							u.setIsStudent(false);
							u.setIsTeacher(true);
							u.setPasswort("");
							em.persist(u);
						}
								
						q=em.createNamedQuery("Gegenstand.find").setParameter("kuerzel", geg);
						@SuppressWarnings("unchecked")
						List<Gegenstand> gegenst=q.getResultList(); 
								
						Gegenstand g;
								
						if(gegenst.size()>0) {
							g = gegenst.get(0);
						}else{
							g=new Gegenstand();
							g.setKuerzel(geg);
							g.setName("");
							em.persist(g);
						}
									
								
						// An ORD row stores the teacher's id as the class's IdKV instead of
						// creating a LehrerKlasse link.
						if(geg.equals("ORD")){
							q=em.createNamedQuery("Klasse.id").setParameter("id",k.getId()); 
							Klasse kl=(Klasse)q.getSingleResult();
						
							kl.setIdKV(u.getId());
							em.persist(kl);
						}else{
							q=em.createNamedQuery("LehrerKlasse.find").setParameter("klasse", k).setParameter("lehrer", u).setParameter("geg", g);
							@SuppressWarnings("unchecked")
							List<LehrerKlasse> lk=q.getResultList();
							
							// The link is created only if the same class/teacher/subject triple is
							// absent, so re-importing does not duplicate it.
							if(lk.size()==0){
								LehrerKlasse lehrerklasse=new LehrerKlasse();	
								lehrerklasse.setGegenstand(g);
								lehrerklasse.setKlasse(k);
								lehrerklasse.setUser(u);
								em.persist(lehrerklasse);
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// The message shows the running line count while the import is in progress.
				info.importMessage=i+"";
				i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ImportDatabaseException(4);
		}
		System.out.println("DONE");
	}
	
	/**
	 * fileSize is set before importing so getProzent has a denominator. On any exception the
	 * transaction is rolled back (failures of the rollback itself are ignored) and the message and
	 * error flag are exposed to the UI.
	 */
	public void importUnterricht(FileUploadEvent event)throws Exception{
		try{
			utx.begin();
			
			info.fileSize=event.getFile().getSize();
			importUnterricht(event.getFile().getInputStream(),em,encoding,spaltenUnterricht,info);
			
			utx.commit();
			
			info.error=false;
			info.importMessage="Unterrichtsdaten wurden erfolgreich importiert!";
		}catch(Exception e){
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
			
			info.importMessage=e.getMessage();
			info.error=true;
		}
	}
	
	/**
	 * Requires a header row (error code 3 if the file is empty) and runs its own EntityManager
	 * transaction instead of the JTA UserTransaction.
	 */
	public static void importDeskriptor(InputStream inputStream,int dorrezaId, EntityManager em, Encoding encoding)throws ImportDatabaseException, IOException {
		String colNames[]={"ID","Gegenstand","Themen","Kompetenzbereich","Deskriptor","Semester_ID","Jahrgang_ID"};
		
		BufferedReader datei=getReader(inputStream,encoding);
		String s=datei.readLine();
		if(s==null) throw new ImportDatabaseException(3);
		HashMap<String,Integer> cols=checkColumns(s, colNames);
		Dorreza lp = Dorreza.findDorreza(dorrezaId, em);
		// getSingleResult requires exactly one root Category.
		Query q = em.createNamedQuery("Category.findRoot");
		Category root = (Category) q.getSingleResult();
		boolean newDeskriptor;
		em.getTransaction().begin();
		while((s=datei.readLine())!=null) {
			HashMap<String,String> f=getFields(s,cols);
			Gegenstand g=Gegenstand.findName(f.get("Gegenstand"), em);
			int jahrgang=0,semester=0;
			// Jahrgang and Semester stay 0 if either fails to parse; such rows and rows with an
			// unknown subject name are skipped below.
			try {
				jahrgang=Integer.parseInt(f.get("Jahrgang_ID"));
				semester=Integer.parseInt(f.get("Semester_ID"));	
			} catch (Exception e) {}
			if(g!=null&&g.getName().startsWith("Antriebstechnik"))
				System.out.println(f.get("Deskriptor"));
			if(g!=null&&jahrgang>0&&semester>0) {
				// ID is parsed without a guard, so a non-numeric ID ends the whole import with an
				// exception.
				int id=Integer.parseInt(f.get("ID"));
				Deskriptor d=Deskriptor.find(id, em);
				if(d==null) {
					newDeskriptor=true;
					d=new Deskriptor();
					d.setId(id);
				} else newDeskriptor=false;
				// The Deskriptor is added to the subject's collection only if it is not already
				// there.
				if(!g.getDeskriptoren().contains(d)) 
					g.getDeskriptoren().add(d);
				d.setGegenstand(g);
				d.setDorreza(lp);
				d.setDeskriptor(f.get("Deskriptor"));
				d.setKompetenzbereich(f.get("Kompetenzbereich"));
				d.setJahrgang(jahrgang);
				d.setSemester(semester);
				String themen=f.get("Themen");
				
				if(themen!=null&&themen.length()>0) {
					// Themen lists competences separated by '#', e.g. "A#B" gives A and B; each
					// one is looked up by its trimmed text before a new one is created.
					String[] kompetenzen=themen.split("#");
					Kompetenz komp;
					for(String k:kompetenzen) {
						komp=Kompetenz.find(k.trim(),em);
						if(komp==null) {
							komp=new Kompetenz();
							komp.setKompetenz(k);
						}
						// Each competence is linked in both directions to the subcategory named by
						// the subject's category name, and only if that link does not exist yet.
						if(g.getCategoryName()!=null&&g.getCategoryName().length()>0) {
							Category c=root.findSubCategory(g.getCategoryName());
							if(c!=null) {
								if(!c.getKompetenzen().contains(komp)) {
									c.getKompetenzen().add(komp);
									if(!komp.getKompetenzCategories().contains(c))
										komp.getKompetenzCategories().add(c);
								}
							}
						}
					}
				}
				// New Deskriptor ids are persisted and existing ones merged.
				if(newDeskriptor)
					em.persist(d);
				else
					em.merge(d);
			}
		}
		em.getTransaction().commit();
	}
	
	public static void importDorreza(InputStream inputStream,EntityManager em,Encoding encoding)throws Exception {
		String colNames[]={"id","schultyp","inkraftSeit","semestriert","semestrAbSchulstufe","bezeichnung"};
		
		BufferedReader datei=getReader(inputStream,encoding);
		String s=datei.readLine();
		// An empty file (no header) aborts with a plain Exception.
		if(s==null) throw new Exception();
		HashMap<String,Integer>cols=checkColumns(s, colNames);
		
		boolean newDorreza;
		em.getTransaction().begin();
		while((s=datei.readLine())!=null) {
			System.out.println(s);
			HashMap<String,String> f=getFields(s, cols);
			int id = Integer.parseInt(f.get("id"));
			Dorreza lp = Dorreza.findDorreza(id, em);
			if(lp==null) {
				newDorreza=true;
				lp=new Dorreza();
				lp.setId(id);
			} else newDorreza = false;
			String dat=f.get("inkraftSeit");
			// inkraftSeit is expected as yyyyMMdd, e.g. 20170901 becomes 2017-09-01 before
			// parsing.
			dat=dat.substring(0,4)+"-"+dat.substring(4,6)+"-"+dat.substring(6,8);
			Date datum = DataParser.parseDate(dat);
			lp.setInkraftSeit(datum);
			// Only the exact text WAHR counts as true.
			lp.setSemestriert(f.get("semestriert").equals("WAHR"));
			lp.setSemestrAbSchulstufe(Integer.parseInt(f.get("semestrAbSchulstufe")));
			lp.setBezeichnung(f.get("bezeichnung"));
			if(newDorreza)
				em.persist(lp);
			else
				em.merge(lp);
		}
		em.getTransaction().commit();
		
	}
	
	/**
	 * Upserts student Users and their SchuelerKlasse entries for classes that already exist in the
	 * current school year; the boolean says whether a header row is present.
	 */
	public static void importSchueler(InputStream inputStream,EntityManager em,Encoding encoding,boolean spaltenUnterricht,ProcessInfo info)throws ImportDatabaseException {
		String colNames[]={"Alias","E-Mail","Familienname","Geburtsdatum","Geschlecht","Katalognummer","Klasse","Vorname"};
		
		Schuljahr sj=getCurrentSchuljahr(new Date(),em);
		info.done=0;
		
		try {
			BufferedReader datei=getReader(inputStream,encoding);
			
			String s;
			HashMap<String,Integer> cols=null;
			
			if(spaltenUnterricht) {
				s=datei.readLine();
				if(s==null) throw new ImportDatabaseException(1);
				cols=checkColumns(s, colNames);
			}else {
				cols=new HashMap<String,Integer>();
				cols=new HashMap<String,Integer>();
				cols.put("Alias",0);
				cols.put("E-Mail",1);
				cols.put("Familienname",2);
				cols.put("Geburtsdatum",3);
				cols.put("Geschlecht",4);
				cols.put("Katalognummer",5);
				cols.put("Klasse",6);
				// The default layout skips columns 7–11 and takes Vorname from column 12.
				cols.put("Vorname",12);
				cols.put("Abteilung",13);
			}
			
			while((s=datei.readLine())!=null) {
				System.out.println(s);
				
				try{
					//Fortschritt für die Anzeige
					info.done+=s.getBytes().length;
					
					HashMap<String,String> f=getFields("Gegenstand",s,cols);
					
					String klasse=f.get("Klasse");
					
					// As with teaching data, the department comes from characters 3–4 of the class
					// name, and MI is mapped to MB.
					if(klasse.length()>=5) {
						String abteil=klasse.substring(3,5);
						
						//MI wird MB
						if(abteil.equals("MI")) abteil="MB";
						
						Query q=em.createNamedQuery("Abteilung.Kurzbez").setParameter("kurzbezeichnung", abteil);
						Abteilung abt=(Abteilung) q.getSingleResult();
								
						q=em.createNamedQuery("Klasse.find").setParameter("schule", abt.getSchule()).setParameter("name",f.get("Klasse")).setParameter("sj",sj); 
						@SuppressWarnings("unchecked")
						List<Klasse> klassen = q.getResultList();
					
						// Students are only imported into classes that already exist; other lines
						// are ignored.
						if(klassen.size()>0){ 
							Klasse k=klassen.get(0);
							q=em.createNamedQuery("User.find").setParameter("name", f.get("Alias")).setParameter("schule", abt.getSchule());
							User u=null;
							List<User> res;
							boolean newUser=false;
							
							if((res=q.getResultList()).size()==0) {
								u=new User();
								newUser=true;
								u.setName(f.get("Alias"));
								u.setSchule(abt.getSchule());
							}else {
								u=res.get(0);
							}
							
							u.setVorname(f.get("Vorname"));
							u.setNachname(f.get("Familienname"));
							String dat = f.get("Geburtsdatum");
							// Geburtsdatum is expected as yyyyMMdd; a shorter value throws and
							// ends the import with code 4.
							dat=dat.substring(0,4)+"-"+dat.substring(4,6)+"-"+dat.substring(6,8);
							Date GebDatum = DataParser.parseDate(dat);
							u.setBirthdate(GebDatum); 
							u.setEmail((f.get("E-Mail")));
							u.setPasswort("");
							// The stored password is cleared and the temporary password is the
							// encoded lowercase family name.
							String pwd = Login.passwordEncoder().encode(u.getNachname().toLowerCase());
							u.setTempPasswort(pwd);
							u.setIDAbteilung(abt.getId());
							// isMann is true unless the value is exactly W.
							u.setIsMann(!f.get("Geschlecht").equals("W"));
							u.setIsAdmin(false);
							u.setIsStudent(true);
							u.setIsTeacher(false);
							
							if(newUser)	em.persist(u);
							else em.merge(u);
							
							SchuelerKlasse schuelerklasse = null;
							
							q=em.createNamedQuery("SchuelerKlasse.find").setParameter("klasse", k).setParameter("schueler", u);
							@SuppressWarnings("unchecked")
							List<SchuelerKlasse> sk=q.getResultList();
							
							if(sk.size()==0){
								schuelerklasse=new SchuelerKlasse();
								schuelerklasse.setKlasse(k);
								schuelerklasse.setUser(u);
								Integer x = DataParser.parseInt(f.get("Katalognummer"));
								// For a new entry a Katalognummer that parses to 0 becomes 1; an
								// existing entry takes the parsed value as it is.
								if(x==0) x=1;
								schuelerklasse.setKatNr(x); 
								em.persist(schuelerklasse);
							}else{
								schuelerklasse=sk.get(0);
								schuelerklasse.setKatNr(DataParser.parseInt(f.get("Katalognummer")));
								em.merge(schuelerklasse);
							}
						}
					}
				}catch(NoResultException e){
					throw new ImportDatabaseException(4);
				}catch(ArrayIndexOutOfBoundsException e){
					System.out.println(s);
				}
			}
		}catch(Exception e){
			throw new ImportDatabaseException(4);
		}
		System.out.println("DONE");
	}
	
	
	/**
	 * Replaces German umlauts and ß with ASCII pairs, e.g. Müßig becomes Mueszig.
	 */
	public static String removeUmlaut(String s) {
		s=s.replace("\u00e4","ae"); //ä
		
		s=s.replace("\u00c4","Ae"); //Ä
		
		s=s.replace("\u00fc","ue"); //ü
		
		s=s.replace("\u00dc", "Ue"); //Ü
		
		s=s.replace("\u00f6","oe"); //ö
		
		s=s.replace("\u00d6","Oe"); //Ö
		
		s=s.replace("\u00df","sz"); //ß
		
		return s;
	}
	
	
	
	/**
	 * One static formatter shared by every caller of getNewUser.
	 */
	static SimpleDateFormat out = new SimpleDateFormat("ddMMyyyy");
	
	public static User getNewUser(String name, Date gebDatum, EntityManager em) { 
		// For example, "huber" born 5 March 2008 becomes huber.05032008.
		name = name+"."+out.format(gebDatum);
		 List<User> users = em.createQuery("select u from User u where u.name like :name",User.class).setParameter("name", name).getResultList();
	
		// Returns the first existing User with that name; otherwise a new User that has not been
		// persisted.
		if (users.size()>0) return users.get(0);
		
		User u = new User();
		u.setName(name);
		
		return u;
	}
	
	
	/**
	 * Same flow as the teaching-data upload, passing spaltenSchueler as the header flag.
	 */
	public void importSchueler(FileUploadEvent event) {
		try{
			utx.begin();
			
			info.fileSize=event.getFile().getSize();
			importSchueler(event.getFile().getInputStream(),em,encoding,spaltenSchueler,info);
			
			utx.commit();
			
			info.error=false;
			info.importMessage="Schülerdaten wurden erfolgreich importiert!";
		}catch(Exception e){
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
			}
			
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
			
			info.importMessage=e.getMessage();
			info.error=true;
		}
	}

	
	public String getImportMessage() {
		return info.importMessage;
	}


	public boolean isSpaltenFaecher() {
		return spaltenFaecher;
	}


	public void setSpaltenFaecher(boolean spaltenFaecher) {
		this.spaltenFaecher = spaltenFaecher;
	}


	public boolean isSpaltenUnterricht() {
		return spaltenUnterricht;
	}


	public void setSpaltenUnterricht(boolean spaltenUnterricht) {
		this.spaltenUnterricht = spaltenUnterricht;
	}


	public boolean isSpaltenSchueler() {
		return spaltenSchueler;
	}


	public void setSpaltenSchueler(boolean spaltenSchueler) {
		this.spaltenSchueler = spaltenSchueler;
	}


	public boolean isPollen() {
		return pollen;
	}


	public void setPollen(boolean pollen) {
		this.pollen = pollen;
	}

	
	/**
	 * Toggles polling and resets proz_done; returning null keeps JSF on the current view.
	 */
	public String umschalten() {
		pollen = !pollen;
		info.proz_done=0;
		return null;
	}
	
	public String getZeit() {
		DateFormat dateFormat = new SimpleDateFormat(" HH : mm : ss ");
		return dateFormat.format(new Date());
	}

	/**
	 * Integer percent of bytes processed, e.g. 2500 of 10000 gives 25; 0 while no file size is
	 * known.
	 */
	public int getProzent() {
		if(info.fileSize==0) return 0;
		return (int) ((info.done*100)/info.fileSize);
	}


	public Encoding getEncoding() {
		return encoding;
	}


	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}

	public boolean isError() {
		return info.error;
	}
	
	/**
	 * Clears the error flag and the message so the UI stops showing the last failure.
	 */
	public void quitError()  {
		info.error=false;
		info.importMessage="";
	}
}

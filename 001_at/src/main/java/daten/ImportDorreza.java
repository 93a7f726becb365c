/*
 * Loads curriculum data into the database through JPA. main and importDorreza open a connection
 * through LettoDatabase. importLehrplaene clears the old descriptor, content and topic links, then
 * reads one Excel workbook sheet by sheet, reusing or creating Deskriptor, Lehrinhalt and
 * Kompetenz entities and linking them to a Gegenstand and to Dorreza 4. impDorreza and
 * impDorrezaOld reset each Schuljahr's semester date, clear Kompetenz link tables, point every
 * Klasse at Dorreza 4 and pass the stream to Import.importDorreza; the first uses the given
 * UserTransaction, the second the EntityManager's own transaction. impDeskriptor hands a CSV
 * stream to Import.importDeskriptor.
 */
package daten;

import at.letto.data.dto.enums.Encoding;

import daten.database.Category;
import daten.database.Deskriptor;
import daten.database.Gegenstand;
import daten.database.Kompetenz;
import daten.database.Lehrinhalt;
import daten.database.Dorreza;
import daten.database.LettoDatabase;
import java.sql.SQLException;
import daten.database.Schuljahr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.transaction.UserTransaction;

import letto.Import;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Imports curriculum data (Lehrpläne, Deskriptoren, Lehrinhalte, Themen) from CSV and Excel files
 * into the LETTO database. Several methods work against the Dorreza with id 4.
 */
public class ImportDorreza {
    /**
     * Host passed to LettoDatabase.initDatabase by main and importDorreza; it is static and
     * mutable, so a caller can set it before either runs.
     */
    public static String database = "localhost";


    /**
     * A PersistenceException is only printed, and execution still reaches LettoDatabase.em(). An
     * SQLException prints its trace and ends the process with exit status 0.
     */
    public static void main(String[] args) throws Exception {
        try {
            LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "PASSWORD");
        } catch(PersistenceException e) {
            System.out.println("Exception!!!");
            System.out.println("Error: " + e.toString());
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(0);
        }
        LettoDatabase.em();
        System.out.println("DB OK");
    }

    /**
     * Import der Lehrpläne aus der Excel-Datei des semestrierten HTL-Lehrplans
     * @throws Exception
     */
    public static void importLehrplaene(EntityManager em, UserTransaction utx) throws Exception {
        // The root Category is needed further down to find a subject's category through
        // findSubCategory. If the named query throws, for example because no root row exists, an
        // empty root is persisted in its own UserTransaction.
        Category root;
        try {
            root = (Category) em.createNamedQuery("Category.findRoot").getSingleResult();
        } catch(Exception e) {
            utx.begin();
            /** Root Category als Anker anlegen */
            root = new Category();
            em.persist(root);
            utx.commit();
        }
        List<Schuljahr> schuljahre = em.createNamedQuery("Schuljahr.findAll").getResultList();

        // Each Schuljahr's semester date comes from its end date: Calendar months start at 0, so
        // MONTH 1 is February, and an end date of 30 June gives 10 February of the same year with
        // the time of day kept. Each merge is committed in its own transaction from
        // em.getTransaction(), not through utx.
        for(Schuljahr sj : schuljahre) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(sj.getBis());
            cal.set(cal.MONTH,1);
            cal.set(cal.DAY_OF_MONTH, 10);
            sj.setSemester(cal.getTime());
            em.getTransaction().begin();
            em.merge(sj);
            em.getTransaction().commit();
        }

        System.out.println("Start Löschen");

        // Löschen der aller alten Themen und aller alten Zuordnungen
        try {
            // Link tables are emptied before the deskriptor and lehrinhalt rows they point at. The
            // last statement removes only Kompetenz rows that have no kompetenz_subquestion row;
            // its id list is wrapped in the derived table k, so the delete reads ids from that
            // result rather than straight from kompetenz.
            utx.begin();

            String sql = "delete from category_kompetenz";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from deskriptor_kompetenz";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from lehrinhalt_kompetenz";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from gegenstand_deskriptor";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from noten_deskriptor";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from noten_lehrinhalt";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from kompetenz_beurteilung";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from lehrinhalt_kompetenz";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from lehrinhalt_deskriptor";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from deskriptor";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from lehrinhalt";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from kompetenz where id in (select kid from ( select k.id as kid from kompetenz k left join kompetenz_subquestion ks on k.id = ks.kompetenzID where ks.id is null group by k.id) as k )";
            em.createNativeQuery(sql).executeUpdate();

            utx.commit();
        } catch (Exception e) {
            utx.rollback();
            e.printStackTrace();
        }

        String fileName = "import/lehrplaene/4 HTL semestrierter Dorreza/HTL_STST_8630_LP2015_ohne_allg_Gegenstd.xlsx";


        FileInputStream	inputStream = new FileInputStream(new File(fileName));

        // This reloads the CSV Deskriptoren into a separately initialised database connection
        // before Dorreza 4 is looked up.
        importDorreza();
        // This Dorreza is set on every Deskriptor and Lehrinhalt touched below and supplies
        // Abteilung and Schultyp for each new Kompetenz.
        Dorreza dorreza = Dorreza.findDorreza(4, em);

        // Lesen alle Lehrpläne
        try {
            utx.begin();
            // These three lists act as in-memory lookup caches for the whole workbook. New
            // entities are appended to them, so a later row on any sheet reuses an entity instead
            // of persisting a duplicate.
            List<Deskriptor> deskriptoren = em.createNamedQuery("Deskriptor.findAll").getResultList();
            List<Lehrinhalt> lehrinhalte = em.createNamedQuery("Lehrinhalt.findAll").getResultList();
            List<Kompetenz> themenList = em.createNamedQuery("Kompetenz.findAll").getResultList();

            fileName =  "import/lehrplaene/4 HTL semestrierter Dorreza/HTL_STST_8630_LP2015_ohne_allg_Gegenstd.xlsx";

            inputStream = new FileInputStream(new File(fileName));

            Workbook workbook = new XSSFWorkbook(inputStream);
            Iterator<Sheet> iterSheets = workbook.iterator();
            while(iterSheets.hasNext()) {
                Sheet sheet = iterSheets.next();
                // Removing "BPG_" from the sheet name gives the Gegenstand code, e.g. "BPG_AT1"
                // becomes "AT1". Sheet "AIIT" is mapped to Gegenstand "AINF". A sheet whose code
                // finds no Gegenstand is skipped at the null check.
                String gegenstand = sheet.getSheetName().replaceAll("BPG_", "");
                Gegenstand g = Gegenstand.find(gegenstand, em);
                if(gegenstand.equals("AIIT")) {
                    g = Gegenstand.find("AINF", em);
                    Gegenstand.find("FI", em);
                }
                if(gegenstand.equals("AT1")) {
                    System.out.println("AT1");
                }
                if(g == null) continue;

                Iterator<Row> iterRows = sheet.iterator();
                Row firstRow;
                // The first row is the header. Each cell naming one of the four required columns
                // records that column's index and is removed from col. Data rows are read only
                // when all four names were found; otherwise the whole sheet is skipped.
                if(iterRows.hasNext()) {
                    firstRow = iterRows.next();

                    Iterator<Cell> cellIterator = firstRow.cellIterator();

                    String[] colNames = {"Sem", "Bildungs- und Lehraufgabe", "Lehrstoff", "Themen"};
                    Vector<String> col = new Vector<String>(Arrays.asList(colNames));
                    LinkedHashMap<String,Integer> colNr = new LinkedHashMap<String, Integer>();
                    while (cellIterator.hasNext()) {
                        Cell cell = cellIterator.next();
                        if(col.contains(cell.getStringCellValue())) {
                            colNr.put(cell.getStringCellValue(),cell.getColumnIndex());
                            col.remove(cell.getStringCellValue());
                        }
                    }
                    if(col.isEmpty()) {
                        while(iterRows.hasNext()) {
                            Row r = iterRows.next();
                            int schulstufe = -1;
                            int sem = -1;
                            try {
                                // The Sem cell holds a two-digit Schulstufe followed by a code: J
                                // gives 0, WS gives 1, SS gives 2. For example "03WS" yields
                                // schulstufe 3 and sem 1. A parse error or an unknown code leaves
                                // -1, and the row is skipped.
                                String semString = r.getCell(colNr.get("Sem")).getStringCellValue();
                                schulstufe = Integer.parseInt(semString.substring(0,2));
                                switch (semString.substring(2)) {
                                    case "J": sem = 0; break;
                                    case "WS": sem = 1; break;
                                    case "SS": sem = 2; break;
                                }
                            } catch (Exception e) {}
                            if(schulstufe == -1 || sem == -1) continue;
                            // A missing or unreadable cell leaves its text empty rather than
                            // dropping the row; an empty text only skips that part of the row.
                            String deskript = "";
                            try {
                                deskript = r.getCell(colNr.get("Bildungs- und Lehraufgabe")).getStringCellValue();
                            } catch (Exception e) {
                            }
                            String lehrstoff = "";
                            try {
                                lehrstoff = r.getCell(colNr.get("Lehrstoff")).getStringCellValue();
                            } catch (Exception e) {
                            }
                            String themen = "";
                            try {
                                themen = r.getCell(colNr.get("Themen")).getStringCellValue();
                            } catch (Exception e) {
                            }

                            Deskriptor d = null;
                            Lehrinhalt l = null;

                            // Zuordnen Deskriptor / Gegenstand
                            if(!deskript.trim().isEmpty()) {
                                d = new Deskriptor();
                                d.setDeskriptor(deskript);
                                d.setJahrgang(schulstufe);
                                d.setSemester(sem);
                                boolean found = false;
                                for(Deskriptor descr: deskriptoren) {
                                    if (descr.getDeskriptor().equals(d.getDeskriptor()) && descr.getJahrgang() == d.getJahrgang() && descr.getSemester() == d.getSemester()) {
                                        d = descr;
                                        found = true;
                                        break;
                                    }
                                }
                                if(!found) {
                                    em.persist(d);
                                    deskriptoren.add(d);
                                }
                                // A reused Deskriptor is reassigned to this Dorreza and
                                // Gegenstand. A later sheet with the same text, Jahrgang and
                                // Semester therefore overwrites its Gegenstand, while it stays in
                                // each subject's list.
                                d.setDorreza(dorreza);
                                if (!g.getDeskriptoren().contains(d)) {
                                    g.getDeskriptoren().add(d);
                                }
                                d.setGegenstand(g);
                            }

                            // Zuordnen Lehrinhalt / Gegenstand
                            if(!lehrstoff.trim().isEmpty()) {
                                l = new Lehrinhalt();
                                l.setLehrinhalt(lehrstoff);
                                l.setJahrgang(schulstufe);
                                l.setSemester(sem);
                                boolean found = false;
                                for(Lehrinhalt lehrinh: lehrinhalte) {
                                    if (lehrinh.getLehrinhalt().equals(l.getLehrinhalt()) && lehrinh.getJahrgang() == l.getJahrgang() && lehrinh.getSemester() == l.getSemester()) {
                                        l = lehrinh;
                                        found = true;
                                        break;
                                    }
                                }
                                if(!found) {
                                    em.persist(l);
                                    lehrinhalte.add(l);
                                }
                                l.setDorreza(dorreza);
                                if (!g.getLehrinhalte().contains(l)) {
                                    g.getLehrinhalte().add(l);
                                }
                                l.setGegenstand(g);
                            }

                            // Zuordnen Lehrinhalt/Deskriptor
                            if(l != null && d != null) {
                                if(!l.getDeskriptoren().contains(d)) {
                                    l.getDeskriptoren().add(d);
                                }
                                if(!d.getLehrinhalte().contains(l)) {
                                    d.getLehrinhalte().add(l);
                                }
                            }

                            // Zuordnen Themen zu Lehrstoff
                            Kompetenz k = null;
                            if(l != null && !themen.trim().isEmpty()) {
                                for (String thema : themen.split("#")) {
                                    boolean found = false;
                                    for (Kompetenz komp : themenList) {
                                        if (komp.getKompetenz().equals(thema)) {
                                            k = komp;
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        // A new Kompetenz takes Abteilung and Schultyp from
                                        // Dorreza 4.
                                        k = new Kompetenz(thema, dorreza.getAbteilung(), dorreza.getSchultyp());
                                        em.persist(k);
                                        themenList.add(k);
                                    }
                                    if (!l.getKompetenzen().contains(k)) {
                                        l.getKompetenzen().add(k);
                                        k.getLehrinhalte().add(l);
                                    }

                                    // The Kompetenz is also linked into the subject's Category,
                                    // looked up below the root by the Gegenstand's category name.
                                    // No link is made when that name is empty or no such
                                    // sub-category exists.
                                    if (g.getCategoryName() != null && g.getCategoryName().length() > 0) {
                                        Category c = root.findSubCategory(g.getCategoryName());
                                        if (c != null && !c.getKompetenzen().contains(k)) {
                                            c.getKompetenzen().add(k);
                                            if(!k.getKompetenzCategories().contains(c)) {
                                                k.getKompetenzCategories().add(c);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                }
            }
            // The whole workbook is committed in one transaction, so an exception on any sheet
            // rolls back the changes from every sheet.
            utx.commit();
            workbook.close();
        } catch (Exception e) {
            e.printStackTrace();
            utx.rollback();
        }
    }

    /**
     * Returns true without doing anything with the EntityManager.
     */
    public static boolean createBeurteilungsarten(EntityManager em) throws Exception {

        return true;
    }


    /**
     * Prepares the database and then runs Import.importDorreza on the given stream. All
     * transactions go through the caller's UserTransaction.
     */
    public static boolean impDorreza(
            InputStream dorreza,
            EntityManager em,
            UserTransaction utx,
            Encoding encode,
            boolean spaltenFaecher)
            throws Exception
    {
        // Uses the same February 10 semester date rule as importLehrplaene, but commits each merge
        // through utx.
        List<Schuljahr> schuljahre = em.createNamedQuery("Schuljahr.findAll").getResultList();

        for(Schuljahr sj : schuljahre) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(sj.getBis());
            cal.set(cal.MONTH,1);
            cal.set(cal.DAY_OF_MONTH, 10);
            sj.setSemester(cal.getTime());
            utx.begin();
            em.merge(sj);
            utx.commit();
        }
        // Only the three Kompetenz link tables are cleared here; deskriptor and lehrinhalt rows
        // stay. A failure is rolled back and not reported.
        try {
            utx.begin();
            String sql = "delete from category_kompetenz";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from deskriptor_kompetenz";
            em.createNativeQuery(sql).executeUpdate();
            sql = "delete from lehrinhalt_kompetenz";
            em.createNativeQuery(sql).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            utx.rollback();
        }

        try {
            utx.begin();
            // Every Klasse is assigned to Dorreza 4 before the import runs.
            String sql = "update klasse set idDorreza=4";
            em.createNativeQuery(sql).executeUpdate();
            utx.commit();
        } catch (Exception e) {
            utx.rollback();
        }

        // The stream and the caller's encoding are passed on unchanged.
        Import.importDorreza(dorreza, em, encode);

        return true;
    }

    /**
     * Returns false if the import folder, Lehrplaene.csv or Deskriptoren_Hoehere.csv is missing,
     * or if initialising the database throws a PersistenceException. Lehrplaene.csv is only
     * checked for existence, never read. The EntityManager comes from LettoDatabase, not from any
     * caller.
     */
    public static boolean importDorreza() throws Exception{
        String folderName = "import/lehrplaene/";
        File folder = new File(folderName);
        if(!folder.isDirectory()) return false;

        File lehrplaene = new File(folderName+"Lehrplaene.csv");
        if(!lehrplaene.exists()) return false;

        try {
            LettoDatabase.initDatabase("create-or-extend-tables", database, "letto", "PASSWORD");
        } catch(PersistenceException e) {
            System.out.println("Exception!!!");
            System.out.println("Error: " + e.toString());
            return false;
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(0);
        }
        EntityManager em = LettoDatabase.em();
        System.out.println("DB OK");

        File deskriptoren = new File(folderName+"Deskriptoren_Hoehere.csv");
        if(!deskriptoren.exists()) return false;

        // The descriptor CSV is read as ISO-encoded text for Dorreza 4 through impDeskriptor.
        impDeskriptor(new FileInputStream(deskriptoren), em, Encoding.ISO);

        return true;
    }

    /**
     * Does the same steps as impDorreza with the EntityManager's own transaction.
     * category_kompetenz and deskriptor_kompetenz are cleared in two separate transactions, so the
     * first delete stays committed if the second fails, and lehrinhalt_kompetenz is left
     * untouched.
     */
    public static boolean impDorrezaOld(
            InputStream dorreza,
            EntityManager em,
            Encoding encode,
            boolean spaltenFaecher)
    throws Exception{
        List<Schuljahr> schuljahre = em.createNamedQuery("Schuljahr.findAll").getResultList();

        for(Schuljahr sj : schuljahre) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(sj.getBis());
            cal.set(cal.MONTH,1);
            cal.set(cal.DAY_OF_MONTH, 10);
            sj.setSemester(cal.getTime());
            em.getTransaction().begin();
            em.merge(sj);
            em.getTransaction().commit();
        }
        // utx is the same EntityTransaction that em.getTransaction() returns, so the begin calls
        // on utx and the commit calls on em.getTransaction() act on one transaction.
        EntityTransaction utx = em.getTransaction();


        try {
            String sql = "delete from category_kompetenz";
            utx.begin();
            em.createNativeQuery(sql).executeUpdate();
            em.getTransaction().commit();
            sql = "delete from deskriptor_kompetenz";
            utx.begin();
            em.createNativeQuery(sql).executeUpdate();
            em.getTransaction().commit();
        } catch (Exception e) {
            utx.rollback();
        }

        try {
            utx.begin();
            String sql = "update klasse set idDorreza=4";
            em.createNativeQuery(sql).executeUpdate();
            em.getTransaction().commit();
        } catch (Exception e) {
            utx.rollback();
        }

        Import.importDorreza(dorreza, em, encode);

        return true;
    }
    /**
     * Returns true whenever Import.importDeskriptor finishes without throwing; its exceptions
     * reach the caller.
     */
    public static boolean impDeskriptor(
            InputStream deskriptoren,
            EntityManager em,
            Encoding encode)
    throws Exception{
        // The Deskriptoren are always imported for Dorreza 4 and always with ISO encoding,
        // whatever encoding the caller passes.
        Import.importDeskriptor(deskriptoren, 4, em, Encoding.ISO);
        return true;
    }
}

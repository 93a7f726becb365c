/*
 * Seeds a JPA database with a school, its departments, users, info entries and activity types, and
 * imports subject, lesson and student files into it. Named-query lookups decide whether to reuse
 * or create entities: departments are upserted by short code, and activity types are created only
 * when none with the name exists. importAll1 calls the seeding helpers in a fixed order on one
 * EntityManager without opening a transaction itself. The three file importers each begin and
 * commit their own transaction, and importSchuljahr feeds them files with fixed names from one
 * directory.
 */
package letto.imp;

import at.letto.data.dto.enums.Encoding;

import daten.database.Abteilung;
import daten.database.ActivityType;
import daten.database.Info;
import java.sql.SQLException;
import daten.database.Schule;
import daten.database.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import letto.Import;
import letto.login.Login;
import letto.login.ProcessInfo;

public class InitDB {

    /**
     * Builds an unsaved Schule with fixed placeholder contact data; the Schulkennzahl set here is
     * the same value importAll1 later passes to AbteilungenHTLStPoelten.
     */
    public static Schule schulInfo() {
        Schule s = new Schule();
        s.setName("Musterschule Beispielstadt");
        s.setAdresse("1000 Beispielstadt, Musterstrasse 1");
        s.setDirektor("Max Mustermann");
        s.setEmail("info@school.example");
        s.setSchulkennzahl("302467");
        s.setTelefon("+00 0000 - 000 00-0");
        s.setWeb("www.school.example");
        s.setInfo("");
        return s;
    }

    /**
     * Builds an unsaved department whose two OU names derive from the short code, e.g. "ET" gives
     * "et.lehrer" and "et.schueler"; Kurzbez must not be null because toLowerCase is called on it.
     */
    public static Abteilung abteilungsInfo(Schule s,String Name, String Kurzbez, String AV, String mail, String Tel, String web) {
        Abteilung a = new Abteilung();
        a.setSchule(s);
        a.setName(Name);
        a.setKurzBezeichnung(Kurzbez);
        a.setAv(AV);
        a.setEmail(mail);
        a.setTelefon(Tel);
        a.setWeb(web);
        a.setOuLehrer(Kurzbez.toLowerCase()+".lehrer");
        a.setOuSchueler(Kurzbez.toLowerCase()+".schueler");
        return a;
    }

    public static void AbteilungenHTLStPoelten(EntityManager em, String SchulKennzahl) {
        Query q = em.createNamedQuery("Schule.find").setParameter("name",SchulKennzahl);
        Schule s;
        // If "Schule.find" returns nothing, a fresh placeholder school is persisted so the
        // departments below always get a school; a NonUniqueResultException from several matches
        // is not caught here.
        try {
            s = (Schule) q.getSingleResult();
        } catch (NoResultException e) {
            s = schulInfo();
            em.persist(s);
        }

        Abteilung et =
                abteilungsInfo(s,
                        "Elektrotechnik",
                        "ET",
                        "Erika Musterfrau",
                        "info@school.example",
                        "+00 0000 - 000 00-0",
                        "et.school.example");
        Abteilung mb =  abteilungsInfo(
                        s,
                        "Maschinenbau",
                        "MB",
                        "Hans Beispiel",
                        "info@school.example",
                        "+00 0000 - 000 00-0",
                        "mb.school.example") ;
        Abteilung el =
                abteilungsInfo(s,
                        "Elektronik",
                        "EL",
                        "Peter Muster",
                        "info@school.example",
                        "+00 0000 - 000 00-0",
                        "el.school.example");
        Abteilung wi =
                abteilungsInfo(s,
                        "Wirtschaftsingenieure",
                        "WI",
                        "Karl Exempel",
                        "info@school.example",
                        "+00 0000 - 000 00-0",
                        "wi.school.example");
        Abteilung inf =
                abteilungsInfo(s,
                        "Informatik",
                        "IF",
                        "Lisa Probe",
                        "info@school.example",
                        "+00 0000 - 000 00-0",
                        "if.school.example");
        // Each department goes through persistAbteilung, so a rerun updates the rows with these
        // short codes instead of inserting duplicates.
        persistAbteilung(em,et);
        persistAbteilung(em,mb);
        persistAbteilung(em,el);
        persistAbteilung(em,wi);
        persistAbteilung(em,inf);
    }

    /**
     * Upserts by short code: when a row with the same Kurzbezeichnung exists, its id is copied
     * onto a so that merge overwrites that row with a's fields; otherwise a is persisted as a new
     * row. In the merge case a itself stays unmanaged.
     */
    public static void persistAbteilung(EntityManager em, Abteilung a) {
        Query q = em.createNamedQuery("Abteilung.Kurzbez").setParameter("kurzbezeichnung",a.getKurzBezeichnung());
        try {
            Abteilung abt = (Abteilung) q.getSingleResult();
            a.setId(abt.getId());
            em.merge(a);
        } catch (NoResultException e) {
            em.persist(a);
        }
    }

    /**
     * Creates an unsaved user; the given password value goes to setPassword and setPasswort is set
     * to an empty string; callers pass already encoded values.
     */
    public static User getUser(String name,String passwort,boolean isTeacher,boolean isStudent,boolean isAdmin,boolean ADLogin,int idAbteilung) {
        User u = new User();
        u.setName(name);
        u.setPassword(passwort);
        u.setPasswort("");
        u.setIsTeacher(isTeacher);
        u.setIsStudent(isStudent);
        u.setIsAdmin(isAdmin);
        u.setIDAbteilung(idAbteilung);
        return u;
    }

    public static void createInfo(EntityManager em) {
        try {
            // All Info rows are deleted first, so the four entries below replace earlier ones
            // instead of adding to them.
            em.createNativeQuery("DELETE FROM Info").executeUpdate();

            String ipAdress;
            try {
                InetAddress ip = InetAddress.getLocalHost();
                ipAdress = ip.getHostAddress();
            } catch (UnknownHostException e) {
                ipAdress = "0.0.0.0";
            }

            Info i = new Info("version",ipAdress+","+new Date().toString());
            em.persist(i);

            i = new Info("domain","meineDomain.local");
            em.persist(i);

            i = new Info("ADServer","ad.school.example");
            em.persist(i);

            i = new Info("db_change","10");
            em.persist(i);

        } catch (PersistenceException e) {
            // A persistence failure is only printed; the delete or any entries persisted before it
            // are not undone here, that is left to the caller's transaction.
            e.printStackTrace();
        }
    }

    /**
     * Returns the ActivityType found by "ActivityType.find" for this name, or persists a new one
     * with the name as description and the given image; an existing type keeps its stored image
     * even if img differs.
     */
    public static ActivityType createActivityType(EntityManager em,String name,String img) {
        ActivityType t;
        try {
            t = (ActivityType) em.createNamedQuery("ActivityType.find")
                    .setParameter("name",name)
                    .getSingleResult();
        } catch (NoResultException e) {
            t = new ActivityType();
            t.setDescription(name);
            t.setImageName(img);
            em.persist(t);
        }
        return t;
    }

    public static void createActivityTypes(EntityManager em) {
        createActivityType(em,"Test","test.jpg");
        createActivityType(em,"Folder","folder.png");
        createActivityType(em,"Dokument","pdf-24.png");
        createActivityType(em,"Projekt","projekt.svg");
        createActivityType(em,"InetLink","link.svg");
    }

    public static void importAll(EntityManager em) {
    }

    public static void importAll1(EntityManager em) {
        //  Benutzer anlegen
        em.persist(getUser("root",Login.passwordEncoder().encode("CHANGE_ME_PASSWORD"),true,false,true,false,1));
        em.persist(getUser("l-usera",Login.passwordEncoder().encode("CHANGE_ME_PASSWORD"),true,false,true,true,1));
        em.persist(getUser("l-userb",Login.passwordEncoder().encode("CHANGE_ME_PASSWORD"),true,false,true,true,1));
        em.persist(getUser("l-userc",Login.passwordEncoder().encode("CHANGE_ME_PASSWORD"),true,false,false,true,1));
        em.persist(getUser("userc",Login.passwordEncoder().encode("CHANGE_ME_PASSWORD"),true,false,true,false,1));

        //  Schule und Abteilungen anlegen
        Schule s = schulInfo();
        // The school is persisted here, and AbteilungenHTLStPoelten then runs its own lookup by
        // the same code before creating the departments.
        em.persist(s);
        AbteilungenHTLStPoelten(em,"302467");

        //  Info-Tabelle füllen
        createInfo(em);
        //  ActivityType anlegen
        createActivityTypes(em);
        //  Aktuelles Schuljahr erzeugen
        Import.getCurrentSchuljahr(new Date(),em);
    }


    public static void importFaecher(File f, EntityManager em) {
        System.out.println("Faecher einlesen!");
        // Each importer runs in its own resource-local transaction: begin, import, commit.
        EntityTransaction utx = em.getTransaction();
        try  {
            utx.begin();
            // Subjects are read as ISO encoded text with ";" as separator.
            Import.importFaecher(new FileInputStream(f),em, Encoding.ISO,false,";");
            utx.commit();
        } catch (ImportDatabaseException e) {
            utx.rollback();
        } catch (IOException e) {
            e.printStackTrace();
            if (utx.isActive()) utx.rollback();
        }
    }

    public static void importUnterricht(File f, EntityManager em) {
        System.out.println("Unterricht einlesen!");
        EntityTransaction utx = em.getTransaction();
        try  {
            utx.begin();
            // Lessons are read as ISO encoded text, with a fresh ProcessInfo passed to the import.
            Import.importUnterricht(new FileInputStream(f),em,Encoding.ISO,false,new ProcessInfo());
            utx.commit();
        } catch (ImportDatabaseException e) {
            utx.rollback();
        } catch (IOException e) {
            e.printStackTrace();
            if (utx.isActive()) utx.rollback();
        }
    }

    public static void importSchueler(File f, EntityManager em) {
        System.out.println("Schueler einlesen!");
        EntityTransaction utx = em.getTransaction();
        try  {
            utx.begin();
            // Students are read as UTF8, unlike the ISO used for lessons and subjects, and the
            // boolean flag is true here while the other two imports pass false.
            Import.importSchueler(new FileInputStream(f),em,Encoding.UTF8,true,new ProcessInfo());
            utx.commit();
        } catch (ImportDatabaseException e) {
            utx.rollback();
        } catch (IOException e) {
            e.printStackTrace();
            if (utx.isActive()) utx.rollback();
        }
    }

    /**
     * Imports lessons, then subjects, then students from fixed file names, each only if it exists
     * as a regular file; since each import commits separately, a failure in one does not undo the
     * earlier ones, and "Schuljahr OK" is printed whatever the outcome.
     */
    public static void importSchuljahr(File directory, EntityManager em) {
        String path = directory.getAbsolutePath();
        File f = new File(path+"/unterricht.txt");
        if (f.isFile()) InitDB.importUnterricht(f,em);
        f = new File(path+"/faecher.txt");
        if (f.isFile()) InitDB.importFaecher(f,em);
        f = new File(path+"/WebuntisSchueler.txt");
        if (f.isFile()) importSchueler(f,em);
        System.out.println("Schuljahr OK");
    }

    public static void main(String[] args) throws IOException, SQLException, NoSuchAlgorithmException, PersistenceException, ImportDatabaseException {
    }

}

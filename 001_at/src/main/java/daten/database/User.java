/*
 * Maps each row of the user table to a JPA entity: account names, hashed password fields, role
 * flags, personal data and its links to schools, classes, groups, subscriptions and other child
 * records. The named queries are run by the static finders, which return null when there is no
 * single match. Collections marked cascade ALL with orphan removal make the user own those child
 * rows, and the add/remove helpers set both sides of each link. The name setters store lowercase
 * text so that lookups by name see one spelling, and compareName sorts users by surname and first
 * name under German collation.
 */
package daten.database;

import at.letto.globalinterfaces.IdEntity;
import at.letto.globalinterfaces.LettoUser;
import at.letto.tools.ENCRYPT;
import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.security.SecureRandom;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import org.eclipse.persistence.annotations.CascadeOnDelete;

import org.apache.commons.lang.RandomStringUtils;

/**
 * The persistent class for the user database table.
 */
@Entity
@Table(name = "user")
@NamedQueries({
        // User.find, User.findAD and User.findName use like, so a name passed to the finders acts
        // as a pattern. "max%" matching two rows makes getSingleResult throw
        // NonUniqueResultException, and the finder then returns null.
        @NamedQuery(name = "User.findAll", query = "SELECT u FROM User u"),
        @NamedQuery(name = "User.findSchule", query = "SELECT u FROM User u where u.schule =:schule"),
        @NamedQuery(name = "User.findAnz", query = "SELECT count(u) FROM User u"),
        @NamedQuery(name = "User.findId", query = "SELECT u FROM User u where u.id = :id"),
        @NamedQuery(name = "User.findSokr", query = "SELECT u FROM User u where u.sokratesID = :id"),
        @NamedQuery(name = "User.find", query = "SELECT u FROM User u where u.name like :name and u.schule =:schule"),
        @NamedQuery(name = "User.findAD", query = "select u from User u where u.activeDirectoryName like :name and u.schule = :schule"),
        @NamedQuery(name = "User.findName", query = "SELECT u FROM User u where u.name like :name ")
})

public class User implements LettoUser, Serializable, Selectable, IdEntity {

    private static final long serialVersionUID = 1L;

    // The database generates the key on insert. Until then it stays 0, and equals treats any two
    // unsaved users as the same user.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", nullable = false)
    private int id;
    // Starts as "" and is stored lowercase by its setter. User.findAD compares it with like within
    // one school.
    private String activeDirectoryName = "";

    @Temporal(TemporalType.DATE)
    private java.util.Date birthdate;
    @Column(length = 100)
    private String email;

    private int htlID;
    private int IDAbteilung;
    // ***************
    // User Authorisations
    // ***************
    private boolean isGlobal;


    private boolean isAdmin;


    private boolean disabled;    //Benutzer gesperrt ?

    private boolean isMann;

    private boolean isStudent;

    private boolean isTeacher;

    private boolean isExtern;

    private boolean useAbosCategory;

    private boolean useAbosUsers;

    private boolean changeAbosPossible;

    // Starts as false, so a new user is limited to one login unless this is set.
    private boolean multipleLogin = false;

    private boolean useCurrentYear;

    @Column(length = 70)
    private String nachname;

    // Cannot be null in the column. The default "" and setName, which turns null into "" and
    // lowercases the rest, keep the field non-null unless it is loaded otherwise.
    @Column(nullable = false, length = 150)
    private String name = "";

    // Holds the hash that checkPasswort compares against, in at most 40 characters. The separate
    // password column below is only read and written through its getter and setter here.
    @Column(nullable = false, length = 40)
    private String passwort = "";

    @Column
    private String password = "";

    // Both start as "" and are only stored and returned by their accessors.
    private String tempPasswort = "";

    private String svnPasswort = "";

    private long sassID;

    private String sokratesID;

    private String persNo;

    @Column(length = 20)
    private String SVNr;

    @Column(length = 40)
    private String tel;

    // Hashes the given plain text with ENCRYPT.md5falsch and compares it with the stored passwort
    // using String.equals, so the result depends on exact text. If setPasswort(null) was called,
    // the equals call throws NullPointerException.
    public boolean checkPasswort(String passwort) {
        return this.passwort.equals(ENCRYPT.md5falsch(passwort));
    }

    public boolean getIsGlobal() {
        return isGlobal;
    }

    public void setIsGlobal(boolean global) {
        isGlobal = global;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean getIsMann() {
        return isMann;
    }

    public void setIsMann(boolean mann) {
        isMann = mann;
    }

    public boolean getIsStudent() {
        return isStudent;
    }

    public void setIsStudent(boolean student) {
        isStudent = student;
    }

    public boolean getIsTeacher() {
        return isTeacher;
    }

    public void setIsTeacher(boolean teacher) {
        isTeacher = teacher;
    }

    @Column(length = 60)
    private String vorname;

    // Owning side of the user-to-category subscription. Only changes to this list are written to
    // the join table.
    @ManyToMany
    private List<Category> aboCategories = new ArrayList<>();

    // Owning side of the self-referencing user subscription. Adding B here records that this user
    // follows B.
    @ManyToMany
    private List<User> aboUsers = new ArrayList<>();

    // Inverse side of aboUsers, listing the users that follow this one. Changes made only to this
    // list are not written. The PERSIST cascade saves a new User added here when this one is
    // persisted.
    @ManyToMany(mappedBy = "aboUsers", cascade = CascadeType.PERSIST)
    private List<User> bookedAboUsers = new ArrayList<>();

    // Cascade ALL with orphanRemoval makes the user own these rows: removing an element from the
    // list deletes it on flush. @CascadeOnDelete makes EclipseLink leave deletion of the children
    // to the database's ON DELETE CASCADE when the user is removed. The same pattern holds for
    // each list mapped by "user" below.
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    private List<TestVersuch> testVersuche = new ArrayList<>();

    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    private List<Beurteilung> beurteilungen = new ArrayList<>();

    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    @CascadeOnDelete
    private List<Note> noten = new ArrayList<>();

    @OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    @CascadeOnDelete
    private List<Gruppeuser> gruppeusers = new ArrayList<>();

    @OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    @CascadeOnDelete
    private List<KatalogFremdlehrer> fremdKataloge = new ArrayList<>();

    @OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    @CascadeOnDelete
    private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

    @OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    @CascadeOnDelete
    private List<SchuelerKlasse> schuelerKlasses = new ArrayList<>();

    @OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    @CascadeOnDelete
    private List<ConfigUser> userConfigs = new ArrayList<>();

    // Foreign key column idSchule. The User.findSchule, User.find and User.findAD queries filter
    // on this reference.
    @ManyToOne
    @JoinColumn(name = "idSchule")
    private Schule schule;

    @OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    @CascadeOnDelete
    private List<Subscription> subscription = new ArrayList<>();

    @OneToMany(mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    @CascadeOnDelete
    private List<LogMsg> logMsgs = new ArrayList<>();

    private boolean payingStudent;

    private String licence;

    private boolean useSchoolLicence;


    // Two instances are equal when they are the same class and have the same id, whatever their
    // other fields hold. A detached copy and a managed copy of the same row therefore compare
    // equal.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        User u = (User) obj;
        return u.getId() == this.id;
    }

    /******************************************************************
     * Findet einen Benutzer
     *
     * @param name   Name des Benutzers
     * @param schule Schule des Benutzers
     * @param em     EntityManager
     * @return gefundener Benutzer oder null
     ******************************************************************/
    public static User findUser(String name, Schule schule, EntityManager em) {
        // Runs User.find with the name as a like pattern, limited to one school. Both no match and
        // several matches are caught and give null, so a caller cannot tell the two cases apart.
        User u = null;
        try {
            u = (User) em.createNamedQuery("User.find").
                    setParameter("name", name).
                    setParameter("schule", schule).
                    getSingleResult();
        } catch (NoResultException | NonUniqueResultException e) {
        }
        return u;
    }

    /******************************************************************
     * Findet einen AD Benutzer
     * @param activeDirectoryName   AD Name des Benutzers
     * @param schule Schule des Benutzers
     * @param em     EntityManager
     * @return gefundener Benutzer oder null
     ******************************************************************/
    public static User findADUser(String activeDirectoryName, Schule schule, EntityManager em) {
        // Same pattern as findUser, but it matches the lowercase activeDirectoryName instead of
        // name. No match and several matches both return null.
        User u = null;
        try {
            u = (User) em.createNamedQuery("User.findAD")
                    .setParameter("name", activeDirectoryName)
                    .setParameter("schule", schule)
                    .getSingleResult();
        } catch (NoResultException | NonUniqueResultException e) {
        }
        return u;
    }



    /******************************************************************
     * Findet einen Benutzer
     *
     * @param id ID des Benutzers
     * @param em EntityManager
     * @return gefundener Benutzer oder null
     ******************************************************************/
    public static User findUser(int id, EntityManager em) {
        User u = null;
        try {
            // Clears the shared second-level cache of the whole EntityManagerFactory, for every
            // entity type, before the query. This makes the returned user reflect the database
            // rather than a cached copy, at the cost of reloading everything else later.
            em.getEntityManagerFactory().getCache().evictAll(); //Alle Caches leeren
            u = (User) em.createNamedQuery("User.findId")
                    .setParameter("id", id)
                    .getSingleResult();
        } catch (NoResultException | NonUniqueResultException ignored) {
        }
        return u;
    }


    /**************************************************************
     *                        Method Overrides
     ***************************************************************/

    @Override
    public String toString() {
        // Used for logging and debugging. Null name parts appear as the text "null".
        return "[User:ID=" + id + ",name=" + name + ",vorname=" + vorname + ",nachname=" + nachname + "]";
    }



    /**************************************************************
     *                Helper Methods
     **************************************************************/

    /******************************************************************
     * @param u1 erster User
     * @param u2 zweiter User
     * @return <0 u1 kommt vor u2, 0:gleich,>0:u2 kommt vor u1
     ******************************************************************/
    public static int compareName(User u1, User u2) {
        // A German collator at SECONDARY strength ignores case but not accents: "berg anna" equals
        // "Berg Anna", while "Müller" and "Muller" still differ. The key is surname plus first
        // name, so a null surname sorts as "null …". Any exception, such as a null user, returns
        // -1.
        try {
            Collator collator = Collator.getInstance(Locale.GERMAN);
            collator.setStrength(Collator.SECONDARY);
            return collator.compare(u1.getFullName2(), u2.getFullName2());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Gibt das Image eines Users oder den leeren String zurück
     * @param intranetPath Pfad zu den Images
     * @param internetPath internetAdresse des Images
     * @return HTML-img-Tag des Fotos oder der leere String
     */
    public String getImage(String intranetPath, String internetPath) {
        // Returns "" if either path is null. Only intranetPath gets a trailing slash added, so
        // internetPath must already end with "/" for the URL to be well formed. The Sokrates ID
        // names the photo, and a null ID yields "null.jpg". The same URL fills both src and alt,
        // at a fixed width of 30px.
        if (intranetPath == null || internetPath == null) return "";
        if (!intranetPath.endsWith("/")) intranetPath += "/";

        String filePath = intranetPath + "photos/" + getSokratesID() + ".jpg";
        String name = internetPath + "photos/" + getSokratesID() + ".jpg";
        String image = String.format("<img src=\"%s\" alt=\"%s\" style=\"width:%s;\">",
                name, name, "30px");
        return image;
    }

    // Draws 15 characters from the 62 letters and digits using SecureRandom. With start 0, end 62
    // and both letter/number flags false, RandomStringUtils picks only from the supplied array.
    public static String createPassword() {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        return RandomStringUtils.random(15, 0, characters.length(), false, false, characters.toCharArray(), new SecureRandom());
    }

    public int svn() {
        return id;
    }

    /**
     * Getters and Setters
     */

    public void setName(String name) {
        // Lowercases with the JVM default locale and maps null to "". Lookups through the name
        // queries therefore need lowercase input to match.
        this.name = name != null ? name.toLowerCase() : "";
    }

    // Adds the child to this user's list and sets its user, which is the owning side that is
    // written to the foreign key. Both steps are needed for the in-memory list and the database to
    // agree.
    public Gruppeuser addGruppeuser(Gruppeuser gruppeuser) {
        getGruppeusers().add(gruppeuser);
        gruppeuser.setUser(this);
        return gruppeuser;
    }

    // Clearing the child's user and removing it from the list marks it as an orphan. With
    // orphanRemoval it is deleted on flush, not just detached.
    public void removeGruppeuser(Gruppeuser gruppeuser) {
        getGruppeusers().remove(gruppeuser);
        gruppeuser.setUser(null);
    }

    // Same two-sided link as addGruppeuser, here for the teacher-to-class assignment.
    public LehrerKlasse addLehrerKlass(LehrerKlasse lehrerKlass) {
        getLehrerKlasses().add(lehrerKlass);
        lehrerKlass.setUser(this);
        return lehrerKlass;
    }

    // Removing the assignment deletes its row on flush through orphan removal.
    public void removeLehrerKlass(LehrerKlasse lehrerKlass) {
        getLehrerKlasses().remove(lehrerKlass);
        lehrerKlass.setUser(null);
    }

    // Links a student-to-class row to this user on both sides.
    public SchuelerKlasse addSchuelerKlass(SchuelerKlasse schuelerKlass) {
        getSchuelerKlasses().add(schuelerKlass);
        schuelerKlass.setUser(this);
        return schuelerKlass;
    }

    // Removing the row deletes it on flush through orphan removal.
    public void removeSchuelerKlass(SchuelerKlasse schuelerKlass) {
        getSchuelerKlasses().remove(schuelerKlass);
        schuelerKlass.setUser(null);
    }

    // Builds the display text, for example name "aberg", vorname "Anna", nachname "Berg" gives
    // "aberg -- Anna Berg".
    public String getText() {
        return getName() + " -- " + getVorname() + " " + getNachname();
    }

    public String getFullName() {
        return vorname + " " + nachname;
    }

    // Surname first. compareName uses this as its sort key.
    public String getFullName2() {
        return nachname + " " + vorname;
    }

    // Cuts "surname firstname" to 23 characters. A 15-character surname, a space and a
    // 10-character first name make 26 characters, so the last 3 are dropped.
    public String getFullNameAbk() {
        String name = nachname + " " + vorname;
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    public void setActiveDirectoryName(String activeDirectoryName) {
        // Stores lowercase with null mapped to "", matching how setName treats the login name.
        this.activeDirectoryName = activeDirectoryName != null ? activeDirectoryName.toLowerCase() : "";
    }

    @Override
    public int getId() {
        return id;
    }

    public String getActiveDirectoryName() {
        return activeDirectoryName;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public String getEmail() {
        return email;
    }

    public int getHtlID() {
        return htlID;
    }

    public int getIDAbteilung() {
        return IDAbteilung;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isExtern() {
        return isExtern;
    }

    public boolean isUseAbosCategory() {
        return useAbosCategory;
    }

    public boolean isUseAbosUsers() {
        return useAbosUsers;
    }

    public boolean isChangeAbosPossible() {
        return changeAbosPossible;
    }

    public boolean isMultipleLogin() {
        return multipleLogin;
    }

    public boolean isUseCurrentYear() {
        return useCurrentYear;
    }

    public String getNachname() {
        return nachname;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPasswort() {
        return passwort;
    }

    public String getPassword() {
        return password;
    }

    public String getTempPasswort() {
        return tempPasswort;
    }

    public String getSvnPasswort() {
        return svnPasswort;
    }

    public long getSassID() {
        return sassID;
    }

    public String getSokratesID() {
        return sokratesID;
    }

    public String getPersNo() {
        return persNo;
    }

    public String getSVNr() {
        return SVNr;
    }

    public String getTel() {
        return tel;
    }

    public String getVorname() {
        return vorname;
    }

    public List<Category> getAboCategories() {
        return aboCategories;
    }

    public List<User> getAboUsers() {
        return aboUsers;
    }

    public List<User> getBookedAboUsers() {
        return bookedAboUsers;
    }

    public List<TestVersuch> getTestVersuche() {
        return testVersuche;
    }

    public List<Beurteilung> getBeurteilungen() {
        return beurteilungen;
    }

    public List<Note> getNoten() {
        return noten;
    }

    public List<Gruppeuser> getGruppeusers() {
        return gruppeusers;
    }

    public List<KatalogFremdlehrer> getFremdKataloge() {
        return fremdKataloge;
    }

    public List<LehrerKlasse> getLehrerKlasses() {
        return lehrerKlasses;
    }

    public List<SchuelerKlasse> getSchuelerKlasses() {
        return schuelerKlasses;
    }

    public List<ConfigUser> getUserConfigs() {
        return userConfigs;
    }

    public Schule getSchule() {
        return schule;
    }

    public List<Subscription> getSubscription() {
        return subscription;
    }

    public List<LogMsg> getLogMsgs() {
        return logMsgs;
    }

    public boolean isPayingStudent() {
        return payingStudent;
    }

    public String getLicence() {
        return licence;
    }

    public boolean isUseSchoolLicence() {
        return useSchoolLicence;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHtlID(int htlID) {
        this.htlID = htlID;
    }

    public void setIDAbteilung(int IDAbteilung) {
        this.IDAbteilung = IDAbteilung;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setExtern(boolean isExtern) {
        this.isExtern = isExtern;
    }

    public void setUseAbosCategory(boolean useAbosCategory) {
        this.useAbosCategory = useAbosCategory;
    }

    public void setUseAbosUsers(boolean useAbosUsers) {
        this.useAbosUsers = useAbosUsers;
    }

    public void setChangeAbosPossible(boolean changeAbosPossible) {
        this.changeAbosPossible = changeAbosPossible;
    }

    public void setMultipleLogin(boolean multipleLogin) {
        this.multipleLogin = multipleLogin;
    }

    public void setUseCurrentYear(boolean useCurrentYear) {
        this.useCurrentYear = useCurrentYear;
    }

    public void setNachname(String nachname) {
        this.nachname = nachname;
    }

    public void setPasswort(String passwort) {
        this.passwort = passwort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTempPasswort(String tempPasswort) {
        this.tempPasswort = tempPasswort;
    }

    public void setSvnPasswort(String svnPasswort) {
        this.svnPasswort = svnPasswort;
    }

    public void setSassID(long sassID) {
        this.sassID = sassID;
    }

    public void setSokratesID(String sokratesID) {
        this.sokratesID = sokratesID;
    }

    public void setPersNo(String persNo) {
        this.persNo = persNo;
    }

    public void setSVNr(String SVNr) {
        this.SVNr = SVNr;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setVorname(String vorname) {
        this.vorname = vorname;
    }

    // Replaces the whole list instance. Unlike the add helpers, this and the other list setters
    // below do not set each element's user reference.
    public void setAboCategories(List<Category> aboCategories) {
        this.aboCategories = aboCategories;
    }

    public void setAboUsers(List<User> aboUsers) {
        this.aboUsers = aboUsers;
    }

    public void setBookedAboUsers(List<User> bookedAboUsers) {
        this.bookedAboUsers = bookedAboUsers;
    }

    public void setTestVersuche(List<TestVersuch> testVersuche) {
        this.testVersuche = testVersuche;
    }

    public void setBeurteilungen(List<Beurteilung> beurteilungen) {
        this.beurteilungen = beurteilungen;
    }

    public void setNoten(List<Note> noten) {
        this.noten = noten;
    }

    // Elements in the new list must already point to this user, otherwise the foreign key written
    // for them differs from this list.
    public void setGruppeusers(List<Gruppeuser> gruppeusers) {
        this.gruppeusers = gruppeusers;
    }

    public void setFremdKataloge(List<KatalogFremdlehrer> fremdKataloge) {
        this.fremdKataloge = fremdKataloge;
    }

    public void setLehrerKlasses(List<LehrerKlasse> lehrerKlasses) {
        this.lehrerKlasses = lehrerKlasses;
    }

    public void setSchuelerKlasses(List<SchuelerKlasse> schuelerKlasses) {
        this.schuelerKlasses = schuelerKlasses;
    }

    public void setUserConfigs(List<ConfigUser> userConfigs) {
        this.userConfigs = userConfigs;
    }

    // Sets only this side of the many-to-one link. The idSchule column is written from this field.
    public void setSchule(Schule schule) {
        this.schule = schule;
    }

    public void setSubscription(List<Subscription> subscription) {
        this.subscription = subscription;
    }

    public void setLogMsgs(List<LogMsg> logMsgs) {
        this.logMsgs = logMsgs;
    }

    public void setPayingStudent(boolean payingStudent) {
        this.payingStudent = payingStudent;
    }

    public void setLicence(String licence) {
        this.licence = licence;
    }

    public void setUseSchoolLicence(boolean useSchoolLicence) {
        this.useSchoolLicence = useSchoolLicence;
    }
}

/*
 * Holds one user's account data as a plain mutable bean. It is filled either by the all-arguments
 * constructor or by the no-argument constructor followed by setters, and read back through
 * matching getters. No method checks, converts or derives a value. The only state passed out is
 * the list objects, whose references go in and out unchanged. Field initializers matter only on
 * the no-argument path, because the all-arguments constructor overwrites every field, defaults
 * included, with whatever the caller supplies.
 */
package at.letto.user.dto;

import at.letto.data.dto.category.CategoryDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Boolean fields use the pattern field isX, getter isX() and setter setX(...), so JavaBeans
 * introspection reports the properties as global, admin, mann, student, teacher and extern rather
 * than isGlobal and so on.
 */
public class UserDto {
    private int id; //userBackup.id
    /**
     * The empty-string default means a bean built with the no-argument constructor returns ""
     * here, not null, until a setter or the other constructor stores something else.
     */
    private String activeDirectoryName = ""; //=userBackup.activeDirectoryName.Identifikation für Active Directory
    private Date birthdate; //=userBackup.birthdate
    private String email; //=userBackup.email
    private int htlID; //=userBackup.htlID
    private int IDAbteilung;  //=userBackup.IDAbteilung
    private boolean isGlobal; //=userBackup.isGlobal
    private boolean isAdmin; //=userBackup.isAdmin
    private boolean disabled; //=userBackup.disabled
    private boolean isMann; //=userBackup.isMann
    private boolean isStudent; //=userBackup.isStudent
    private boolean isTeacher; //=userBackup.isTeacher
    private boolean isExtern; //=userBackup.isExtern
    private boolean useAbosCategory; //=userBackup.useAbosCategory
    private boolean useAbosUsers; //=userBackup.useAbosUsers
    private boolean changeAbosPossible; //=userBackup.changeAbosPossible
    private boolean multipleLogin = false; //=userBackup.multipleLogin //soll mehrfachlogin möglich sein. Vermeidet selber einloggen
    private boolean useCurrentYear; //=userBackup.useCurrentYear //soll wählen des Schuljahres möglich sein
    private String nachname; //=userBackup.nachname
    /**
     * name, passwort, password, tempPasswort and svnPasswort share the same empty-string default
     * as activeDirectoryName; every other String field starts as null.
     */
    private String name = "";
    private String passwort = "";
    private String password = ""; //Konkatenation loginName+pass -> für die Autoanmeldung in die SVN-Datenbank
    private String tempPasswort = ""; //=userBackup.tempPasswort für die vorläufig vergebenen Passwörter, wenn User sein Passwort verloren hat
    private String svnPasswort = ""; //=userBackup.svnPasswort für andere Tools oder API gleiches Passwort wie SVN
    private long sassID;
    private String sokratesID;
    private String persNo;
    private String SVNr; //=userBackup.SVNr Sozialversicherungsnummer
    private String tel; //=userBackup.tel
    private String vorname; //=userBackup.vorname == "" wenn nicht ladbar = AnonymerUser
    /**
     * The three lists start empty so a no-argument bean can be appended to at once. The getters
     * hand out these same list objects, and the setters and constructor keep the caller's list
     * rather than a copy.
     */
    private List<CategoryDTO> aboCategories = new ArrayList<>(); //=userBackup.aboCategories abonnierte Kategorien
    /**
     * Elements are whole UserDto objects, so each subscribed user carries its own aboCategories,
     * aboUsers and bookedAboUsers lists in turn.
     */
    private List<UserDto> aboUsers = new ArrayList<>(); //=userBackup.aboUsers abonnierte Users
    private List<UserDto> bookedAboUsers = new ArrayList<>(); //=userBackup.bookedAboUsers gebuchte Abos
    private boolean payingStudent; //=userBackup.payingStudent
    private String licence; //=userBackup.licence;
    /**
     * This is the only id held as a wrapper type, so it can be null; unboxing getIdSchule() into
     * an int while it is unset throws a NullPointerException.
     */
    private Integer idSchule; //=userBackup.idSchule;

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

    /**
     * Because the name's first two letters are capitals, JavaBeans decapitalization keeps the
     * property name as IDAbteilung instead of lowering the first letter.
     */
    public int getIDAbteilung() {
        return IDAbteilung;
    }

    /**
     * The getter is named after the field, so together with setGlobal it forms one bean property
     * called global.
     */
    public boolean isGlobal() {
        return isGlobal;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isMann() {
        return isMann;
    }

    public boolean isStudent() {
        return isStudent;
    }

    public boolean isTeacher() {
        return isTeacher;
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

    public String getName() {
        return name;
    }

    /**
     * This getter reads the passwort field, which is separate from getPassword(). The two are
     * stored and set independently, and nothing in this class keeps them consistent.
     */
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

    /**
     * As with IDAbteilung, the leading capitals keep the bean property name as SVNr.
     */
    public String getSVNr() {
        return SVNr;
    }

    public String getTel() {
        return tel;
    }

    public String getVorname() {
        return vorname;
    }

    /**
     * This returns the stored list itself, so adding to or removing from the result changes this
     * object's subscribed categories directly.
     */
    public List<CategoryDTO> getAboCategories() {
        return aboCategories;
    }

    public List<UserDto> getAboUsers() {
        return aboUsers;
    }

    public List<UserDto> getBookedAboUsers() {
        return bookedAboUsers;
    }

    public boolean isPayingStudent() {
        return payingStudent;
    }

    public String getLicence() {
        return licence;
    }

    public Integer getIdSchule() {
        return idSchule;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setActiveDirectoryName(String activeDirectoryName) {
        this.activeDirectoryName = activeDirectoryName;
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

    /**
     * This assigns isGlobal; the parameter name drops the prefix so the setter pairs with
     * isGlobal() as the bean property global.
     */
    public void setGlobal(boolean global) {
        isGlobal = global;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setMann(boolean mann) {
        isMann = mann;
    }

    public void setStudent(boolean student) {
        isStudent = student;
    }

    public void setTeacher(boolean teacher) {
        isTeacher = teacher;
    }

    public void setExtern(boolean extern) {
        isExtern = extern;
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

    public void setName(String name) {
        this.name = name;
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

    /**
     * The given reference is stored as is, so later changes the caller makes to that list show
     * through here. Passing null replaces the empty default, and getAboCategories() then returns
     * null.
     */
    public void setAboCategories(List<CategoryDTO> aboCategories) {
        this.aboCategories = aboCategories;
    }

    public void setAboUsers(List<UserDto> aboUsers) {
        this.aboUsers = aboUsers;
    }

    public void setBookedAboUsers(List<UserDto> bookedAboUsers) {
        this.bookedAboUsers = bookedAboUsers;
    }

    public void setPayingStudent(boolean payingStudent) {
        this.payingStudent = payingStudent;
    }

    public void setLicence(String licence) {
        this.licence = licence;
    }

    public void setIdSchule(Integer idSchule) {
        this.idSchule = idSchule;
    }

    /**
     * Parameters follow the field declaration order. Twelve boolean parameters run in a row from
     * isGlobal to useCurrentYear, and six String parameters from nachname to svnPasswort, so two
     * swapped arguments of the same type still compile and silently fill the wrong fields.
     */
    public UserDto(int id, String activeDirectoryName, Date birthdate, String email, int htlID, int IDAbteilung, boolean isGlobal, boolean isAdmin, boolean disabled, boolean isMann, boolean isStudent, boolean isTeacher, boolean isExtern, boolean useAbosCategory, boolean useAbosUsers, boolean changeAbosPossible, boolean multipleLogin, boolean useCurrentYear, String nachname, String name, String passwort, String password, String tempPasswort, String svnPasswort, long sassID, String sokratesID, String persNo, String SVNr, String tel, String vorname, List<CategoryDTO> aboCategories, List<UserDto> aboUsers, List<UserDto> bookedAboUsers, boolean payingStudent, String licence, Integer idSchule) {
        this.id = id;
        this.activeDirectoryName = activeDirectoryName;
        this.birthdate = birthdate;
        this.email = email;
        this.htlID = htlID;
        this.IDAbteilung = IDAbteilung;
        this.isGlobal = isGlobal;
        this.isAdmin = isAdmin;
        this.disabled = disabled;
        this.isMann = isMann;
        this.isStudent = isStudent;
        this.isTeacher = isTeacher;
        this.isExtern = isExtern;
        this.useAbosCategory = useAbosCategory;
        this.useAbosUsers = useAbosUsers;
        this.changeAbosPossible = changeAbosPossible;
        this.multipleLogin = multipleLogin;
        this.useCurrentYear = useCurrentYear;
        this.nachname = nachname;
        this.name = name;
        this.passwort = passwort;
        this.password = password;
        this.tempPasswort = tempPasswort;
        this.svnPasswort = svnPasswort;
        this.sassID = sassID;
        this.sokratesID = sokratesID;
        this.persNo = persNo;
        this.SVNr = SVNr;
        this.tel = tel;
        this.vorname = vorname;
        // The lists are assigned directly, so null arguments override the empty-list defaults and
        // the caller's lists become shared with this object.
        this.aboCategories = aboCategories;
        this.aboUsers = aboUsers;
        this.bookedAboUsers = bookedAboUsers;
        this.payingStudent = payingStudent;
        this.licence = licence;
        this.idSchule = idSchule;
    }

    /**
     * Every field keeps its initializer or type default: an empty string for the six initialized
     * text fields, empty lists, false for the flags, 0 for id, htlID, IDAbteilung and sassID, and
     * null for the remaining references, including idSchule.
     */
    public UserDto() {
    }
}

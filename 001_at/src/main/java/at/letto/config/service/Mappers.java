/*
 * Copies fields from import DTOs onto the matching database entities for subjects, classes,
 * departments, teachers, teaching assignments and students. Every mapper takes an existing entity
 * or null, creates a new entity for null, fills it from the DTO and returns it. Linked entities
 * such as department, school type or class are resolved through maps that the caller builds, keyed
 * by the strings or ids held in the DTOs. The repository is used only to look up a school by id
 * when a department is mapped without one.
 */
package at.letto.config.service;

import at.letto.config.ConfigImportRepository;
import at.letto.config.dto.AbteilungDto;
import at.letto.config.dto.GegenstandImportDto;
import at.letto.config.dto.KlasseImportDto;
import at.letto.config.dto.LehrerImportDto;
import at.letto.config.dto.LehrerImportSimpleDto;
import at.letto.config.dto.StudentImportDto;
import at.letto.config.dto.UnterrichtImportDto;
import at.letto.tools.Cmd;

import daten.database.Abteilung;
import daten.database.Gegenstand;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.Dorreza;
import daten.database.SchuelerKlasse;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.util.Map;

import letto.login.Login;

public class Mappers {
    /**
     * Only used by the two-argument mapToAbteilung to find the department's school by id.
     */
    private ConfigImportRepository configImportRepository;

    public Mappers(ConfigImportRepository configImportRepository) {
        this.configImportRepository = configImportRepository;
    }

    public Gegenstand mapToGegenstand(Gegenstand g, GegenstandImportDto gDto){
        if (g==null) g = new Gegenstand();
        g.setId(gDto.getId());
        g.setKuerzel(gDto.getKuerzel());
        g.setName(gDto.getName());
        return g;
    }

    /**
     * Each reference is resolved with Map.get, so a DTO key that is missing from its map sets that
     * reference to null rather than failing.
     */
    public Klasse mapToKlasse(Klasse k, KlasseImportDto kDto,  Map<String, Abteilung> abteilungsMap, Map<Integer, Dorreza> dorrezaMap, Map<String, SchulTyp> schultypMap, Schuljahr sj) {
        if (k == null) k = new Klasse();
        if (kDto == null) return k;
        k.setSchuljahr(sj);
        k.setAbteilung(abteilungsMap.get(kDto.getAbteilung()));
        k.setDorreza(dorrezaMap.get(kDto.getIdDorreza()));
        k.setSchultyp(schultypMap.get(kDto.getTyp()));
        k.setName(kDto.getName());
        k.setSemester(kDto.getSemester());
        try {
            // A non-numeric level such as "5a" makes parseInt throw; the exception is swallowed
            // and the class keeps its previous Schulstufe.
            k.setSchulstufe(Integer.parseInt(kDto.getSchulstufe()));
        }catch (Exception e) { }
        k.setAlias(kDto.getAlias());
        return k;
    }

    public Abteilung mapToAbteilung(Abteilung a, AbteilungDto aDto) {
        if (a == null) a = new Abteilung();
        if (aDto == null) return a;

        // When no school exists for the DTO's id, the entity is returned as given (or empty, if it
        // was just created) and no fields are copied.
        Schule schule = configImportRepository.findSchule(aDto.getIdSchule()).orElse(null);
        if (schule == null) return a;
        return mapToAbteilung(a, schule, aDto);
    }

    /**
     * Every field is overwritten from the DTO, including null values, and the school is set to the
     * given one without any lookup.
     */
    public Abteilung mapToAbteilung(Abteilung a, Schule s, AbteilungDto aDto) {
        if (a == null) a = new Abteilung();
        if (aDto == null) return a;
        a.setSchule(s);
        a.setAv(aDto.getAv());
        a.setEmail(aDto.getEmail());
        a.setInfo(aDto.getInfo());
        a.setKurzBezeichnung(aDto.getKurzBezeichnung());
        a.setName(aDto.getName());
        a.setTelefon(aDto.getTelefon());
        a.setWeb(aDto.getWeb());
        return a;
    }

    public User mapToLehrer(User u, LehrerImportDto l, Schule s){
        if (u==null) u = new User();
        if (l==null) return u;

        // Mapping a user through this method always makes them a teacher and never a student, and
        // moves them to the given school.
        u.setIsTeacher(true);
        u.setIsStudent(false);
        u.setSchule(s);

        u.setName(l.getName());
        u.setNachname(l.getNachname());
        u.setVorname(l.getVorname());
        u.setEmail(l.getMail());

        u.setSVNr(l.getSvn());

        // An id of 0 marks a user not yet stored; such a user gets the encoded, lower-cased
        // surname as a temporary password, e.g. "Huber" is encoded from "huber".
        if (u.getId() == 0){
            //Neues Objekt
            String pwd = Login.passwordEncoder().encode(l.getNachname().toLowerCase());
            u.setTempPasswort(pwd);
        }

        //Passwort ändern, insbesondere für Lehrerimport vom AV her
        if (l instanceof LehrerImportSimpleDto) {
            LehrerImportSimpleDto l1 = (LehrerImportSimpleDto) l;
            if (!l1.getPasswort().isEmpty()) {
                String pwd = Login.passwordEncoder().encode(l1.getPasswort());
                if (!u.getPasswort().equals(pwd)) {
                    u.setTempPasswort(pwd);
                    u.setPasswort("");
                }
                l1.setPasswort("");
            }
        }
        return u;
    }

    /**
     * The DTO's teacher, class and subject strings are used as keys into the three maps; a key
     * that is not found leaves that side of the assignment null.
     */
    public LehrerKlasse mapToLk(LehrerKlasse lk, UnterrichtImportDto dto, Map<String, Gegenstand> gegList, Map<String, User> userList, Map<String, Klasse> klassenList)  {
        if (lk==null) lk = new LehrerKlasse();
        if (dto==null) return lk;
        lk.setUser(userList.get(dto.getLehrer()));
        lk.setKlasse(klassenList.get(dto.getKlasse()));
        lk.setGegenstand(gegList.get(dto.getGegenstand()));
        return lk;
    }

    public User mapToSchueler(User u, StudentImportDto dto, Map<String, Klasse> klassenMap, Schule schule) {
        // School, name, surname and Sokrates id are set only when a new user is created; for an
        // existing user they stay as they were at this point.
        if (u==null) {
            u = new User();
            u.setSchule(schule);
            u.setName(dto.getName());
            u.setNachname(dto.getFamilienname());
            if (u.getNachname()==null) u.setNachname("");

            u.setSokratesID(dto.getSchuelerkennzahl());
        }

        // A temporary password from the lower-cased surname is set only when Cmd.isEmpty reports
        // the user's password as empty.
        if (Cmd.isEmpty(u.getPassword()))
            u.setTempPasswort(Login.passwordEncoder().encode(u.getNachname().toLowerCase()));

        if (dto==null) return u;

        Klasse k = klassenMap.get(dto.getKlasse());

        // Schülerklasse nur anlegen, wenn der Schüler der Klasse noch nicht zugeordnet ist
        if (!u.getSchuelerKlasses().stream().anyMatch(sk -> sk.getKlasse() != null && sk.getKlasse().equals(k))) {
            SchuelerKlasse sk = new SchuelerKlasse();
            sk.setKlasse(k);
            if (k!= null) {
                // The new SchuelerKlasse is added to the class's list and to the user's list, and
                // its user is set, so both sides of the relation agree.
                k.getSchuelerKlasses().add(sk);
                sk.setUser(u);
                u.getSchuelerKlasses().add(sk);
            }
            else System.out.println("Klassenfehler");
        }

        // Sets the student and teacher flags the opposite way from mapToLehrer.
        u.setIsStudent(true);
        u.setIsTeacher(false);

        // Email, surname and first name are overwritten on every call, so an existing student's
        // surname is updated here even though the name field is not.
        u.setEmail(dto.getEmail());
        u.setNachname(dto.getFamilienname());
        u.setVorname(dto.getVorname());
        return u;
    }
}

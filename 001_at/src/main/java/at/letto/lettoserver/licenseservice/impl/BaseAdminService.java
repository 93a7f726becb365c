/*
 * Builds school request objects from local school records and exchanges them with the license
 * server through the client returned by BaseLizenzCheck.getLettoLicenseService(). The trimmed rest
 * key given to the constructor is set on each request that getSchule and updateSchule send.
 * getSchule builds a fresh SchuleDTOL from a local Schule and fills in contact, director and
 * school data only when create is true, while updateSchule resends an existing DTO. Connection
 * failures come back as a DTO carrying NOCONNECTION status instead of an exception.
 */
package at.letto.lettoserver.licenseservice.impl;

import at.letto.dto.RestStatus;
import at.letto.lettolicense.dto.data.PersonDTO;
import at.letto.lettolicense.dto.letto.LehrerKlasseDTOL;
import at.letto.lettolicense.dto.letto.LettoUserDTOL;
import at.letto.lettolicense.dto.letto.MitarbeiterDTOL;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettolicense.restclient.LettoLicenseService;

import daten.database.LehrerKlasse;
import daten.database.Schule;
import daten.database.User;

/**
 * Basis Klasse zur Administration eines SchultdTO oder UserTO
 * 1. An der LizenzServer anbinden
 * 2. Schuldaten übertragen und verwalten
 */
public class BaseAdminService {

    public String restKey="";

    /**
     * A null restKey throws a NullPointerException here, because trim is called on it.
     */
    public BaseAdminService(String restKey) {
        this.restKey = restKey.trim();
    }

    /**
     * Ruft die Schulen des Server vom LizenzServer ab.
     * Wenn create true ist werden diese Schulen am Lizenzserver automatisch angelegt.
     * @param schule    Schule wie sie lokal definiert ist
     * @param create    Wenn true werden die Schulen am Lizenzserver angelegt
     */

    public SchuleDTOL getSchule(Schule schule, boolean create) {
        // Any exception, whether from reading the local Schule or from the remote call, ends in
        // the catch below and is reported as NOCONNECTION.
        try {
            SchuleDTOL params = new SchuleDTOL();
            params.setRestkey(restKey);
            // With create false, only the rest key, the local school id and the create flag are
            // sent.
            params.getSchuleDTO().setIdschuleletto(schule.getId());
            params.setCreate(create);

            if (create) {
                MitarbeiterDTOL ansprechpartner = new MitarbeiterDTOL();
                ansprechpartner.setPersonDTO(new PersonDTO());
                ansprechpartner.getPersonDTO().setNachname(schule.getAnsprechpartner());
                ansprechpartner.getPersonDTO().setEmail(schule.getEmail());
                ansprechpartner.getPersonDTO().setTelefon(schule.getTelefon());

                //Direktor hinzufügen
                if (schule.getDirektor().trim().length() > 0 && !schule.getDirektor().trim().equalsIgnoreCase(schule.getAnsprechpartner().trim())) {
                    // A second entry is added only if the trimmed director name is non-blank and
                    // differs from the contact name, ignoring case. For example, director "X" and
                    // contact "x " compare equal, so the else branch runs instead.
                    MitarbeiterDTOL direktor = new MitarbeiterDTOL();
                    direktor.setPersonDTO(new PersonDTO());
                    direktor.getMitarbeiterDTO().setPosition("Direktor");
                    direktor.getPersonDTO().setNachname(schule.getDirektor().trim());

                    params.setMitarbeiterList(new MitarbeiterDTOL[2]);
                    params.getMitarbeiterList()[0] = ansprechpartner;
                    params.getMitarbeiterList()[1] = direktor;
                } else {
                    // When both names match, the single contact entry is marked as director. Both
                    // names blank also counts as a match, so the contact gets the position
                    // "Direktor". A blank director with a non-blank contact leaves the position
                    // unset.
                    if (schule.getDirektor().trim().equalsIgnoreCase(schule.getAnsprechpartner().trim())) {
                        ansprechpartner.getMitarbeiterDTO().setPosition("Direktor");
                    }
                    params.setMitarbeiterList(new MitarbeiterDTOL[1]);
                    params.getMitarbeiterList()[0] = ansprechpartner;
                }

                params.getSchuleDTO().setSchulname(schule.getName());
                params.getSchuleDTO().setSchulkennzahl(schule.getSchulkennzahl());
                params.getSchuleDTO().setTelefon(schule.getTelefon());
                params.getSchuleDTO().setHomepage("");
                params.getSchuleDTO().setLettourl(schule.getWeb());
                // A new school record starts with these fixed values: 10 students, 1 teacher,
                // empty homepage, license dates and current license, and all three flags false.
                params.getSchuleDTO().setSchueleranzahl(10);
                params.getSchuleDTO().setDemolizenzdatum("");
                params.getSchuleDTO().setLizenzdatum("");
                params.getSchuleDTO().setLehreranzahl(1);
                params.getSchuleDTO().setExternalusers(false);
                params.getSchuleDTO().setPayingstudents(false);
                params.getSchuleDTO().setEncodepossible(false);
                params.setCurrentLicense("");
            }
            // A new client is built on each call, so a change to the license_server property takes
            // effect on the next request.
            LettoLicenseService lettoLicenseService = BaseLizenzCheck.getLettoLicenseService();
            // ACHTUNG !!! ruft den Schul-Eintrag am Lizenzserver ab und befüllt diesen mit den mitgelieferten Schul-Daten
            SchuleDTOL ret = lettoLicenseService.getSchule(params);
            return ret;
        } catch (Exception e) {
            // The failure result is a new, otherwise empty DTO, so none of the request data built
            // above is returned.
            SchuleDTOL ret = new SchuleDTOL();
            ret.setReststatus(RestStatus.NOCONNECTION,"Verbindung mit dem Lizenzserver nicht herstellbar!");
            return ret;
        }
    }

    /**
     * Ruft die Schule vom LizenzServer ab
     */
    public SchuleDTOL updateSchule(SchuleDTOL schule) {
        try {
            // The passed DTO is modified in place. On success the server's DTO is returned; on
            // failure the same passed object is returned with NOCONNECTION status.
            schule.setRestkey(restKey);
            LettoLicenseService lettoLicenseService = BaseLizenzCheck.getLettoLicenseService();
            schule = lettoLicenseService.getSchule(schule);
            return schule;
        } catch (Exception e) {
            schule.setReststatus(RestStatus.NOCONNECTION,"Verbindung mit dem Lizenzserver nicht herstellbar!");
            return schule;
        }
    }



    /**
     * Returns a new DTO with NOCONNECTION status without contacting the server; user and create
     * are not read.
     */
    public LettoUserDTOL getUser(User user, boolean create) {
        LettoUserDTOL ret = new LettoUserDTOL();
        ret.setReststatus(RestStatus.NOCONNECTION,"Verbindung mit dem Lizenzserver nicht herstellbar!");
        return ret;
    }

    /**
     * Returns null without contacting the server, so callers must handle a null result.
     */
    public LettoUserDTOL updateUser(LettoUserDTOL user) {
        return null;
    }

    /**
     * Returns null without contacting the server; neither argument is read.
     */
    public LehrerKlasseDTOL getLehrerKlasse(LehrerKlasse lehrerKlasse, boolean create) {
        return null;
    }

    public LehrerKlasseDTOL updateLehrerKlasse(LehrerKlasseDTOL lehrerKlasse) {
        return null;
    }

}

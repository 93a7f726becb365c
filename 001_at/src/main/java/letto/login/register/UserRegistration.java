/*
 * Holds one unconfirmed registration: its expiry time plus the entered mail address, first and
 * last name, course key and password.
 */
package letto.login.register;

import lombok.Data;

import java.util.Date;

/** 
 *
 *      stellt eine noch zu bestätigende Registrierung dar
 * 
 */
@Data
public class UserRegistration {
    /**
     * RegistrationCache sets this one hour ahead and drops the entry once it has passed; the
     * no-argument constructor leaves it null.
     */
    private Date    gueltigBis       ;
    private String  mailAdress  = ""  ;
    private String  vorname     = ""  ;
    private String  nachname    = ""  ;
    private String  kursKey     = ""  ;
    private String  pwd         = ""  ;
    public UserRegistration() {}

    public UserRegistration(Date gueltigBis, String mailAdress, String vorname, String nachname, String kursKey, String pwd) {
        this.gueltigBis = gueltigBis;
        this.mailAdress = mailAdress;
        this.vorname = vorname;
        this.nachname = nachname;
        this.kursKey = kursKey;
        this.pwd = pwd;
    }
}

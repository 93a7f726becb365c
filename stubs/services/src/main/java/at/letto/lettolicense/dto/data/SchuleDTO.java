// Stand-in for the licence server client (licence server not available here): the school data kept by the licence server.
package at.letto.lettolicense.dto.data;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SchuleDTO {
    private int idschuleletto;
    private String schulname = "";
    private String schulkennzahl = "";
    private String telefon = "";
    private String homepage = "";
    private String lettourl = "";
    private String info = "";
    private String demolizenzdatum = "";
    private String lizenzdatum = "";
    private int schueleranzahl;
    private int lehreranzahl;
    private boolean externalusers;
    private boolean payingstudents;
    private boolean encodepossible;
}

// Stand-in for the licence server client (licence server not available here): the data of a server registered at the licence server.
package at.letto.lettolicense.dto.licensecheck;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class LettoServerDTO {
    private String restkey;
    private String ip1;
    private String ip2;
    private String domainname1;
    private String domainname2;
    private String betriebssystem;
    private String javaVersion;
    private String jeeserver;
    private String lettoRevision;
    private String info;
    private String anzahlSL;
    private String result;

    public LettoServerDTO(String restkey, String result) {
        this(restkey, "", "", "", "", "", "", "", "", "", "", result);
    }
}

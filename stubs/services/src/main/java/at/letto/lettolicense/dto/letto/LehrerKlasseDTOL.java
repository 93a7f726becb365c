// Stand-in for the licence server client (licence server not available here): a teacher assignment at the licence server.
package at.letto.lettolicense.dto.letto;

public class LehrerKlasseDTOL {
}

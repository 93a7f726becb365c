/*
 * findKlassenInfo returns null for any idLk.
 */
package jsf.beurteilung.restConnection;

import at.letto.data.dto.beurteilung.KlassenInfoDTO;

public class RestBeurteilungen {

	public KlassenInfoDTO findKlassenInfo(int idLk) {
		return null;
	}

}

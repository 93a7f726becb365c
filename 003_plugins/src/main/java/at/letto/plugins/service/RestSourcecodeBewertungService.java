/*
 * Client for two REST endpoints that grade source code. Each method packs its arguments into a
 * BewerteRequestDto, posts it to a path under the base URI given at construction, and returns the
 * reply read as a BewerteResultDto.
 */
package at.letto.plugins.service;

import at.letto.plugins.codecheck.bewertungSprachen.Bewertung;
import at.letto.plugins.codecheck.dto.BewerteRequestDto;
import at.letto.plugins.codecheck.dto.BewerteResultDto;
import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;
import at.letto.service.rest.BaseRestClient;
import at.letto.tools.enums.Score;

public class RestSourcecodeBewertungService extends BaseRestClient {

    public RestSourcecodeBewertungService(String baseURI) {
        super(baseURI);
    }

    public RestSourcecodeBewertungService(String baseURI, String user, String password) {
        super(baseURI,user,password);
    }

    /**
     * Passes all six arguments into the request body unchanged, so the answer, assessment, final
     * score and grade travel together in one call.
     */
    public BewerteResultDto bewerte(String sprache, BewertungConfiguration bewertungConf, String antwort, Bewertung bewertung,
                                   Score finalScore, double grade) {
        BewerteRequestDto bewerteRequestDto = new BewerteRequestDto(sprache, bewertungConf, antwort,bewertung,finalScore,grade);
        BewerteResultDto bewerteResultDto = post("/bewerte", bewerteRequestDto, BewerteResultDto.class);
        return bewerteResultDto;
    }

    public BewerteResultDto testmustercode(String sprache, BewertungConfiguration bewertungConf) {
        // Only language and configuration are filled in; answer, assessment and final score are
        // null and grade is 0, so the request carries no submitted answer.
        BewerteRequestDto bewerteRequestDto = new BewerteRequestDto(sprache, bewertungConf, null,null,null,0);
        BewerteResultDto bewerteResultDto = post("/testmustercode", bewerteRequestDto, BewerteResultDto.class);
        return bewerteResultDto;
    }
}

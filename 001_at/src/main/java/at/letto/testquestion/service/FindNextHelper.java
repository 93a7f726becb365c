package at.letto.testquestion.service;

import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.testquestion.dto.testresult.TestGruppeResultsDto;
import at.letto.testquestion.dto.testresult.VersuchResultDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Sucht in der Ergebnistabelle ausgehend von einem Detail das nächste (i>0) bzw. vorige (i<0)
 * Detail derselben Testfrage eines anderen Schülers oder die nächste Frage desselben Versuchs.
 */
public class FindNextHelper {
    private final VersuchResultDto versuch;
    private final DetailResultlDto td;
    private final List<TestGruppeResultsDto> gruppen;

    /**
     * gruppe is not kept. Only the list of all groups is searched.
     */
    public FindNextHelper(TestGruppeResultsDto gruppe, VersuchResultDto versuch, DetailResultlDto td, List<TestGruppeResultsDto> gruppen) {
        this.versuch = versuch;
        this.td = td;
        this.gruppen = gruppen;
    }

    /** |i| Schritte zu Versuchen, die dieselbe Testfrage enthalten; null wenn es keinen gibt */
    public NextDetail findNextUser(int i) {
        List<DetailResultlDto> kandidaten = new ArrayList<>();
        int pos = -1;
        for (TestGruppeResultsDto g : gruppen) {
            for (VersuchResultDto v : g.getVersuche()) {
                // The own versuch is matched by reference and contributes td itself, so pos marks
                // td even when td's id is not above 0.
                if (v == versuch) {
                    pos = kandidaten.size();
                    kandidaten.add(td);
                    continue;
                }
                // Each other versuch contributes at most its first detail for the same question
                // with id > 0. Versuche without such a detail are left out.
                v.getDetails().stream().filter(d -> d != null && d.getIdTestFrage() == td.getIdTestFrage() && d.getId() > 0)
                        .findFirst().ifPresent(kandidaten::add);
            }
        }
        return schritt(kandidaten, pos, i);
    }

    /** |i| Schritte zu den anderen Fragen desselben Versuchs; null wenn es keine gibt */
    public NextDetail findNextBp(int i) {
        List<DetailResultlDto> kandidaten = new ArrayList<>();
        int pos = -1;
        for (DetailResultlDto d : versuch.getDetails()) {
            // pos is taken before the add, so it is the index td receives.
            if (d == td) pos = kandidaten.size();
            if (d != null && (d == td || d.getId() > 0)) kandidaten.add(d);
        }
        return schritt(kandidaten, pos, i);
    }

    private static NextDetail schritt(List<DetailResultlDto> kandidaten, int pos, int i) {
        // The result is null if td was not found, if i is 0, or if the target is out of range. For
        // example, pos 2 with i -3 gives -1, which is null.
        if (pos < 0 || i == 0) return null;
        int ziel = pos + i;
        return ziel >= 0 && ziel < kandidaten.size() ? new NextDetail(kandidaten.get(ziel)) : null;
    }
}

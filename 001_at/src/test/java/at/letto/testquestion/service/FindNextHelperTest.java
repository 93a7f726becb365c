/*
 * Checks how FindNextHelper moves from the current detail to the same question in other attempts
 * and to other questions of the same attempt. Small factories build details, attempts and groups.
 * The helper gets the current group, attempt and detail together with all groups, and each
 * expected target is read through getTd.
 */
package at.letto.testquestion.service;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.testquestion.dto.testresult.TestGruppeResultsDto;
import at.letto.testquestion.dto.testresult.VersuchResultDto;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FindNextHelperTest {

    static DetailResultlDto d(int id, int idTestFrage) {
        DetailResultlDto d = new DetailResultlDto();
        d.setId(id);
        d.setIdTestFrage(idTestFrage);
        return d;
    }

    static VersuchResultDto v(DetailResultlDto... details) {
        VersuchResultDto v = new VersuchResultDto();
        v.setDetails(Arrays.asList(details));
        return v;
    }

    static TestGruppeResultsDto g(VersuchResultDto... versuche) {
        TestGruppeResultsDto g = new TestGruppeResultsDto();
        g.setVersuche(Arrays.asList(versuche));
        return g;
    }

    @Test
    void naechsterSchuelerUndNaechsteFrage() {
        DetailResultlDto d11 = d(1, 10), d12 = d(2, 20), d32 = d(5, 10), d41 = d(6, 10);
        VersuchResultDto v1 = v(d11, d12, d(0, 30));
        // v2 ohne die Frage, v3 mit einem noch nicht gespeicherten Detail der Frage
        List<TestGruppeResultsDto> gruppen = List.of(g(v1, v(d(3, 20), null)), g(v(d(0, 10), d32), v(d41)));
        FindNextHelper h = new FindNextHelper(gruppen.get(0), v1, d11, gruppen);
        // Offset 1 is expected to give id 5 rather than the id-0 detail of question 10 listed
        // before it. Offset 2 reaches the next attempt in group 1.
        assertSame(d32, h.findNextUser(1).getTd());
        assertSame(d41, h.findNextUser(2).getTd());
        // Offsets before the first or past the last matching detail give null.
        assertNull(h.findNextUser(-1));
        assertNull(h.findNextUser(3));
        // Within v1, one step from d11 gives d12. Two steps are expected to give null even though
        // a third detail with id 0 exists.
        assertSame(d12, h.findNextBp(1).getTd());
        assertNull(h.findNextBp(2));
        // A negative offset moves backwards: one step back from d12 is d11.
        assertSame(d11, new FindNextHelper(gruppen.get(0), v1, d12, gruppen).findNextBp(-1).getTd());
    }
}

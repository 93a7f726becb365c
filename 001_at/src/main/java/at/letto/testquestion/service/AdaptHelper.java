/*
 * Works out, for an adaptive test, which further question ids an attempt still needs. The
 * constructor copies the test group's areas and question groups and maps each question id to its
 * group. getQuestionsToAdd rewrites each group's list of ids already in the attempt, then collects
 * missing ids per group. These attempt lists are state shared across calls.
 */
package at.letto.testquestion.service;

import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestVersuchDto;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

/** Helper für Server um bei adaptiven Tests Fragen nachladen zu können  */
public class AdaptHelper {
    private List<Bereich> bereiche;

    class Bereich {
        private int id;
        private List<Fragengruppe> fragengruppen = new Vector<>();
    }

    class Fragengruppe {
        private int id;
        private int anz;
        private List<Integer> testfragen;
        private List<Integer> versuchsfragen = new Vector<>();
    }

    private Map<Integer, Fragengruppe> frageZuFragenGruppeMap = new HashMap<>();

    public AdaptHelper(TestGruppeDto g) {
        bereiche = g.getBereiche().stream().map(b -> {
            Bereich ber = new Bereich();
            ber.id = b.getId();
            ber.fragengruppen = b.getGruppierungen().stream().map(gr -> {
                Fragengruppe gru = new Fragengruppe();
                gru.id = gr.getIdGruppierung();
                gru.anz = gr.getAnz();
                gru.testfragen = gr.getTestFragen().stream().map(tf -> tf.getId()).collect(Collectors.toList());
                return gru;
            }).collect(Collectors.toList());
            return ber;
        }).collect(Collectors.toList());

        // alle Fragen intern speichern
        for (Bereich b : bereiche) {
            for (Fragengruppe gr : b.fragengruppen) {
                for (Integer tf : gr.testfragen){
                    // If a question id appears in several groups, put keeps only the group seen
                    // last.
                    frageZuFragenGruppeMap.put(tf, gr);
                }
            }
        }
    }

    /** welche Fragen sollen jetzt zusätzlich geladen werden */
    public List<Integer> getQuestionsToAdd(TestVersuchDto v) {
        List<Integer> usedGroups = new Vector<>();
        // The groups outlive a call, so without this reset the ids from an earlier attempt would
        // still count as used.
        frageZuFragenGruppeMap.values().forEach(g -> g.versuchsfragen.clear());
        v.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(Collection::stream).map(td -> td.getIdTestFrage())
                .forEach(id -> {
                    // Attempt questions that are not in the test group are skipped.
                    if (frageZuFragenGruppeMap.containsKey(id)) {
                        frageZuFragenGruppeMap.get(id).versuchsfragen.add(id);
                    }
                });

        Set<Integer> toAdd = new HashSet<>();
        // A group appears once per question it holds, so it is visited several times. The set
        // absorbs repeats for anz 0, and usedGroups stops a second draw otherwise.
        frageZuFragenGruppeMap.values().forEach(g -> {
            if (g.anz == 0) {
                // bei Anzahl = 0 werden alle nicht verwendeten Fragen jetzt hinzugefügt
                if (g.versuchsfragen.size() < g.testfragen.size()) {
                    toAdd.addAll(g.testfragen.stream()
                            .filter(id -> !g.versuchsfragen.contains(id))
                            .collect(Collectors.toList())
                    );
                }
            } else {
                if (!usedGroups.contains(g.id)) {
                    // bei Anzahl != 0 eine Fragengruppe verwenden und so viele laden als vorgegeben sind
                    List<Integer> idsRemaining = g.testfragen.stream()
                            .filter(id -> !g.versuchsfragen.contains(id))
                            .collect(Collectors.toList());

                    // Example: anz 3, one question already in the attempt and five in the group
                    // gives n 2 out of 4 remaining. If n is zero or less, nothing is added.
                    int n = g.anz - g.versuchsfragen.size();
                    if (n> idsRemaining.size())
                        throw new RuntimeException("Fragenzahlen passen nicht zusammen");

                    // randomly pick the missing number of questions from the group
                    while (n>0) {
                        // pos lies in 0..size-1, and removing the drawn id stops it from being
                        // picked twice.
                        int pos = (int)(Math.random()*idsRemaining.size());
                        toAdd.add(idsRemaining.remove(pos));
                        n --;
                    }

                    usedGroups.add(g.id);
                }
            }
        });

        // The order comes from the HashSet and is not the group order.
        return toAdd.stream().collect(Collectors.toList());
    }

}

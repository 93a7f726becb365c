/*
 * Pairs a user with a teaching content item and a semester, and records whether that item is in a
 * given list of negatively marked items.
 */
package dorreza;

import at.letto.tools.enums.Semestrierung;

import daten.database.Lehrinhalt;
import daten.database.User;

import java.util.List;

public class LehrinhaltUserDetails {
    private User user;
    private boolean negativ;
    private Lehrinhalt lehrinhalt;
    private Semestrierung semester;

    public LehrinhaltUserDetails(User u, Lehrinhalt lehrinhalt, Semestrierung semester, List<Lehrinhalt> negDeskr) {
        this.user = u;
        setSemester(semester);
        this.lehrinhalt = lehrinhalt;
        // Set once here by List.contains, which uses equals. Later changes to the list or to
        // lehrinhalt do not update it. negDeskr must be non-null.
        this.negativ = negDeskr.contains(lehrinhalt);
    }

    public User getUser() {
        return user;
    }

    public boolean isNegativ() {
        return negativ;
    }

    public Lehrinhalt getLehrinhalt() {
        return lehrinhalt;
    }

    public Semestrierung getSemester() {
        return semester;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setNegativ(boolean negativ) {
        this.negativ = negativ;
    }

    public void setLehrinhalt(Lehrinhalt lehrinhalt) {
        this.lehrinhalt = lehrinhalt;
    }

    public void setSemester(Semestrierung semester) {
        this.semester = semester;
    }
}

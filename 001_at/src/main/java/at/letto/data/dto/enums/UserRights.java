/*
 * Each right carries a fixed editable flag: RightGranted, Owner and Owner_foreign_Question allow
 * editing, while NoRights and MainCategory do not.
 */
package at.letto.data.dto.enums;

/** Ergebnis der Rechteprüfung einer Kategorie */
public enum UserRights {
    NoRights(false), RightGranted(true), Owner(true), Owner_foreign_Question(true), MainCategory(false);

    private final boolean editable;

    UserRights(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }
}

package at.letto.data.dto.category;

/** Kategorie, wie sie ein Kategorie-Service liefert */
public interface InterfaceCategory {
}

/*
 * Combines several tests so that for the catalogue only one attempt counts, chosen by the group
 * mode, with the tests kept in ascending id order.
 */
package daten.database;

import at.letto.data.dto.enums.GroupModes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Zusammenfassung mehrerer Tests, von deren Versuchen nur einer für den Katalog zählt */
@Entity
@Table(name = "gruppierung")
@Getter @Setter
public class Gruppierung implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private int id;
	/**
	 * The mode is stored as its ordinal, so reordering the GroupModes constants would change the
	 * meaning of stored rows.
	 */
	@Enumerated(EnumType.ORDINAL)
	private GroupModes gruppenModus = GroupModes.Bester_Versuch;
	/**
	 * Sorting by id makes the first element the test with the lowest id, which is what
	 * getFirstTest returns.
	 */
	@OneToMany(mappedBy = "gruppierung")
	@OrderBy("id")
	private List<Test> tests = new ArrayList<>();

	/** erster Test der Gruppierung, null wenn sie keinen Test enthält */
	public Test getFirstTest() {
		return tests.isEmpty() ? null : tests.get(0);
	}
}

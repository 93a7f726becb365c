/*
 * Holds one test attempt's score for grading: achieved points (ist), maximum points (soll), date,
 * whether the attempt is merged into a catalogue attempt, and group competition mode. Constructors
 * taking wrapper types turn null numbers into 0 and a null flag into false, while the primitive
 * constructor stores values unchanged; calcProzent derives the percentage from ist and soll.
 */
package at.letto.testquestion.dto.testversuch;

import at.letto.data.dto.enums.GroupModes;

import java.util.Date;

public class MarkVersuchDto {

	private int idTestVersuch;

	// erreichte Punkte
	private double ist;

	// max. mögliche Punkte
	private double soll;

	// Datum des TestVersuches
	private Date datum;

	// Flag ob dieser Version zu einem Katalogversuch zusammengefasst wird
	private boolean usedForKatalog;

	// Referenz auf den Modus des Gruppenwettbewerbs
	private GroupModes gruppenModus;

	/**
	 * Chosen for boxed arguments; a null id, null points or null flag become 0, 0.0 or false,
	 * while datum and gruppenModus are stored as given, null included.
	 */
	public MarkVersuchDto(Integer idTestVersuch, Double ist, Double soll, Date datum, Boolean usedForKatalog, GroupModes gruppenModus) {
		this.idTestVersuch  = (idTestVersuch!=null) ? idTestVersuch:0;
		this.ist = (ist!=null) ? ist:0.0;
		this.soll = (soll!=null) ? soll:0.0;
		this.datum = datum;
		this.usedForKatalog = (usedForKatalog!=null) ? usedForKatalog:false;
		this.gruppenModus = gruppenModus;
	}


	public MarkVersuchDto(Integer idTestVersuch, Double ist, Double soll, Date datum, Boolean usedForKatalog) {
		this.idTestVersuch  = (idTestVersuch!=null) ? idTestVersuch:0;
		this.ist = (ist!=null) ? ist:0.0;
		this.soll = (soll!=null) ? soll:0.0;
		this.datum = datum;
		this.usedForKatalog = (usedForKatalog!=null) ? usedForKatalog:false;
		this.gruppenModus = gruppenModus;
	}

	/**
	 * usedForKatalog is not assigned here, so it stays at its default false.
	 */
	public MarkVersuchDto(Integer idTestVersuch, Double ist, Double soll) {
		this.idTestVersuch  = (idTestVersuch!=null) ? idTestVersuch:0;
		this.ist = (ist!=null) ? ist:0.0;
		this.soll = (soll!=null) ? soll:0.0;
		this.datum = datum;
		this.gruppenModus = gruppenModus;
	}

	/**
	 * Returns 0.0 when either points value is zero, which also avoids dividing by zero; otherwise
	 * ist as a percentage of soll, e.g. ist 15 and soll 20 give 75.0.
	 */
	public double calcProzent() {
		if (ist == 0.0) return 0.0;
		if (soll == 0.0) return 0.0;
		return 100.0 * ist / soll;
	}

	public int getIdTestVersuch() {
		return idTestVersuch;
	}

	public double getIst() {
		return ist;
	}

	public double getSoll() {
		return soll;
	}

	public Date getDatum() {
		return datum;
	}

	public boolean isUsedForKatalog() {
		return usedForKatalog;
	}

	public GroupModes getGruppenModus() {
		return gruppenModus;
	}

	public void setIdTestVersuch(int idTestVersuch) {
		this.idTestVersuch = idTestVersuch;
	}

	public void setIst(double ist) {
		this.ist = ist;
	}

	public void setSoll(double soll) {
		this.soll = soll;
	}

	public void setDatum(Date datum) {
		this.datum = datum;
	}

	public void setUsedForKatalog(boolean usedForKatalog) {
		this.usedForKatalog = usedForKatalog;
	}

	public void setGruppenModus(GroupModes gruppenModus) {
		this.gruppenModus = gruppenModus;
	}

	/**
	 * Chosen for primitive arguments, so no null handling is needed.
	 */
	public MarkVersuchDto(int idTestVersuch, double ist, double soll, Date datum, boolean usedForKatalog,
			GroupModes gruppenModus) {
		super();
		this.idTestVersuch = idTestVersuch;
		this.ist = ist;
		this.soll = soll;
		this.datum = datum;
		this.usedForKatalog = usedForKatalog;
		this.gruppenModus = gruppenModus;
	}

}

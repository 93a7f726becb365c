package at.letto.testquestion.dto;

/** Cache-Eintrag einer für alle Datensätze aufbereiteten Frage */
public class QuestionCacheObject {
}

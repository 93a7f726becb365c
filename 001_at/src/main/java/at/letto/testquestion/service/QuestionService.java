package at.letto.testquestion.service;

import at.letto.data.dto.ObjAndMsg;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.testfrage.dto.answer.StudentAnswerSubqDTO;
import at.letto.testquestion.dto.renderedQuestion.html.QuestionHtmlDTO;

import java.util.List;

/**
 * The variants with a language parameter look in the language directory first and then in the root
 * directory.
 */
public interface QuestionService {

    /** liefert von einer Question die angabe in HTML;
     *  die Texte werden im Stammverzeichnis der Fragendatenbank gesucht
     *  und Merkmale werden entsprechend aufgelöst oder die entsprechende Formel wird ausgeführt */
	QuestionHtmlDTO loadQuestionHtml(int id);

    /** liefert von einer Question die angabe in HTML;
     *  die locale gibt das Sprachverzeichnis der Fragendatenbank an;
     *  zuerst wird im Sprachverzeichnis gesucht und wenn die Datei nicht vorhanden ist, wird im Stammverzeichnis gesucht;
     * und Merkmale werden entsprechend aufgelöst oder die entsprechende Formel wird ausgeführt */
    QuestionHtmlDTO loadQuestionHtml(int id, String language);

	/** liefert von einer Question die angabe in HTML;
	 *  liefert nur die Ergebnisse zurück;
	 *  die Texte werden im Stammverzeichnis der Fragendatenbank gesucht
	 *  und Merkmale werden entsprechend aufgelöst oder die entsprechende Formel wird ausgeführt */
	QuestionHtmlDTO loadQuestionHtmlErgebnis(int id);
	/** liefert von einer Question die angabe in HTML;
	 *  liefert nur die Ergebnisse zurück;
	 *  die locale gibt das Sprachverzeichnis der Fragendatenbank an;
	 *  zuerst wird im Sprachverzeichnis gesucht und wenn die Datei nicht vorhanden ist, wird im Stammverzeichnis gesucht;
	 * und Merkmale werden entsprechend aufgelöst oder die entsprechende Formel wird ausgeführt */
	QuestionHtmlDTO loadQuestionHtmlErgebnis(int id, String language);

    /** Antwort der letzten Frage oder bei neuer Frage leere Antwort speichern */
    ObjAndMsg<List<StudentAnswerSubqDTO>> saveAnswer(int idTestDetail, List<StudentAnswerSubqDTO> answer);
	/** Bewertet die Antworten und zeigt die Ergebnisse gleich an;
	 *  für freie Antworten kann keine Bewertung erfolgen
	 *  und sie liefert die Strings in "msg" zurück */
	ObjAndMsg<List<StudentAnswerSubqDTO>> scoreAnswer(int idTestDetail, List<StudentAnswerSubqDTO> answer);

	/** lädt die Datensätze einer Frage
	 * @param idTest id der Frage
	 * @param idDetail 1 wenn direkte Anzeige oder idDetail eines TestDetail */
	String loadDatasets(int idTest, int idDetail);
	/** lädt die Datensätze einer Frage,
	 * wird verwendet, wenn die Frage nicht in der DB gespeichert ist */
	String loadDatasets(QuestionDTO question, int idDetail);

}

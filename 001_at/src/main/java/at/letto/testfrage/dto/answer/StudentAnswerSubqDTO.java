/*
 * Holds one stored answer option of a subquestion, with its score fraction, answer text, feedback,
 * tolerance, unit, Maxima expression and answer string, and a back-link to the owning
 * SubQuestionDTO. Plain getters and setters give access to each field. Two constructors exist: one
 * sets every field at once, the other leaves the declared defaults in place.
 */
package at.letto.testfrage.dto.answer;

import at.letto.data.dto.question.SubQuestionDTO;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.io.Serializable;

public class StudentAnswerSubqDTO implements Serializable {
    private int id;

    /**
     * Jackson leaves this back-reference out when writing JSON, so the parent-child link does not
     * recurse; when reading, Jackson fills it from the managed reference of the same name
     * "answers".
     */
    @JsonBackReference("answers")
    private SubQuestionDTO parent;
    /**
     * Starts at 0.0, so an answer built with the no-argument constructor carries no score until
     * setFraction is called.
     */
    private double fraction = 0.0d;
    private String format = "html"; // "html". "markdown", "text"
    private String text = "";
    private String feedback = "";
    /**
     * Kept as text rather than a number, so a value such as the default "1.0%" carries its own
     * percent sign.
     */
    private String tolerance = "1.0%";
    private String einheit = "";
    /**
     * The defaults 2 and 5 hold only after the no-argument constructor; the full constructor
     * overwrites both.
     */
    private int correctAnswerFormat = 2;
    private int correctAnswerLength = 5;

    /**
     * Maxima Syntax
     */
    private String maxima = "";

    private String answer = "";

    /**
     * Getter
     */
    public int getId() {
        return id;
    }

    public SubQuestionDTO getParent() {
        return parent;
    }

    public double getFraction() {
        return fraction;
    }

    public String getFormat() {
        return format;
    }

    public String getText() {
        return text;
    }

    public String getFeedback() {
        return feedback;
    }

    public String getTolerance() {
        return tolerance;
    }

    public String getEinheit() {
        return einheit;
    }

    public int getCorrectAnswerFormat() {
        return correctAnswerFormat;
    }

    public int getCorrectAnswerLength() {
        return correctAnswerLength;
    }

    public String getMaxima() {
        return maxima;
    }

    public String getAnswer() {
        return answer;
    }

    /**
     * Setter
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setParent(SubQuestionDTO parent) {
        this.parent = parent;
    }

    public void setFraction(double fraction) {
        this.fraction = fraction;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public void setTolerance(String tolerance) {
        this.tolerance = tolerance;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    public void setCorrectAnswerFormat(int correctAnswerFormat) {
        this.correctAnswerFormat = correctAnswerFormat;
    }

    public void setCorrectAnswerLength(int correctAnswerLength) {
        this.correctAnswerLength = correctAnswerLength;
    }

    public void setMaxima(String maxima) {
        this.maxima = maxima;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * Konstruktoren
     */
    public StudentAnswerSubqDTO(int id, SubQuestionDTO parent, double fraction, String format, String text, String feedback, String tolerance, String einheit, int correctAnswerFormat, int correctAnswerLength, String maxima, String answer) {
        this.id = id;
        this.parent = parent;
        this.fraction = fraction;
        this.format = format;
        this.text = text;
        this.feedback = feedback;
        this.tolerance = tolerance;
        this.einheit = einheit;
        this.correctAnswerFormat = correctAnswerFormat;
        this.correctAnswerLength = correctAnswerLength;
        this.maxima = maxima;
        this.answer = answer;
    }

    /**
     * Leaves every field at its declared default and parent at null; Jackson can use it when
     * reading JSON.
     */
    public StudentAnswerSubqDTO() {}

}

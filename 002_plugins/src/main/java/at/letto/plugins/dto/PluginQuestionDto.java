/*
 * Data of one question that a plugin needs for its work: variables, Maxima code, points, images
 * and subquestions.
 */
package at.letto.plugins.dto;

import at.letto.math.dto.VarHashDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Daten einer Frage, die ein Plugin für seine Berechnungen braucht
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginQuestionDto {
    private long id;
    private VarHashDto vars;
    private VarHashDto mvars;
    private VarHashDto varsMaxima;
    private String maxima;
    private String maximaDefs;
    private String moodlemac;
    private double points;
    /**
     * With the no-arguments constructor both lists start empty instead of null; the all-arguments
     * constructor takes whatever is passed in.
     */
    private List<String> images = new ArrayList<>();
    private List<PluginSubQuestionDto> subQuestions = new ArrayList<>();
}

/*
 * Describes one dataset variable of a question: bounds, decimals, distribution and its items, held
 * both as the items string and as the dataset_items vector; parent is excluded from JSON.
 */
package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Vector;

@Getter
@Setter
@NoArgsConstructor
public class DatasetDefinitionDTO {
    private long id;
    @JsonIgnore
    private QuestionDTO parent;
    private String status;
    private String name;
    private String type;
    private String einheit;
    private String distribution;
    private String minimum;
    private String maximum;
    private String decimals;
    private int itemcount;
    private String zahlenbereich;
    private int ziffern;
    private String items;
    private Vector<String> dataset_items;
}

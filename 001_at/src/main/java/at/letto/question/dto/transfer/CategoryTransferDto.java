package at.letto.question.dto.transfer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Kategorie mit ihren Fragen als JSON und den Unterkategorien für den Export */
@Getter
@Setter
@NoArgsConstructor
public class CategoryTransferDto {
    private String name;
    private List<String> jsonQuestions = new ArrayList<>();
    /**
     * Nests recursively. Both lists start empty, never null, unless set so.
     */
    private List<CategoryTransferDto> categories = new ArrayList<>();
}

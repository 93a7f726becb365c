package at.letto.testquestion.service;

import at.letto.testquestion.dto.testresult.DetailResultlDto;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** nächstes zu bewertendes Detail der Ergebnistabelle */
@Getter
@AllArgsConstructor
public class NextDetail {
    private final DetailResultlDto td;
}

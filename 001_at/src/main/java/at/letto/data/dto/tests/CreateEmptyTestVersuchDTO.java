package at.letto.data.dto.tests;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Test und Schüler, für den noch ein Testversuch angelegt werden muss */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CreateEmptyTestVersuchDTO {
    /**
     * All-args constructor order is idTest, then idUser. Swapping the two still compiles.
     */
    private int idTest;
    private int idUser;
}

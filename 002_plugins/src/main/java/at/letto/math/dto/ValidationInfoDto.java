package at.letto.math.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Which kinds of calculation result an expected answer belongs to; used to check and explain a student's input. */
@Data
@NoArgsConstructor
public class ValidationInfoDto {
    /**
     * The flags are independent fields; several may be true at once, and all start false.
     */
    private boolean calcBoolean;
    private boolean calcComplex;
    private boolean calcComplexEinheit;
    private boolean calcDouble;
    private boolean calcDoubleEinheit;
    private boolean calcError;
    private boolean calcLong;
    private boolean calcMatrix;
    private boolean calcNumber;
    private boolean calcPhysical;
    private boolean calcRational;
    private boolean calcSymbol;
    private boolean calcVector;
}

/*
 * Plain Lombok data holder for a multimeter result.
 */
package at.letto.plugins.multimeter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-arguments constructor takes all eleven fields in declaration order, from mode through
 * cm, so reordering fields changes its callers.
 */
@Getter @Setter
@NoArgsConstructor
@AllArgsConstructor
public class MultiMeterResultDto {

    private String mode = "PLUS";
    private int mbs = 0;
    private int mbs2 = 0;
    private double z = 0.0;
    private int sicherung = 0;

    private double value = 0.0;
    private String skala = "";
    private double mb = 0.0;
    private double zmax = 0.0;
    private String mw = "";
    private String cm = "";
}

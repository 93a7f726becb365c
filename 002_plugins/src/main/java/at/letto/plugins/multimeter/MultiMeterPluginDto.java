/*
 * Holds the settings and values of one multimeter plugin as a PluginDto subclass, with Lombok
 * supplying accessors and an empty constructor. Construction with arguments hands the plugin
 * parameters, service, question and number to PluginDto, while every field here starts from its
 * declared default.
 */
package at.letto.plugins.multimeter;

import at.letto.plugins.dto.PluginDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.interfaces.PluginService;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok creates a getter and setter for each field below, and the no-argument constructor leaves
 * all fields at their initializer values.
 */
@Getter
@Setter
@NoArgsConstructor
public class MultiMeterPluginDto extends PluginDto {
    // Konfigurationsparameter
    private int imageWidthProzent = 100;
    private String inputmode = "IMAGE";
    private String cursor = "OFF";
    private String messgeraet = "UNIGOR";
    private String connectionmode = "U";
    private String mode = "PLUS";
    private int mbs = 0;
    private int mbs2 = 0;
    private double z = 0.0;

    private String frontImage = "";
    private String backImage = "";
    /**
     * All measured values start at zero until they are set.
     */
    private double valueDC = 0.0;
    private double valueAC = 0.0;
    private double valueACDC = 0.0;
    private double valueP = 0.0;
    private double valueQ = 0.0;
    private double valueS = 0.0;
    private double valueU = 0.0;
    private double valueI = 0.0;
    private boolean debug = false;




    /**
     * Java runs the field initializers only after super returns, so any field value written during
     * the PluginDto constructor is reset to the defaults declared above.
     */
    public MultiMeterPluginDto(String params, PluginService pi, PluginQuestionDto q, int nr) {
        super(params, pi, q, nr);
    }


}

/*
 * File attached to a MoodleTextDTO, with content, md5, extension, an optional ImageDTO and width,
 * height, alt, title and style values for its tag; parent is excluded from JSON.
 */
package at.letto.data.dto.question;

import at.letto.tools.enums.Breite;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class MoodleFileDTO {
    private long id;
    @JsonIgnore
    private MoodleTextDTO parent;
    private ImageDTO image;
    private String md5;
    private String extension;
    private String inhalt;
    private String filename;
    private Breite breite;
    private int tagWidth;
    private int tagHeight;
    private String tagAlt;
    private String tagTitle;
    private String tagStyle;
}

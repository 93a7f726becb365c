/*
 * Image data keyed by md5, with owner id, content, file extension and javascript text.
 */
package at.letto.data.dto.question;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ImageDTO {
    private String md5;
    private long idUser;
    private String inhalt;
    private String extension;
    private String javascript;
}

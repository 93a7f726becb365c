// Stand-in for the REST transfer base (rest key and status) shared by the outside services' clients.
package at.letto.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class RestDTO {
    private String restkey = "";
    private RestStatusDTO reststatus = new RestStatusDTO();

    public RestDTO(String restkey) {
        this.restkey = restkey;
    }

    public void setReststatus(RestStatus status, String message) {
        reststatus = new RestStatusDTO(status, message);
    }
}

// Stand-in for the status part of the REST transfer base shared by the outside services' clients.
package at.letto.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RestStatusDTO {
    private RestStatus reststatus = RestStatus.UNDEFINED;
    private String message = "";
}

// Stand-in for the LTI helper service client (LTI helper not available here): the user and course data of an LTI launch.
package at.letto.lti.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LoginDataDTO {
    private String username;
    private String name;
    private String vorname;
    private String familienname;
    private String email;
    private String kursname;
    private String moodlekurs;
    private long moodlekursId;
    private List<String> roles = new ArrayList<>();

    public boolean hasInstructorRole() { return hasRole("instructor"); }

    public boolean hasAdminRole() { return hasRole("administrator"); }

    private boolean hasRole(String role) {
        return roles != null && roles.stream().anyMatch(r -> r != null && r.toLowerCase().contains(role));
    }
}

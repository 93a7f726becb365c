/*
 * Plain settings holder: every boolean flag defaults to false, and the identifier field defaults
 * to moodleName.
 */
package at.letto.lti.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** LTI-Einstellungen einer Schule (Konfigurationseintrag "lti_school_config") */
@Getter
@Setter
@NoArgsConstructor
public class LTIconfigDTO {
    private String eindeutigerBezeichner = "moodleName";
    private boolean addStudentUser;
    private boolean addStudentsToCourse;
    private boolean addTeacherUser;
    private boolean addToCourse;
    private boolean createNewCourse;
    private boolean subscribeCourse;
}

package at.letto.database.service;

import at.letto.user.dto.UserDto;

import java.util.List;

/** Zugriff auf Benutzerdaten für die Services der Datenbank */
public interface UserService {
    /**
     * One user by id; what an unknown id yields is left to the implementation.
     */
    UserDto getUser(int idUser);
    List<String> getAboUsers(int idUser);
}

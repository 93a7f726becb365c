/*
 * Pairs a JPQL parameter name with its value for execUpdate calls such as those in
 * ConfigRepository.
 */
package at.letto.repositories;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** benannter Parameter einer JPQL-Abfrage */
@Getter
@AllArgsConstructor
public class JpaParam {
    private final String param;
    private final Object val;
}

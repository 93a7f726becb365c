package at.letto.dto;

import org.mapstruct.BeforeMapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.TargetType;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * MapStruct-Kontext, der bereits abgebildete Objekte nach ihrer Identität merkt, damit
 * Rückverweise im Objektgraphen auf das schon erzeugte Zielobjekt zeigen.
 */
public class CycleAvoidingMappingContext {
    /**
     * Identity, not equals, decides the lookup, so two equal but distinct sources each get their
     * own target.
     */
    private final Map<Object, Object> knownInstances = new IdentityHashMap<>();

    @BeforeMapping
    public <T> T getMappedInstance(Object source, @TargetType Class<T> targetType) {
        // Null for an unknown source, so mapping goes on. For a known source, the stored target is
        // used instead of a new one.
        return targetType.cast(knownInstances.get(source));
    }

    @BeforeMapping
    public void storeMappedInstance(Object source, @MappingTarget Object target) {
        knownInstances.put(source, target);
    }
}

package at.letto;

/** Transferobjekt, das seine Daten in eine (neue oder übergebene) Entity schreibt */
public interface ToEntity {
    <T> T toEntity(T inp);
}

package at.letto.math.restclient;

/** Service for calculations of the formula library that run on a separate math server. */
public interface MatheService {
}

package letto.config.application;

/** Protokoll, unter dem ein Web-Server erreichbar ist */
public enum Protokoll {
	/**
	 * Each prefix includes "://", so it goes directly in front of the host.
	 */
	HTTP("http://"), HTTPS("https://");

	private final String protokoll;

	Protokoll(String protokoll) { this.protokoll = protokoll; }

	/** Präfix der URL, zB.: https:// */
	public String getProtokoll() { return protokoll; }
}

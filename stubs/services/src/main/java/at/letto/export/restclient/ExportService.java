// Stand-in for the export service client (export service not available here): its interface; the program calls none of its members.
package at.letto.export.restclient;

public interface ExportService {
}

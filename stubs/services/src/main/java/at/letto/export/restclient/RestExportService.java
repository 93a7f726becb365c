// Stand-in for the export service client (export service not available here): opens no connection.
package at.letto.export.restclient;

public class RestExportService implements ExportService {
    public RestExportService(String uri) { }
}

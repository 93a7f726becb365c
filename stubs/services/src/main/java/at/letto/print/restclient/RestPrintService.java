// Stand-in for the print service client (print service not available here): opens no connection.
package at.letto.print.restclient;

public class RestPrintService implements PrintService {
    public RestPrintService(String uri) { }
}

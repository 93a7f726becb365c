// Stand-in for the print service client (print service not available here): its interface; the program calls none of its members.
package at.letto.print.restclient;

public interface PrintService {
}

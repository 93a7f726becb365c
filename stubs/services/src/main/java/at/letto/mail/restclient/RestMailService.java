// Stand-in for the mail service client (mail service not available here): opens no connection.
package at.letto.mail.restclient;

public class RestMailService implements MailService {
    public RestMailService(String uri) { }
}

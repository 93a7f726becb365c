// Stand-in for the mail service client (mail service not available here): its interface; the program calls none of its members.
package at.letto.mail.restclient;

public interface MailService {
}

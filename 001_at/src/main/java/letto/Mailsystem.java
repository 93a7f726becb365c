package letto;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import letto.config.application.ConfigApplication;

/**
 * Versand von Systemmeldungen an die Betreuer des Servers über den Mailserver aus der globalen Einstellung
 * mailParams (par=wert;...): mail.smtp.* wie bei JavaMail, dazu mail.to (Empfänger), mail.from, mail.user, mail.password.
 * Ohne Mailserver oder Empfänger wird die Meldung nur in mail.log protokolliert.
 */
public class Mailsystem {

	public static void sendMailToLeTTo(String subject, String text) {
		// Logged first, so the message is recorded even if mailing is off or fails.
		Log.lettoLog("mail.log", subject + " : " + text);
		Properties p = new Properties();
		String params = ConfigApplication.leTToProperties == null ? null : ConfigApplication.leTToProperties.propertyString("mailParams");
		// Parts without "=", or with nothing before it, are dropped. A value cannot contain ";".
		if (params != null)
			for (String kv : params.split(";")) {
				int i = kv.indexOf('=');
				if (i > 0) p.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
			}
		String to = p.getProperty("mail.to", "");
		// Sending needs both mail.to and mail.smtp.host.
		if (to.isEmpty() || p.getProperty("mail.smtp.host", "").isEmpty()) return;
		String user = p.getProperty("mail.user", "");
		// Authentication is used only when mail.user is set.
		Session session = Session.getInstance(p, user.isEmpty() ? null : new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, p.getProperty("mail.password", ""));
			}
		});
		try {
			MimeMessage m = new MimeMessage(session);
			// The sender defaults to mail.user.
			m.setFrom(new InternetAddress(p.getProperty("mail.from", user)));
			// mail.to may hold several comma-separated addresses.
			m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			m.setSubject(subject, "UTF-8");
			m.setText(text, "UTF-8");
			Transport.send(m);
		} catch (Exception e) {
			Log.lettoLog("mail.log", "Mail konnte nicht gesendet werden: " + e.getMessage());
		}
	}
}

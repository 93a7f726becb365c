/*
 * Session-scoped bean for joining a teacher's course by QR code. loadKurs gives the course a
 * registration key if it lacks one, and loadQr turns the key into a registration link and a Base64
 * PNG QR image of it. The participant methods then list, accept or reject students whose
 * registration still carries that key. lk holds the course across requests, so loadTeilnehmer does
 * nothing until loadKurs has run.
 */
package letto;

import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Named("qr")
@SessionScoped
@Data
public class QrCode implements Serializable {

	@PersistenceContext private EntityManager em;
	@Resource private UserTransaction utx;
	@Inject moodle m;
	
	@Getter @Setter private LehrerKlasse lk;
	@Getter @Setter private String kursLink;
	@Getter @Setter private String qrImage;
	@Getter @Setter private List<SchuelerKlasse> teilnehmerOpen;
	
	public String loadKurs(LehrerKlasse lk) {
		this.lk = lk;
		if (Cmd.isEmpty(lk.getKurskennung())) {
			// A missing key is generated as the MD5 of the course name, the teacher name and the
			// current time, and it is stored before the QR code is built.
			String md5 = ENCRYPT.md5(lk.getName()+"."+lk.getUser().getName()+"."+(new Date().toString()));
			setKennung(md5,lk);
		} else 
			loadQr(lk.getKurskennung());
		return "";
	}
	
	public void setKennung(String kennung, LehrerKlasse lk) {
		lk.setKurskennung(kennung);
		try {
			utx.begin();
			em.merge(lk);
			utx.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The QR code is built even when storing the key fails, because the exception is only
		// printed.
		loadQr(kennung);
	}
	
	public void loadQr(String kennung) {
		ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
		String base = ec.getRequestContextPath();
		// The link uses the host name and context path of the current request, always with https.
		kursLink = "https://" + ec.getRequestServerName() + base + "/register.jsf?kurskey=" + kennung;
		try {
			qrImage = Base64.getEncoder().encodeToString(getQRCodeImage(kursLink, 200, 200));
		} catch (Exception e) { e.printStackTrace(); } 
		m.setViewName("qr","qr","loadQr",kennung);
	}
	
    private byte[] getQRCodeImage(String text, int width, int height) throws WriterException, IOException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);

        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(bitMatrix, "PNG", pngOutputStream);
        byte[] pngData = pngOutputStream.toByteArray(); 
        return pngData;
    }
	
	public String loadTeilnehmer() {
		if (lk==null) return "";
		// Pending registrations are student memberships in this course's class whose own key still
		// equals the course key.
		teilnehmerOpen = em.createQuery("select sk from SchuelerKlasse sk join sk.klasse k join k.lehrerKlasses lk where lk.id = :lkId and sk.kurskennung = lk.kurskennung ",SchuelerKlasse.class)
				.setParameter("lkId", lk.getId())
				.getResultList();
		
		return "";
	}
	
	public String commitTeilnehmer(SchuelerKlasse sk) {
		try {
			// Clearing the key accepts the student and drops the row from the pending list on
			// reload.
			sk.setKurskennung("");
			utx.begin();
			em.merge(sk);
			utx.commit();
		} catch (Exception e) { e.printStackTrace(); }
		loadTeilnehmer();
		return "";
	}
	
	public String rejectTeilnehmer(SchuelerKlasse sk) {
		try {
			// Hat der User höchstens zwei Schülerklassen, wird der ganze User gelöscht, sonst nur diese Schülerklasse
			if (sk.getUser().getSchuelerKlasses().size()<=2) {
				User u = sk.getUser();
				utx.begin();
				// The entity is merged first because remove needs a managed instance.
				u = em.merge(u);
				em.remove(u);
				utx.commit();
			} else {
				utx.begin();
				sk = em.merge(sk);
				em.remove(sk);
				utx.commit();
			}
		} catch (Exception e) { e.printStackTrace(); }
		loadTeilnehmer();
		return "";
	}
	
}

package at.letto.tools;

import javax.crypto.Cipher;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Prüfsummen, Schlüssel und RSA-Verschlüsselung.
 * Die symmetrische Ver- und Entschlüsselung (enc, dec, decrypt) des Programms ist hier nicht enthalten und wirft eine
 * UnsupportedOperationException.
 */
public class ENCRYPT {

    private static final String NICHT_VERFUEGBAR = "Die Verschlüsselung des Programms ist in dieser Version nicht verfügbar";

    public static String enc(String text) {
        throw new UnsupportedOperationException(NICHT_VERFUEGBAR);
    }

    public static String dec(String text) {
        throw new UnsupportedOperationException(NICHT_VERFUEGBAR);
    }

    public static String dec(String text, String passphrase) {
        throw new UnsupportedOperationException(NICHT_VERFUEGBAR);
    }

    public static String decrypt(String text, char[] key) {
        throw new UnsupportedOperationException(NICHT_VERFUEGBAR);
    }

    /** wandelt Base64-URL-Kodierung (-_ ohne Auffüllzeichen) in normales Base64 um */
    public static String base64URLtoBase64(String s) {
        // e.g. "ab-_" becomes "ab+/" and "abcdef" is padded with "==" to eight characters.
        String ret = s.replace('-', '+').replace('_', '/');
        while (ret.length() % 4 != 0) ret += "=";
        return ret;
    }

    /** entschlüsselt den Base64-kodierten Text mit dem Base64-kodierten privaten RSA-Schlüssel (PKCS#8) */
    public static String decryptTextRSAprivate(String text, String privateKey) throws GeneralSecurityException {
        // The MIME decoder tolerates line breaks. The key must be PKCS#8 DER, as
        // privateKeyBase64FromRSAkeypair produces it.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));
        // The padding must match the encrypting side; the ciphertext is one block, 256 bytes for a
        // 2048-bit key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** neues RSA-Schlüsselpaar mit 2048 Bit */
    public static KeyPair generateRSAkeypair() throws NoSuchAlgorithmException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    public static String privateKeyBase64FromRSAkeypair(KeyPair keyPair) {
        // getEncoded of an RSA private key is PKCS#8, the form decryptTextRSAprivate reads.
        return Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
    }

    public static String publicKeyBase64FromRSAkeypair(KeyPair keyPair) {
        // getEncoded of the public key gives the X.509 form.
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /** zufälliger Schlüssel aus Buchstaben und Ziffern */
    public static String generateKey(int length) {
        String z = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        // Each character is drawn uniformly from 62 symbols; a length of 0 or less gives "".
        for (int i = 0; i < length; i++) b.append(z.charAt(r.nextInt(z.length())));
        return b.toString();
    }

    private static byte[] md5bytes(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /** MD5-Prüfsumme als Hex-Text mit 32 Zeichen */
    public static String md5(byte[] data) {
        StringBuilder b = new StringBuilder();
        // %02x keeps leading zeros, so the result always has 32 characters.
        for (byte x : md5bytes(data)) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    public static String md5(String text) {
        // Unlike md5falsch, null text throws a NullPointerException.
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * MD5-Prüfsumme in der alten Form, in der jedes Byte ohne führende Null angeschrieben wird (so sind
     * Passwörter und Bild-Prüfsummen gespeichert)
     */
    public static String md5falsch(String text) {
        StringBuilder b = new StringBuilder();
        // e.g. byte 0x0a is written "a" instead of "0a", so the length varies from 16 to 32
        // characters and never matches md5() output. null is hashed as "".
        for (byte x : md5bytes((text == null ? "" : text).getBytes(StandardCharsets.UTF_8))) b.append(Integer.toHexString(x & 0xff));
        return b.toString();
    }
}

// Stand-in for the token of the login (token) service (login service not available here): a JWT signed with HS256.
package at.letto.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;

public class LettoToken {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String HEADER = enc("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

    @Getter private String token;
    private Map<String, Object> claims = new LinkedHashMap<>();
    private boolean signed;

    /** liest einen Token und prüft seine Signatur mit dem Secret */
    public LettoToken(String token, String secret) {
        this.token = token;
        try {
            String[] p = token.split("\\.");
            signed = p.length == 3 && MessageDigest.isEqual(sign(p[0] + "." + p[1], secret).getBytes(StandardCharsets.US_ASCII), p[2].getBytes(StandardCharsets.US_ASCII));
            if (signed) claims = JSON.readValue(Base64.getUrlDecoder().decode(p[1]), LinkedHashMap.class);
        } catch (Exception e) {
            signed = false;
        }
    }

    /** erzeugt einen neuen Token, der validMillis Millisekunden gültig ist */
    public LettoToken(String secret, long validMillis, String username, String vorname, String nachname, String kurzname,
                      String email, String sprache, int idUser, int idSchule, String school, String loginUri, String restkey, List<String> roles) {
        long now = System.currentTimeMillis() / 1000;
        claims.put("sub", username);
        claims.put("vorname", vorname);
        claims.put("nachname", nachname);
        claims.put("kurzname", kurzname);
        claims.put("email", email);
        claims.put("sprache", sprache);
        claims.put("idUser", idUser);
        claims.put("idSchule", idSchule);
        claims.put("school", school);
        claims.put("loginUri", loginUri);
        claims.put("restkey", restkey);
        claims.put("roles", roles);
        claims.put("iat", now);
        claims.put("exp", now + validMillis / 1000);
        try {
            String body = HEADER + "." + enc(JSON.writeValueAsBytes(claims));
            token = body + "." + sign(body, secret);
            signed = true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getUsername() { return (String) claims.get("sub"); }

    public int getIdUser() { return claims.get("idUser") instanceof Number ? ((Number) claims.get("idUser")).intValue() : 0; }

    public Date getExpirationDate() {
        return new Date(claims.get("exp") instanceof Number ? ((Number) claims.get("exp")).longValue() * 1000 : 0);
    }

    public boolean isValid() { return signed && getExpirationDate().after(new Date()); }

    private static String enc(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    private static String sign(String body, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return enc(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }
}

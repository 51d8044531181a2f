// Stand-in for the host platform's data signature (CA) service. Sign schemes are "ca_signscheme"
// rows of the store (entitynumber, signoperate); the digest of a bill is the SHA-256 of its field
// values in name order; saved signatures are "ca_signmessage" rows (entitynumber, pkid, signtext,
// cleartext), their log "ca_signlog" rows.
package kd.bos.ca;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ca.SignScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SignService {

    private SignService() {
    }

    /** The entity's sign scheme, or null when it has none. */
    public static SignScheme getSignScheme(String entityNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("ca_signscheme", "signoperate",
                new QFilter[] {new QFilter("entitynumber", "=", entityNumber)});
        return row == null ? null : new SignScheme(row.getString("signoperate"));
    }

    /** The digest of each bill, by its primary key. */
    public static Map<Object, Object> computeDigests(String entityNumber, DynamicObjectCollection docs) {
        Map<Object, Object> digests = new LinkedHashMap<>();
        for (DynamicObject doc : docs) {
            digests.put(doc.getPkValue(), digest(doc));
        }
        return digests;
    }

    /** Stand-in internals: the digest of a bill. */
    public static String digest(DynamicObject doc) {
        StringBuilder text = new StringBuilder();
        for (String name : new TreeSet<>(doc.getPropertyNames())) {
            text.append(name).append('=').append(doc.get(name)).append(';');
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves the signatures (by primary key) with the clear texts they sign. */
    public static void saveSignMessage(String entityNumber, Map<Object, Object> signTexts,
            Map<Object, Object> clearTexts) {
        save("ca_signmessage", entityNumber, signTexts, clearTexts);
    }

    /** Logs the signing. */
    public static void writeLog(String entityNumber, Map<Object, Object> signTexts, Map<Object, Object> clearTexts) {
        save("ca_signlog", entityNumber, signTexts, clearTexts);
    }

    private static void save(String entity, String entityNumber, Map<Object, Object> signTexts,
            Map<Object, Object> clearTexts) {
        for (Map.Entry<Object, Object> e : signTexts.entrySet()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("entitynumber", entityNumber);
            row.set("pkid", String.valueOf(e.getKey()));
            row.set("signtext", e.getValue());
            row.set("cleartext", clearTexts.get(e.getKey()));
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }
}

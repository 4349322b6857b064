/*
 * Reads and writes parameter setting values, encrypting and decrypting them with AES-GCM under a
 * key derived from a configured secret. getValue uses the row's type and the value's prefix to
 * decide whether to decrypt. encrypt and decrypt share one stored layout: the IV, then the cipher
 * text with its tag. Every cipher call derives the key again through key() and secret(), so the
 * secret is looked up, possibly with a query, each time. getEncodeValueInUpgrade chains
 * getDecodeValue and encrypt to rewrite a value under the prefix.
 */
package kd.taxc.tsate.common.util.sec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Values of tsate_param_setting rows (key, value, type): type "1" values are encrypted; a value
 * of another type is plain text unless it carries the prefix of a re-encrypted value (written by
 * the settings upgrade), which marks it encrypted whatever its type.
 *
 * Encryption is AES-256/GCM; a value is Base64(12-byte IV followed by cipher text and tag). The
 * key is the SHA-256 of a secret taken, in this order, from the system property
 * "tsate.param.secret", the environment variable "TSATE_PARAM_SECRET", or the plain
 * (type other than "1") tsate_param_setting row with key "tsate_param_secret". No secret
 * configured means encrypted values cannot be read or written.
 */
public class TsateParamSettingUtil {

    public static final String ENTITY = "tsate_param_setting";
    private static final String SECRET_PROPERTY = "tsate.param.secret";
    private static final String SECRET_ENV = "TSATE_PARAM_SECRET";
    private static final String SECRET_KEY = "tsate_param_secret";
    private static final String TYPE_ENCRYPTED = "1";
    /**
     * getValue strips this marker before decrypting, so the marked part must be the Base64 form
     * that encrypt writes.
     */
    private static final String REENCRYPTED_PREFIX = "{aes-gcm}";

    /**
     * decrypt reads exactly this many leading bytes as the IV, so encrypt and decrypt must agree
     * on the length.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends the 16-byte tag. A 3-byte text is stored as 12 + 3 + 16 = 31 bytes, which
     * Base64 turns into 44 characters.
     */
    private static final int TAG_BITS = 128;
    /**
     * One shared generator serves all calls, and each encryption draws a fresh IV from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private TsateParamSettingUtil() {
    }

    /**
     * The usable value of a setting row: decrypted when its type is "1" or it is a re-encrypted
     * value, as stored otherwise (also when the row was read without its type). A null row gives
     * null.
     */
    public static String getValue(DynamicObject paramRow) {
        if (paramRow == null) {
            return null;
        }
        String value = paramRow.getString("value");
        // A row loaded without the type property gets a null type, so only the prefix can mark its
        // value as encrypted.
        String type = paramRow.containsProperty("type") ? paramRow.getString("type") : null;
        // The prefix is checked first, so a marked value is decrypted whatever its type. Here
        // decrypt and key failures propagate as exceptions, unlike in getDecodeValue.
        if (value != null && value.startsWith(REENCRYPTED_PREFIX)) {
            return decrypt(value.substring(REENCRYPTED_PREFIX.length()));
        }
        // An empty type "1" value is returned as it is, because decrypt would reject it.
        if (TYPE_ENCRYPTED.equals(type) && value != null && !value.isEmpty()) {
            return decrypt(value);
        }
        return value;
    }

    /**
     * Encrypts a text with the settings secret.
     */
    public static String getEncodeValue(String plain) {
        if (plain == null) {
            return null;
        }
        return encrypt(plain);
    }

    /**
     * Decrypts a text made by getEncodeValue; a text that does not decrypt gives null.
     */
    public static String getDecodeValue(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return decrypt(encoded);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * Upgrade of an encrypted (type "1") value to the form a type "0" row holds: the value
     * encrypted again, marked with the re-encrypted prefix so that getValue still decrypts it. A
     * value that does not decrypt with the configured secret is only marked, so it stays an
     * encrypted value.
     */
    public static String getEncodeValueInUpgrade(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        String plain = getDecodeValue(value);
        // If the value decrypts to "x", the result is the prefix plus a new encryption of "x" with
        // a fresh IV. Otherwise the result is the prefix plus the original text, which getValue
        // then tries to decrypt as it stands.
        return REENCRYPTED_PREFIX + (plain == null ? value : encrypt(plain));
    }

    static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Because each call uses a new random IV, encrypting the same text twice gives
            // different output, so stored values cannot be compared as text.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The Base64 encoder writes no line breaks, and decrypt expects this same
            // IV-then-output order.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
        } catch (GeneralSecurityException e) {
            // Only cipher errors are wrapped here. A missing secret already arrives from key() as
            // an IllegalStateException and passes through unchanged.
            throw new IllegalStateException("setting value encryption failed", e);
        }
    }

    static String decrypt(String encoded) {
        byte[] all;
        try {
            // Surrounding whitespace is trimmed first. Text that is not Base64 is reported as not
            // an encrypted value.
            all = Base64.getDecoder().decode(encoded.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("setting value is not an encrypted value", e);
        }
        // Only values of 12 bytes or fewer are rejected here. A value with fewer than 16 bytes
        // after the IV still fails later, in doFinal's tag check.
        if (all.length <= IV_LENGTH) {
            throw new IllegalArgumentException("setting value is not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 decoded bytes are the IV, and doFinal takes the rest, verifying the tag
            // before it returns any text.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A wrong secret or an altered value fails the tag check and becomes an
            // IllegalArgumentException, which getDecodeValue turns into null.
            throw new IllegalArgumentException("setting value does not decrypt with the configured secret", e);
        }
    }

    /**
     * SHA-256 turns any non-empty secret into exactly 32 bytes, an AES-256 key, and the same
     * secret always gives the same key.
     */
    private static SecretKeySpec key() throws GeneralSecurityException {
        String secret = secret();
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("no settings secret configured (system property " + SECRET_PROPERTY
                    + ", environment " + SECRET_ENV + " or setting " + SECRET_KEY + ")");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    /**
     * The sources are tried in order and the first non-empty one wins. Only the last source costs
     * a database query.
     */
    private static String secret() {
        String secret = System.getProperty(SECRET_PROPERTY);
        if (secret != null && !secret.isEmpty()) {
            return secret;
        }
        secret = System.getenv(SECRET_ENV);
        if (secret != null && !secret.isEmpty()) {
            return secret;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "key,value,type", new QFilter[]{new QFilter("key", "=", SECRET_KEY)});
        // A secret row of type "1" is ignored because reading it would itself need the secret. A
        // missing row gives null, and key() then throws.
        if (row == null || TYPE_ENCRYPTED.equals(row.getString("type"))) {
            return null;
        }
        return row.getString("value");
    }
}

/*
 * Encrypts text for the zwy and qxy channels with RSA keys kept in the parameter settings. Each
 * public method reads its key through keyBytes, builds a private or public key from the DER bytes,
 * and hands it to encrypt. encrypt splits the UTF-8 bytes into blocks that fit the padding and
 * joins the cipher blocks. Keys are read from the settings again on every call; nothing is cached.
 */
package kd.taxc.tsate.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;

/**
 * RSA encryption of channel request data (RSA/ECB/PKCS1Padding, in blocks, Base64 output). The
 * keys are Base64 DER keys read from tsate_param_setting (through TsateParamSettingUtil, so they
 * may be stored encrypted):
 * <ul>
 * <li>zwy_private_key: PKCS#8 private key of this app at the zwy channel (request signatures and
 * login data);</li>
 * <li>zwy_public_key: X.509 public key of the zwy channel (declaration data);</li>
 * <li>qxy_public_key: X.509 public key of the qxy channel (passwords and login data).</li>
 * </ul>
 */
public class RsaCryptTools {

    public static final String ZWY_PRIVATE_KEY = "zwy_private_key";
    public static final String ZWY_PUBLIC_KEY = "zwy_public_key";
    public static final String QXY_PUBLIC_KEY = "qxy_public_key";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RsaCryptTools() {
    }

    /** Encrypts with this app's zwy private key. */
    public static String encryptByPrivateKey(String data) {
        try {
            byte[] der = keyBytes(ZWY_PRIVATE_KEY);
            Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            return encrypt(data, key);
        } catch (GeneralSecurityException e) {
            // Only the message is kept, and a missing key setting surfaces as KDBizException as
            // well. Bad Base64 in the setting raises IllegalArgumentException from the decoder,
            // which passes through uncaught.
            throw new KDBizException("RSA encryption failed: " + e.getMessage());
        }
    }

    /** Encrypts with the zwy channel's public key. */
    public static String encrypt(String data) {
        return encryptByPublicKey(data, ZWY_PUBLIC_KEY);
    }

    /** Encrypts with the qxy channel's public key. */
    public static String qxyDataEncrypt(String data) {
        return encryptByPublicKey(data, QXY_PUBLIC_KEY);
    }

    private static String encryptByPublicKey(String data, String settingKey) {
        try {
            byte[] der = keyBytes(settingKey);
            Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            return encrypt(data, key);
        } catch (GeneralSecurityException e) {
            throw new KDBizException("RSA encryption failed: " + e.getMessage());
        }
    }

    private static String encrypt(String data, Key key) throws GeneralSecurityException {
        if (data == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding uses 11 bytes of each block. A 2048-bit key gives 256 - 11 = 245
        // plaintext bytes per block.
        int blockSize = ((RSAKey) key).getModulus().bitLength() / 8 - 11;
        byte[] plain = data.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each block becomes one cipher block the size of the modulus. With a 2048-bit key, 500
        // bytes go in as 245, 245 and 10 and come out as 768 bytes before Base64. Empty text gives
        // an empty string.
        for (int offset = 0; offset < plain.length; offset += blockSize) {
            byte[] block = cipher.doFinal(plain, offset, Math.min(blockSize, plain.length - offset));
            out.write(block, 0, block.length);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static byte[] keyBytes(String settingKey) {
        DynamicObject row = QueryServiceHelper.queryOne(TsateParamSettingUtil.ENTITY, "key,value,type",
                new QFilter[]{new QFilter("key", "=", settingKey)});
        String value = TsateParamSettingUtil.getValue(row);
        if (value == null || value.trim().isEmpty()) {
            // A setting that is missing or blank stops the request with a business error instead
            // of a key-parsing failure.
            throw new KDBizException("RSA key setting " + settingKey + " is not configured.");
        }
        // PEM header and footer lines and all whitespace are removed, so both a PEM block and bare
        // Base64 are accepted.
        String base64 = value.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(base64);
    }
}

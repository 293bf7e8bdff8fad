package com.velvatra.core.signing;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HKDF（HMAC-based Key Derivation Function）实现。
 *
 * <p>遵循 RFC 5869，仅使用 JDK 内置 {@code javax.crypto.Mac}，不引入第三方依赖。
 */
public class Hkdf {

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * 执行 HKDF（提取 + 扩展），返回指定长度的派生密钥。
     *
     * @param ikm    输入密钥材料（Input Keying Material）
     * @param salt   盐（Salt），若为空则使用 32 字节全零
     * @param info   上下文信息（Info），用于域分离
     * @param length 期望输出的字节长度
     * @return 长度为 {@code length} 的派生密钥字节数组
     */
    public static byte[] deriveKey(byte[] ikm, byte[] salt, byte[] info, int length) {
        try {
            // Step 1: 提取 —— PRK = HMAC(salt, IKM)
            byte[] prk = extract(salt, ikm);

            // Step 2: 扩展 —— T(1) || T(2) || ... 截断至 length 字节
            return expand(prk, info, length);
        } catch (Exception e) {
            throw new RuntimeException("HKDF key derivation failed", e);
        }
    }

    /**
     * HKDF-Extract：PRK = HMAC-SHA256(salt, IKM)。
     */
    static byte[] extract(byte[] salt, byte[] ikm) throws NoSuchAlgorithmException, InvalidKeyException {
        // A null salt and an empty salt give the same key.
        if (salt == null || salt.length == 0) {
            salt = new byte[32]; // RFC 5869 §2.2：若无盐则使用全零
        }
        final Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(salt, HMAC_ALGORITHM));
        return mac.doFinal(ikm);
    }

    /**
     * HKDF-Expand：对 PRK 进行扩展，生成 length 字节的输出密钥。
     */
    static byte[] expand(byte[] prk, byte[] info, int length)
            throws NoSuchAlgorithmException, InvalidKeyException {

        final Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(prk, HMAC_ALGORITHM));

        final int hashLen = 32; // SHA-256 输出 32 字节
        // Blocks are counted rounding up. Length 32 needs 1 block; length 33 computes 2 blocks (64
        // bytes) and keeps 33.
        final int n = (length + hashLen - 1) / hashLen; // 需要的块数（向上取整）

        final byte[] output = new byte[n * hashLen];
        byte[] t = new byte[0]; // T(0) = 空

        for (int i = 1; i <= n; i++) {
            mac.reset();
            mac.update(t);           // T(i-1)
            // A null info gives the same output as an empty one.
            if (info != null) {
                mac.update(info);    // info
            }
            mac.update((byte) i);    // 计数器（1-indexed）
            t = mac.doFinal();       // T(i)

            System.arraycopy(t, 0, output, (i - 1) * hashLen, hashLen);
        }

        // 截断至期望长度
        return Arrays.copyOf(output, length);
    }
}

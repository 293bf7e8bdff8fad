package com.velvatra.core.signing;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * HMAC-SHA256 签名与验签引擎。
 *
 * <ul>
 *   <li>HKDF 上下文信息（info）：{@code "mmed_rt/v1/mac"}（UTF-8 编码）</li>
 *   <li>MAC 密钥长度：32 字节</li>
 *   <li>签名格式：{@code HMAC-SHA256(macKey, canonical(headers) + canonical(query) + canonical(body))}</li>
 *   <li>签名输出：小写十六进制字符串</li>
 * </ul>
 */
public class HmacSigner {

    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final int HASH_LENGTH = 32;

    /** HKDF 上下文信息 */
    private static final byte[] HKDF_INFO =
            "mmed_rt/v1/mac".getBytes(Charset.forName("UTF-8"));

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** 派生的 MAC 密钥（32 字节，从构造函数推导） */
    private final byte[] macKey;

    // -------------------------------------------------------------------------
    // 构造函数
    // -------------------------------------------------------------------------

    /**
     * 创建一个新的 HMAC 签名器实例。
     *
     * <p>通过 HKDF-Extract + HKDF-Expand 从 {@code aesKey} 推导出 32 字节的 MAC 密钥。
     *
     * @param aesKey      用作 HKDF IKM 的密钥字节
     * @param signingSalt 用作 HKDF 盐值的字节
     */
    public HmacSigner(final byte[] aesKey, final byte[] signingSalt) {
        // The same aesKey and salt always give the same macKey. The Mac object is created per
        // call, so the instance holds no other state.
        this.macKey = Hkdf.deriveKey(aesKey, signingSalt, HKDF_INFO, 32);
    }

    // -------------------------------------------------------------------------
    // 公开 API
    // -------------------------------------------------------------------------

    /**
     * 对请求进行签名，返回小写十六进制 HMAC-SHA256 签名。
     *
     * <p>签名输入为请求各部分在拼接前，先进行规范化 JSON 序列化：
     * {@code HMAC-SHA256(macKey, canonical(headers) + canonical(query) + canonical(body))}
     *
     * @param headers 请求头对象（null 按空对象 "{}" 处理）
     * @param query   查询参数对象（null 按空对象 "{}" 处理）
     * @param body    请求体对象（null 按空对象 "{}" 处理）
     * @return 小写十六进制 HMAC-SHA256 签名字符串
     */
    public String signRequest(final JSONObject headers,
                              final JSONObject query,
                              final JSONObject body) {
        try {
            final String headersJson = CanonicalJson.toCanonicalJson(headers);
            final String queryJson   = CanonicalJson.toCanonicalJson(query);
            final String bodyJson    = CanonicalJson.toCanonicalJson(body);

            final byte[] sigInput = concatBytes(
                    headersJson.getBytes(UTF8),
                    queryJson.getBytes(UTF8),
                    bodyJson.getBytes(UTF8));

            return computeMac(sigInput);
        } catch (Exception e) {
            throw new RuntimeException("HMAC signRequest failed", e);
        }
    }

    /**
     * 对签名输入字节数据计算 HMAC-SHA256，返回十六进制字符串。
     */
    private String computeMac(final byte[] data) throws Exception {
        final Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(macKey, HMAC_ALGORITHM));
        return toHex(mac.doFinal(data));
    }

    /**
     * 验签。
     *
     * <p>签名输入为各部分拼接，JSON 部分先进行规范化序列化：
     * {@code canonical(headers) + codeString + canonical(data)}
     *
     * @param headers       响应头对象
     * @param code          参与签名的整数，按十进制字符串拼接
     * @param data          响应数据对象
     * @param expectedHmac  待校验的小写十六进制签名
     * @return 签名匹配时返回 true，否则返回 false
     */
    public boolean verifySignature(final JSONObject headers,
                                   final int code,
                                   final JSONObject data,
                                   final String expectedHmac) {
        if (expectedHmac == null || expectedHmac.isEmpty()) {
            return false;
        }

        try {
            final String headersJson = CanonicalJson.toCanonicalJson(headers);
            final String codeString = String.valueOf(code);
            final String dataJson    = CanonicalJson.toCanonicalJson(data);

            final byte[] sigInput = concatBytes(
                    headersJson.getBytes(UTF8),
                    codeString.getBytes(UTF8),
                    dataJson.getBytes(UTF8));

            final String actualHmac = computeMac(sigInput);

            // The match is case-sensitive, so uppercase hex never matches.
            return constantTimeEquals(actualHmac, expectedHmac);
        } catch (Exception e) {
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // 工具方法
    // -------------------------------------------------------------------------

    /**
     * 顺序拼接多个字节数组。
     */
    static byte[] concatBytes(final byte[]... arrays) {
        int totalLen = 0;
        for (final byte[] arr : arrays) {
            totalLen += arr.length;
        }
        final byte[] result = new byte[totalLen];
        int offset = 0;
        for (final byte[] arr : arrays) {
            System.arraycopy(arr, 0, result, offset, arr.length);
            offset += arr.length;
        }
        return result;
    }

    /**
     * 常量时间的字符串字节数组比较，防止时序攻击。
     */
    static boolean constantTimeEquals(final String a, final String b) {
        if (a == null || b == null) {
            return false;
        }
        final byte[] aBytes = a.getBytes(UTF8);
        final byte[] bBytes = b.getBytes(UTF8);
        if (aBytes.length != bBytes.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < aBytes.length; i++) {
            diff |= aBytes[i] ^ bBytes[i];
        }
        return diff == 0;
    }

    private static String toHex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // Masking stops negative bytes from sign-extending, so byte -1 prints "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

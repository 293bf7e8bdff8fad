/*
 * Serializes an org.json tree into one deterministic string: object keys are sorted by code point
 * at every depth, arrays keep their order, and no whitespace is added. Equal content therefore
 * always yields identical text, which HmacSigner hashes. appendObject, appendArray and appendValue
 * recurse into one another, and escapeString is applied to every key and string value.
 */
package com.velvatra.core.signing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 规范化JSON序列化器。
 *
 * <p>规则：
 * <ul>
 *   <li>所有层级按 key 的字典序（按 Unicode 码点，等同于字节序）升序排序</li>
 *   <li>键值对之间无空格：{"a":1,"b":2}</li>
 *   <li>null 和空对象 {} 保留</li>
 *   <li>布尔值：true / false</li>
 *   <li>数字：整数不带小数点，浮点数保留精度</li>
 *   <li>字符串：双引号包裹，正确转义</li>
 * </ul>
 */
public class CanonicalJson {

    /** 按 Unicode 码点升序排序 key 的比较器 */
    private static final Comparator<String> KEY_COMPARATOR = new Comparator<String>() {
        // Compares whole code points, not UTF-16 units, so a key starting with U+1F600 sorts after
        // one starting with U+FFFD, though its first unit, 0xD83D, is smaller.
        @Override
        public int compare(String a, String b) {
            final int aLen = a.length();
            final int bLen = b.length();
            int ai = 0;
            int bi = 0;

            while (ai < aLen && bi < bLen) {
                final int aCp = a.codePointAt(ai);
                final int bCp = b.codePointAt(bi);
                ai += Character.charCount(aCp);
                bi += Character.charCount(bCp);

                if (aCp != bCp) {
                    return aCp < bCp ? -1 : 1;
                }
            }
            // Shorter key is smaller
            return Integer.compare(aLen - ai, bLen - bi);
        }
    };

    /**
     * 将 JSONObject 递归转换为规范化 JSON 字符串。
     *
     * @param json 要序列化的根 JSONObject，null 按空对象 "{}" 处理
     * @return 无空格分隔的规范化 JSON 字符串
     */
    public static String toCanonicalJson(final JSONObject json) {
        // A null root gives "{}", the same result as an empty object.
        if (json == null) {
            return "{}";
        }
        final StringBuilder sb = new StringBuilder();
        appendObject(sb, json);
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private static void appendObject(final StringBuilder sb, final JSONObject obj) {
        sb.append('{');

        // 收集所有 key 并按字典序升序排序
        final List<String> keys = new ArrayList<String>();
        // JSONObject gives no defined key order, so the keys are copied out and sorted before
        // output.
        final Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        Collections.sort(keys, KEY_COMPARATOR);

        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            final String key = keys.get(i);
            // Key 用标准 JSON 字符串转义
            sb.append('"').append(escapeString(key)).append('"');
            sb.append(':');
            // opt returns the stored value, including JSONObject.NULL, which appendValue prints as
            // null.
            appendValue(sb, obj.opt(key));
        }

        sb.append('}');
    }

    private static void appendArray(final StringBuilder sb, final JSONArray arr) {
        sb.append('[');
        for (int i = 0; i < arr.length(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            appendValue(sb, arr.opt(i));
        }
        sb.append(']');
    }

    private static void appendValue(final StringBuilder sb, final Object value) {
        // A Java null and JSONObject.NULL both produce the literal null.
        if (value == null || JSONObject.NULL.equals(value)) {
            sb.append("null");
        } else if (value instanceof JSONObject) {
            appendObject(sb, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            appendArray(sb, (JSONArray) value);
        } else if (value instanceof String) {
            sb.append('"').append(escapeString((String) value)).append('"');
        } else if (value instanceof Boolean) {
            sb.append(value.toString());
        } else if (value instanceof Number) {
            final Number num = (Number) value;
            // A Float or Double with no fractional part is printed as a long, so 3.0 becomes 3 and
            // 3.5 stays 3.5.
            if (num instanceof Double || num instanceof Float) {
                final double d = num.doubleValue();
                // 整数检测：如果 d==floor(d) 且不是无穷大，输出为整数
                if (d == Math.floor(d) && !Double.isInfinite(d)) {
                    sb.append((long) d);
                } else {
                    sb.append(d);
                }
            } else {
                // Integer, Long and other non-floating numbers are printed through longValue as
                // plain decimals.
                sb.append(num.longValue());
            }
        } else {
            // 其它类型（罕见）作为字符串处理
            sb.append('"').append(escapeString(value.toString())).append('"');
        }
    }

    /**
     * 转义 JSON 字符串中的特殊字符。
     * 符合 JSON 标准中应转义的字符。
     */
    private static String escapeString(final String s) {
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '"':   sb.append("\\\""); break;
                case '\\':  sb.append("\\\\"); break;
                case '\b':  sb.append("\\b");  break;
                case '\f':  sb.append("\\f");  break;
                case '\n':  sb.append("\\n");  break;
                case '\r':  sb.append("\\r");  break;
                case '\t':  sb.append("\\t");  break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}

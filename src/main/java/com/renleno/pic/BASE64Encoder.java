/*
 * Encodes bytes as standard Base64 on a single line, with no line breaks.
 */
package com.renleno.pic;

/**
 * BASE64 编码
 */
public class BASE64Encoder {

    public String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}

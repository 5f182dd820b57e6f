/*
 * Decodes Base64 text with the MIME decoder, which skips line breaks and other characters outside
 * the alphabet. Input it rejects is rethrown as CEFormatException.
 */
package com.renleno.pic;

/**
 * BASE64 解码，格式错误时抛出CEFormatException
 */
public class BASE64Decoder {

    public byte[] decodeBuffer(String data) throws CEFormatException {
        try {
            return java.util.Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new CEFormatException(e.getMessage());
        }
    }
}

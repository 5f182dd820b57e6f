/*
 * Encrypts and decrypts text with a DES key derived from a string. setKey hashes the string into
 * the shared key field, which getEncString and getDesString then use through the private cipher
 * helpers. Text goes UTF-8 bytes, then cipher, then Base64 text on the way in, and back in reverse
 * on the way out. setKey must run, through the String constructor or directly, before either
 * conversion, because the no-argument constructor leaves key null.
 */
package com.renleno.pic;

import it.sauronsoftware.base64.Base64;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DES {
    Key key;

    public DES() {

    }

    public DES(String str) {
        setKey(str); // 生成密匙
    }

    public void setKey(String strKey) {
        try {
            // 与仅以密钥串为种子的SHA1PRNG所生成的密钥相同（SHA-1(SHA-1(密钥串))的前8字节），各平台一致
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // Hashing twice and keeping bytes 0 to 7 gives the 8-byte DES key. getBytes here uses
            // the platform default charset, while the text itself is converted as UTF-8.
            this.key = new SecretKeySpec(sha.digest(sha.digest(strKey.getBytes())), 0, 8, "DES");
        } catch (Exception e) {
            // Any failure, a null strKey included, is rethrown unchecked with only the cause's
            // text in the message.
            throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
        }
    }

    public String getEncString(String strMing) {
        BASE64Encoder base64en = new BASE64Encoder();
        try {
            byte[] byteMing = strMing.getBytes("UTF8");
            byte[] byteMi = this.getEncCode(byteMing);
            String strMi = base64en.encode(byteMi);
            return strMi;
        } catch (Exception e) {
            throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
        }
    }

    public String getDesString(String strMi) {
        BASE64Decoder base64De = new BASE64Decoder();
        try {
            byte[] byteMi = base64De.decodeBuffer(strMi);
            byte[] byteMing = this.getDesCode(byteMi);
            String strMing = new String(byteMing, "UTF8");
            return strMing;
        } catch (Exception e) {
            throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
        }
    }

    private byte[] getEncCode(byte[] byteS) {
        byte[] byteFina = null;
        Cipher cipher;
        try {
            // A fresh Cipher is built on each call, so no cipher state is held between calls. The
            // bare "DES" transformation takes the provider's default mode and padding.
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byteFina = cipher.doFinal(byteS);
        } catch (Exception e) {
            throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
        }
        return byteFina;
    }

    private byte[] getDesCode(byte[] byteD) {
        Cipher cipher;
        byte[] byteFina = null;
        try {
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byteFina = cipher.doFinal(byteD);
        } catch (Exception e) {
            throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
        }
        return byteFina;
    }

    public static void main(String[] args) {
        DES des = new DES("YOUR_DES_KEY");// 自定义密钥
        String str1 = des.getEncString("张三123"); // 输出加密字符
        // The ciphertext is Base64-encoded a second time and decoded back before decryption, so
        // the last line prints the original text again.
        String str2 = Base64.encode(str1);
        System.out.println("加密后：" + str2);
        String deStr = Base64.decode(str2);
        System.out.println("解密后：" + deStr);
        System.out.println(des.getDesString(deStr));
    }
}

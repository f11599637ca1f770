package com.ca.gateway.rest.commandline.command;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public final class TokenCrypto {

    private static final Charset CHARSET = Charset.forName(decodeString(decodeChars("rD/\020Z")));
    private static final SecureRandom random = new SecureRandom();

    private TokenCrypto() {}

    /**
     * Encrypt the specified plaintext using a randomly generated prefix and
     * 'iv' for the encrypted bytes.
     * @param plaintext Plaintext bytes to encrypt.
     * @return String joining randomly generated prefix and encrypted bytes in
     * URL-safe Base64 format.
     */
    public static String encrypt(byte[] plaintext) {
        try {
            byte[] prefixBytes = new byte[8]; // For the cipher key prefix.
            random.nextBytes(prefixBytes);
            String prefix = encodeUrlSafe(prefixBytes);
            Key k = deriveKey(prefix);
            byte[] iv = deriveIv(prefix);
            byte[] encrypted = encryptBytes(k, iv, plaintext);
            return prefix + ":" + encodeUrlSafe(encrypted);
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(messages[1] + e.getMessage(), e);
        }
    }

    /**
     * Decodes and decrypts a URL-safe Base64 token produced by the
     * encrypt(plaintext) method and returns its decrypted bytes. The
     * decoded token must begin with a cipher key prefix, followed by
     * a separator and then the encrypted bytes URL-safe Base64
     * encoded.
     * @param token Encrypted bytes in URL-safe Base64 format.
     * @return Decrypted bytes.
     * @throws IOException If the specified token is invalid, then an
     *         IOException is thrown.
     */
    public static byte[] decrypt(String token)
        throws IOException {
        try {
            String[] components = token.split(messages[2]);
            // If the given token contains too many or too few components,
            // then it is invalid.
            if (components.length != 2) {
                throw new IOException(messages[6]);
            }
            String prefix = components[0];
            if (prefix.length() < 1) {
                throw new IOException(
                    messages[3]);
            }
            byte[] iv = deriveIv(prefix);
            byte[] cipherText = decodeUrlSafe(components[1]);
            if (cipherText.length < 16) {
                throw new IOException(messages[5]);
            }
            Key k = deriveKey(prefix);
            return decryptBytes(k, iv, cipherText);
        } catch (GeneralSecurityException e) {
            throw new IOException(messages[4] + e.getMessage(), e);
        }
    }

    /**
     * Derives a cipher key from the given password prefix, using the
     * first 16 bytes of the digest of the prefix and a fixed suffix.
     *
     * @param password Password prefix used to derived a cipher key.
     * @return Derived cipher key.
     * @throws NoSuchAlgorithmException If the derivation algorithm is not found.
     * @throws UnsupportedEncodingException If the char set is not supported.
     */
    static Key deriveKey(String password)
        throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance(messages[8]);
        md.update(password.getBytes(CHARSET));
        md.update(messages[7].getBytes(CHARSET));
        byte[] keyBytes = md.digest();

        return new SecretKeySpec(keyBytes, 0, 16, messages[9]);
    }

    /**
     * Derives an encryption vector from the given key prefix.
     *
     * @param prefix Password prefix used to derive an encryption vector.
     * @return Derived key encryption vector.
     * @throws NoSuchAlgorithmException If the derivation algorithm is not found.
     * @throws UnsupportedEncodingException If the char set is not supported.
     */
    private static byte[] deriveIv(String prefix)
        throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance(messages[10]);
        md.update(prefix.getBytes(CHARSET));
        byte[] digest = md.digest();
        byte[] iv = new byte[16];
        System.arraycopy(digest, 0, iv, 0, iv.length);
        return iv;
    }

    /**
     * Encodes bytes to URL-safe Base64 string. Replaces plus with dash,
     * forward slashes with underscore and strips further characters.
     * @param bytes Bytes to encode.
     * @return URL-safe Base64 encoded string.
     */
    static String encodeUrlSafe(byte[] bytes) {
        String encoded = new BASE64Encoder().encode(bytes);
        return encoded.replace('+', '-')
                      .replace('/', '_')
                      .replaceAll(messages[0], "");
    }

    /**
     * Decodes a URL-safe Base64 string to bytes.
     * @param urlSafe URL-safe Base64 encoded string.
     * @return Base64 decoded bytes.
     * @throws IOException If the URL-safe Base64 string cannot be decoded.
     */
    static byte[] decodeUrlSafe(String urlSafe)
        throws IOException {
        int residue = urlSafe.length() % 4;
        String padding;
        switch (residue) {
            case 1:
                padding = messages[11];
                break;
            case 2:
                padding = messages[12];
                break;
            default:
                padding = "";
        }
        String base64 = urlSafe.replace('-', '+')
                               .replace('_', '/') + padding;
        return new BASE64Decoder().decodeBuffer(base64);
    }

    static Cipher newCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        return Cipher.getInstance(messages[13]);
    }

    static byte[] encryptBytes(Key key, byte[] iv, byte[] plaintext)
        throws NoSuchPaddingException,
               NoSuchAlgorithmException,
               InvalidKeyException,
               BadPaddingException,
               IllegalBlockSizeException, InvalidAlgorithmParameterException {
        Cipher c = newCipher();
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv), random);
        return c.doFinal(plaintext);
    }

    static byte[] decryptBytes(Key key, byte[] iv, byte[] ciphertext)
        throws NoSuchPaddingException,
               NoSuchAlgorithmException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               BadPaddingException,
               IllegalBlockSizeException {
        Cipher c = newCipher();
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return c.doFinal(ciphertext);
    }

    private static char[] decodeChars(String enc) {
        char[] string = enc.toCharArray();
        if (string.length < 2) {
            string[0] = (char)((int)string[0] ^ 98);
        }
        return string;
    }

    private static String decodeString(char[] string) {
        for (int i = 0, n = string.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    string[i] = (char)((int)string[i] ^ 39);
                    break;
                case 1:
                    string[i] = (char)((int)string[i] ^ 16);
                    break;
                case 2:
                    string[i] = (char)((int)string[i] ^ 105);
                    break;
                case 3:
                    string[i] = (char)((int)string[i] ^ 61);
                    break;
                default:
                    string[i] = (char)((int)string[i] ^ 98);
            }
        }
        return new String(string).intern();
    }

    private static final String[] messages = new String[] {
        decodeString(decodeChars("|-5N?")),
        decodeString(decodeChars("bb\033R\020\007u\007^\020^`\035T\014@*I")),
        decodeString(decodeChars("\177")),
        decodeString(decodeChars("n~\037\\\016NtII\015Lu\007\007BB}\031I\033\007`\033X\004Nh")),
        decodeString(decodeChars("bb\033R\020\007t\014^\020^`\035T\014@*I")),
        decodeString(decodeChars("n~\037\\\016NtII\015Lu\007\007BDy\031U\007U0\035X\032S0\035R\015\007c\001R\020S")),
        decodeString(decodeChars("n~\037\\\016NtII\015Lu\007\035\004Hb\004\\\026")),
        decodeString(decodeChars("S\177\002X\014\012{\014DOTe\017[\013_")),
        decodeString(decodeChars("tX(\020P\022&")),
        decodeString(decodeChars("fU:")),
        decodeString(decodeChars("tX(\020P\022&")),
        decodeString(decodeChars("\032-T")),
        decodeString(decodeChars("\032-")),
        decodeString(decodeChars("fU:\022!eSFm)dC\\m\003Ct\000S\005"))
    };
}

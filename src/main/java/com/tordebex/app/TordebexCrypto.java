package com.tordebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Secrets sealed under a key in the Android Keystore, and the app's own file encryption. */
final class TordebexCrypto {

    private TordebexCrypto() {}

    private static final String ALIAS = "tordebex-seal";
    private static final SecureRandom RNG = new SecureRandom();

    private static synchronized Key sealKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Key k = ks.getKey(ALIAS, null);
        if (k != null) return k;
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return g.generateKey();
    }

    /** AES-GCM under the keystore key: Base64 of the nonce, then ciphertext and tag. */
    static String seal(byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore picks the nonce itself.
        c.init(Cipher.ENCRYPT_MODE, sealKey());
        byte[] ct = c.doFinal(plain);
        return Base64.encodeToString(ByteBuffer.allocate(12 + ct.length).put(c.getIV()).put(ct).array(), Base64.NO_WRAP);
    }

    /** @throws Exception when the value was not sealed here or was changed */
    static byte[] unseal(String sealed) throws Exception {
        byte[] b = Base64.decode(sealed, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, sealKey(), new GCMParameterSpec(128, b, 0, 12));
        return c.doFinal(b, 12, b.length - 12);
    }

    /** The key for media at rest: made once, kept sealed in the settings. */
    static synchronized byte[] dataKey(Context c) throws Exception {
        SharedPreferences p = SyncService.prefs(c);
        String s = p.getString("dataKey", null);
        if (s != null) return unseal(s);
        byte[] k = random(32);
        p.edit().putString("dataKey", seal(k)).commit();
        return k;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    static byte[] passwordKey(String password, byte[] salt, int rounds) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(password.toCharArray(), salt, rounds, 256)).getEncoded();
    }

    /** AES-CTR from block `block` on: the file is an 8-byte nonce, then the counter stream, so
        any offset can be opened without reading what comes before it. */
    private static Cipher ctr(int mode, byte[] key, byte[] nonce, long block) throws Exception {
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"),
            new IvParameterSpec(ByteBuffer.allocate(16).put(nonce).putLong(block).array()));
        return c;
    }

    /** Encrypts all of in into out and closes in; returns the plain byte count. */
    static long encryptStream(byte[] key, InputStream in, OutputStream out) throws Exception {
        byte[] nonce = random(8);
        Cipher c = ctr(Cipher.ENCRYPT_MODE, key, nonce, 0);
        out.write(nonce);
        long n = 0;
        byte[] b = new byte[65536];
        int k;
        try (InputStream i = in) {
            while ((k = i.read(b)) > 0) { out.write(c.update(b, 0, k)); n += k; }
        }
        out.write(c.doFinal());
        return n;
    }

    /** The plain bytes of a file that encryptStream wrote, from offset on. */
    static InputStream openMedia(byte[] key, File f, long offset) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] nonce = new byte[8];
            new DataInputStream(in).readFully(nonce);
            in.getChannel().position(8 + offset / 16 * 16);
            InputStream s = new CipherInputStream(in, ctr(Cipher.DECRYPT_MODE, key, nonce, offset / 16));
            new DataInputStream(s).readFully(new byte[(int) (offset % 16)]);
            return s;
        } catch (Exception e) {
            in.close();
            throw e;
        }
    }
}

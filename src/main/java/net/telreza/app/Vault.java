package net.telreza.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** The workspace state, kept in app-private files and encrypted with a key held by Android Keystore. */
final class Vault {
    private static final String ALIAS = "telreza_workspace";
    private final File file;

    Vault(Context context) { file = new File(context.getFilesDir(), "workspace.bin"); }

    /**
     * The AES key is made inside the keystore on first use and never leaves it.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    /**
     * Nothing saved yet gives an empty object; a file that cannot be decrypted throws.
     */
    JSONObject read() throws Exception {
        if (!file.exists()) return new JSONObject();
        byte[] sealed = Files.readAllBytes(file.toPath());
        // The file holds the 12-byte IV followed by the ciphertext and its tag.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, sealed, 0, 12));
        return new JSONObject(new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));
    }

    /**
     * Writes a temporary file and renames it over the old one, so a failed save leaves the last
     * good state in place.
     */
    void save(JSONObject state) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] data = cipher.doFinal(state.toString().getBytes(StandardCharsets.UTF_8));
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(ByteBuffer.allocate(12 + data.length).put(cipher.getIV()).put(data).array());
        }
        if (!temporary.renameTo(file)) throw new Exception("Unable to save the workspace.");
    }
}

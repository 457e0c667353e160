/*
 * The backup file: what EncryptedBackupStream seals with a password BackupCrypto.read opens again
 * across several blocks, while a file cut before its end block is refused (a wrong password and a
 * changed byte: BackupRestoreTest).
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;


import org.junit.Test;

public class EncryptedBackupStreamTest {
    static final byte[] DATA = new byte[100000];
    static {
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 31);
    }

    static byte[] seal(String password) throws IOException {
        File file = File.createTempFile("backup", ".balance");
        try (FileOutputStream out = new FileOutputStream(file);
             EncryptedBackupStream stream = new EncryptedBackupStream(out, password.toCharArray())) {
            stream.write(DATA, 0, DATA.length);
            stream.finish();
        }
        return Files.readAllBytes(file.toPath());
    }

    @Test public void sealedBackupOpensWithItsPassword() throws Exception {
        assertArrayEquals(DATA, BackupCrypto.read(new ByteArrayInputStream(seal("correct horse")), "correct horse".toCharArray()));
    }

    @Test(expected = IOException.class) public void fileWithoutEndBlockIsRefused() throws Exception {
        byte[] file = seal("correct horse");
        // the end block is a 5-byte header and a 16-byte tag
        BackupCrypto.read(new ByteArrayInputStream(Arrays.copyOf(file, file.length - 21)), "correct horse".toCharArray());
    }
}

/*
 * Builds an encrypted package with the JDK's ARCFOUR cipher, so the expected bytes do not come
 * from the platform's own RC4 class. It then checks that EncryptZipUtil recognizes the package and
 * restores the body. A file starting with the plain zip signature must be rejected by both the
 * check and the decryption.
 */
package com.quanenix.platform.ui.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Decryption of vendor-encrypted tool packages: magic, 8-byte key, RC4 body
 * (read in 4096-byte chunks).
 */
class EncryptZipUtilTest {

	@TempDir
	Path dir;

	/**
	 * Layout: magic, key as 8 big-endian bytes, then the RC4 body. The cipher key is the key's
	 * decimal text; for a positive key this has only digits, so UTF-8 and ASCII give the same
	 * bytes.
	 */
	private File encrypt(byte[] body, long key) throws Exception {
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE,
				new SecretKeySpec(String.valueOf(key).getBytes(StandardCharsets.UTF_8), "ARCFOUR"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x71, 0x54, 0x39, 0x66, 0x00 });
		out.write(ByteBuffer.allocate(8).putLong(key).array());
		out.write(rc4.doFinal(body));
		return Files.write(dir.resolve("tool.zip"), out.toByteArray()).toFile();
	}

	@Test
	void encryptedPackageIsDecryptedAcrossChunks() throws Exception {
		// 3 × 4096 + 123 = 12411 bytes: three full chunks and a short one, so chunk joins and a
		// partial last read are covered. The fixed seed makes the body the same on every run.
		byte[] body = new byte[3 * 4096 + 123];
		new Random(7).nextBytes(body);
		File encrypted = encrypt(body, 0x0123456789ABCDEFL);
		File plain = dir.resolve("tool.zip.plain").toFile();

		assertTrue(EncryptZipUtil.isEncrypted(encrypted));
		assertTrue(EncryptZipUtil.decryptZip(encrypted, plain));
		assertArrayEquals(body, Files.readAllBytes(plain.toPath()));
	}

	@Test
	void plainPackageIsNotTakenForEncrypted() throws Exception {
		// Starts with the zip local header signature instead of the magic.
		File zip = Files.write(dir.resolve("plain.zip"), new byte[] { 'P', 'K', 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 })
				.toFile();

		assertFalse(EncryptZipUtil.isEncrypted(zip));
		assertFalse(EncryptZipUtil.decryptZip(zip, dir.resolve("out").toFile()));
	}
}

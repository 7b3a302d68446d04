/*
 * Checks EncryptedPrefs: values written under one key survive reopening the same path, are not
 * stored as plain text and read as the default under another key. It also checks CipherUtil's
 * DESede naming with an IV.
 */
package breeze.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import breeze.codec.CipherUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The framework alone: a plain Application, not the app's.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EncryptedPrefsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void valuesPersistEncryptedAndReadBackUnderTheSameKey() throws Exception {
		// The data directory does not exist yet, so the first write must create it for putString
		// to return true.
		String path = folder.getRoot() + "/data/user.config";
		EncryptedPrefs prefs = new EncryptedPrefs(path, "key-1");
		assertTrue(prefs.putString("token", "abc123"));
		assertTrue(prefs.putInt("versionCode", 42));
		assertTrue(prefs.putBoolean("messageRed", true));
		// The file must not hold the token in the clear.
		assertFalse(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("abc123"));

		EncryptedPrefs again = new EncryptedPrefs(path, "key-1");
		assertEquals("abc123", again.getString("token", ""));
		assertEquals(42, again.getInt("versionCode", 0));
		assertTrue(again.getBoolean("messageRed", false));
		// A different key yields the caller's default, not an exception or garbled text.
		assertEquals("", new EncryptedPrefs(path, "key-2").getString("token", ""));

		// The bare algorithm name takes the IV too, and writes what the full name writes.
		byte[] plain = "abc".getBytes("UTF-8"), key = "0123456789abcdefghijklmn".getBytes("UTF-8"), iv = "12345678".getBytes("UTF-8");
		// The key is 24 bytes, triple DES's full key length, and the IV 8 bytes, its block size.
		assertArrayEquals(CipherUtil.encrypt(plain, key, iv, "DESede/CBC/PKCS5Padding"), CipherUtil.encrypt(plain, key, iv, "DESede"));
	}
}

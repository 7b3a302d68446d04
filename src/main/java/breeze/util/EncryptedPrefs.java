package breeze.util;

import breeze.codec.Base64Util;
import breeze.codec.CipherUtil;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Settings kept as one JSON object in a file, encrypted with DESede under a key and IV derived
 * from the given key string (the empty string included). Every put writes the file; a file that
 * cannot be read or decrypted starts empty.
 */
public class EncryptedPrefs {
	private static final String ALGORITHM = "DESede/CBC/PKCS5Padding";
	private final String filePath;
	private final byte[] key, iv;
	private JSONObject json;

	public EncryptedPrefs(String filePath, String key) {
		this.filePath = filePath;
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		this.key = Arrays.copyOfRange(digest, 0, 24);
		this.iv = Arrays.copyOfRange(digest, 24, 32);
		json = load();
	}

	private JSONObject load() {
		try {
			byte[] data = FileUtils.exists(filePath) ? FileIoUtil.readBytes(FileIoUtil.openInputStream(filePath)) : null;
			byte[] plain = data == null ? null : CipherUtil.decrypt(Base64Util.decode(data), key, iv, ALGORITHM);
			if (plain != null) {
				return new JSONObject(new String(plain, "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	private boolean save() {
		try {
			byte[] data = CipherUtil.encrypt(json.toString().getBytes("UTF-8"), key, iv, ALGORITHM);
			return data != null && FileIoUtil.writeBytes(filePath, Base64Util.encode(data));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private synchronized boolean put(String name, Object value) {
		try {
			json.put(name, value);
		} catch (Exception e) {
			return false;
		}
		return save();
	}

	public synchronized String getString(String name, String def) {
		return json.optString(name, def);
	}

	public boolean putString(String name, String value) {
		return put(name, value);
	}

	public synchronized int getInt(String name, int def) {
		return json.optInt(name, def);
	}

	public boolean putInt(String name, int value) {
		return put(name, value);
	}

	public synchronized boolean getBoolean(String name, boolean def) {
		return json.optBoolean(name, def);
	}

	public boolean putBoolean(String name, boolean value) {
		return put(name, value);
	}

	/**
	 * The live object: keys removed from it are gone from the file at the next put.
	 */
	public synchronized JSONObject getJson() {
		return json;
	}

	/** Number of entries. */
	public synchronized long length() {
		return json.length();
	}

	public synchronized void clear() {
		json = new JSONObject();
		new File(filePath).delete();
	}
}

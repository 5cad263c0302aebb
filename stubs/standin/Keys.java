// Stand-in keys: reads the key pairs that stubs/keys.sh makes (none of them a real key) for the
// merchant library's and the bank's stand-ins.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public class Keys {

	/** The merchant's key pair. */
	public static final String MERCHANT = "merchant";

	/** The pay gateway's key pair, which the bank's signing service and front use too. */
	public static final String PAYGATE = "paygate";

	static final char[] PASSWORD = "changeit".toCharArray();

	/** The folder of the keystores: the system property spdb.keys, by default keys/. */
	public static File dir() {
		return new File(System.getProperty("spdb.keys", "keys"));
	}

	static KeyStore load(String name) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(new File(dir(), name));
		try {
			store.load(in, PASSWORD);
		} finally {
			in.close();
		}
		return store;
	}

	public static byte[] sign(String alias, byte[] data) throws IOException {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign((PrivateKey) load("spdb.jks").getKey(alias, PASSWORD));
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** False too when the keys cannot be read or the signature is malformed. */
	public static boolean verify(String alias, byte[] data, byte[] sign) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(load("spdb.jks").getCertificate(alias).getPublicKey());
			signature.update(data);
			return signature.verify(sign);
		} catch (Exception e) {
			return false;
		}
	}

	/** A signed message of the stand-in's own: Base64 of the message's length, the message and its signature. */
	public static String signMessage(String alias, byte[] message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(message.length);
		out.write(message);
		out.write(sign(alias, message));
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/** The message of a signed message, or null when it cannot be read or its signature does not verify. */
	public static byte[] openMessage(String alias, String signed) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(signed)));
			int length = in.readInt();
			if (length < 0 || length > in.available()) {
				return null;
			}
			byte[] message = new byte[length];
			in.readFully(message);
			byte[] sign = new byte[in.available()];
			in.readFully(sign);
			return verify(alias, message, sign) ? message : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		return hex.toString();
	}

	public static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("not hex: " + hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			bytes[i] = (byte) (high * 16 + low);
		}
		return bytes;
	}
}

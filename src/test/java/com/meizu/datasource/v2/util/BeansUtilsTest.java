/*
 * Tests BeansUtils.overwriteAccessibleProperties, which copies Properties entries onto a bean
 * through its setters. The first test checks that string values are converted to each setter's
 * type and that an unknown key does not fail the call. It also checks that a non-string value
 * passes through, and that a bad number surfaces as a RuntimeException caused by
 * NumberFormatException. The second test checks that values starting with "cipher:" are decrypted
 * only once com.meizu.properties.encrypt is set, using the key in com.meizu.properties.key. The
 * @After method clears both properties so later tests start with decryption off.
 */
package com.meizu.datasource.v2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

public class BeansUtilsTest {

	/**
	 * One setter per conversion target: int, Long, boolean, char, String and Object.
	 */
	public static class Bean {
		private int count;
		private Long size;
		private boolean flag;
		private char letter;
		private String text;
		private Object object;

		public void setCount(int count) { this.count = count; }
		public void setSize(Long size) { this.size = size; }
		public void setFlag(boolean flag) { this.flag = flag; }
		public void setLetter(char letter) { this.letter = letter; }
		public void setText(String text) { this.text = text; }
		public void setObject(Object object) { this.object = object; }
	}

	/** "cipher:" and the Base64 of the AES encryption of plain under the key, as the config holds it. */
	public static String encrypt(String plain, String key) throws Exception {
		// The key's UTF-8 bytes are cut or zero-padded to 16, giving an AES-128 key. The 31-byte
		// test key keeps only its first 16.
		byte[] k = new byte[16];
		byte[] src = key.getBytes("UTF-8");
		System.arraycopy(src, 0, k, 0, Math.min(16, src.length));
		// Plain "AES" uses the provider's default mode and padding, which the decrypting side has
		// to match.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
		return "cipher:" + Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes("UTF-8")));
	}

	@After
	public void encryptionOff() {
		System.clearProperty("com.meizu.properties.encrypt");
		System.clearProperty("com.meizu.properties.key");
	}

	@Test
	public void stringsAreConvertedToTheSettersTypes() {
		Properties p = new Properties();
		p.setProperty("count", "42");
		p.setProperty("size", "7");
		// Upper-case TRUE still parses to true.
		p.setProperty("flag", "TRUE");
		// The char setter takes 65 as a character code, so letter becomes 'A'.
		p.setProperty("letter", "65");
		p.setProperty("unknown", "x");
		// Stored with put, so the value is an Integer, not a String, and reaches the Object setter
		// unchanged.
		p.put("object", Integer.valueOf(3));
		Bean bean = new Bean();
		BeansUtils.overwriteAccessibleProperties(p, bean);
		assertEquals(42, bean.count);
		assertEquals(Long.valueOf(7), bean.size);
		assertEquals(true, bean.flag);
		assertEquals('A', bean.letter);
		assertEquals(Integer.valueOf(3), bean.object);
		// toInt truncates a decimal string, so 3.9 gives 3.
		assertEquals(3, BeansUtils.toInt("3.9"));
		try {
			// Object is not a type the coercion converts to, so even a plain string is refused.
			BeansUtils.toObject("1", Object.class);
			fail("coerced to Object");
		} catch (IllegalArgumentException e) {
		}
		p.setProperty("count", "many");
		try {
			BeansUtils.overwriteAccessibleProperties(p, bean);
			fail("set count to many");
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
	}

	@Test
	public void cipherValuesAreDecryptedOnlyWhenSwitchedOn() throws Exception {
		String key = "a-key-longer-than-sixteen-bytes";
		Properties p = new Properties();
		p.setProperty("text", encrypt("s3cret", key));
		Bean bean = new Bean();
		System.setProperty("com.meizu.properties.key", key);
		BeansUtils.overwriteAccessibleProperties(p, bean);
		// With the switch off, the cipher text is set as it is.
		assertEquals(p.getProperty("text"), bean.text);

		// Mixed-case True is enough to switch decryption on.
		System.setProperty("com.meizu.properties.encrypt", "True");
		p.setProperty("count", encrypt("12", key));
		BeansUtils.overwriteAccessibleProperties(p, bean);
		assertEquals("s3cret", bean.text);
		assertEquals(12, bean.count);

		// With a different key decryption fails, and the error message starts with the offending
		// value.
		System.setProperty("com.meizu.properties.key", "another-key");
		try {
			BeansUtils.overwriteAccessibleProperties(p, bean);
			fail("decrypted with the wrong key");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Error value: cipher:"));
		}
	}
}

package com.meizu.datasource.v2.util;

import java.util.Base64;

/**
 * Base64 text to bytes, for the ciphertext of "cipher:" property values.
 */
public final class Base64Coder {

	private Base64Coder(){}

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}

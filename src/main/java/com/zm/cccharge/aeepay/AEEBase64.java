/*
 * Encodes bytes as standard Base64 text on a single line, with no line breaks added.
 */
package com.zm.cccharge.aeepay;

import android.util.Base64;

public class AEEBase64 {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}

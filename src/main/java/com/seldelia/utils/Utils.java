/*
 * Static helpers that convert between byte arrays, numbers and strings. Multi-byte readers and
 * writers come in big-endian forms and in R forms, which walk the array backwards or lay bytes out
 * least significant first. Hex conversion runs in both directions. The string readers stop at a
 * zero byte. Several parse helpers turn any failure into a default supplied by the caller.
 */
package com.seldelia.utils;

import java.util.StringTokenizer;

public class Utils {

	/**
	 * Uppercase nibble-to-digit table used by toHexString and toHexStringR.
	 */
	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static Byte DEFAULT_BYTE = new Byte((byte) 0);

	/**
	 * Reads the first three bytes as packed BCD, printing each in hex so its nibbles appear as
	 * decimal digits. Byte 0 is printed without padding and omitted when zero. Byte 1 is padded to
	 * two digits only after byte 0. A comma follows, then byte 2 always as two digits, then a
	 * fixed suffix. {0x01,0x05,0x30} gives "105,30" plus the suffix; {0,0,0x05} gives "0,05".
	 */
	public static String formatBCDAmount(byte[] bcdAmount) {
		StringBuilder builder = new StringBuilder();

		if(bcdAmount[0] != 0) {
			builder.append(Integer.toHexString(bcdAmount[0] >= 0 ? bcdAmount[0]:bcdAmount[0]+256));
		}

		if(bcdAmount[1] == 0) {
			if(builder.length() > 0) {
				builder.append("00");
			} else {
				builder.append("0");
			}
		} else {
			if(builder.length() > 0 && bcdAmount[1] >= 0 && bcdAmount[1] <= 0x09) {
				builder.append("0");
			}
			builder.append(Integer.toHexString(bcdAmount[1] >= 0 ? bcdAmount[1]:bcdAmount[1]+256));
		}

		builder.append(",");
		String last = Integer.toHexString(bcdAmount[2] >= 0 ? bcdAmount[2]:bcdAmount[2]+256);
		if(last.length() == 1)
			builder.append("0");
		builder.append(last);
		builder.append("\u5360\uc3d9\uc619");

		return builder.toString();
	}

	public static String parseLogState(byte logState) {
		// Only the low two bits select the label, so 0x05 returns the same as 0x01.
		switch(logState & 0x03) {
			case 0x00 : return new String("Laden");
			case 0x01 : return new String("Entladen");
			case 0x02 : return new String("Abbuchen");
			case 0x03 : return new String("R\uf9e3\ud053kbuchen");
		}
		return new String("");
	}

	public static int unsignedByte(byte value) {
		// Maps negative bytes to 128..255, e.g. (byte) 0xF0 = -16 gives 240.
		return value <= 127 && value >= 0 ? value : 256 + value;
	}

	public static String Byte2Hex(byte[] bytes) {
		return Byte2Hex(bytes, " ");
	}

	public static String Byte2Hex(byte[] bytes, String sep) {
		StringBuilder sb = new StringBuilder();
		// %02X prints a negative Byte as its unsigned value, and the separator follows every byte
		// including the last: {0x0A, -1} gives "0A FF ".
		for (byte b : bytes)
			sb.append(String.format("%02X" + sep, b));

		return sb.toString();
	}

	public static int toInt(byte[] bytes, int pos, int length) {
		int number = 0;
		// Big-endian: {0x01, 0x02} gives 258; with more than four bytes the earliest ones shift
		// out.
		for (int i = pos, to = pos + length; i < to; i++) {
			number <<= 8;
			number |= bytes[i] & 0xFF;
		}
		return number;
	}

	public static int toIntR(byte[] bytes, int pos, int length) {
		int number = 0;
		// Walks backwards from pos, so bytes[pos] ends up most significant, and stops early at
		// index 0. Bytes {0x01, 0x02} with pos 1 and length 2 give 0x0201 = 513.
		for (int i = pos; i >= 0 && length > 0; i--, length--) {
			number <<= 8;
			number |= bytes[i] & 0xFF;
		}
		return number;
	}

	public static String toHexString(byte[] bytes, int pos, int length) {
		final int number = length + pos;
		final char[] map = new char[length * 2];
		for (int i = pos, j = 0; i < number; i++) {
			final byte c = bytes[i];
			// Masking after the shift drops sign extension, so a negative byte still indexes
			// 0..15.
			map[j++] = HEX[(c >> 4) & 0x0F];
			map[j++] = HEX[c & 0x0F];
		}

		return new String(map);
	}

	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, 0, bytes.length);
	}

	public static String toHexStringR(byte[] bytes, int pos, int length) {
		final char[] map = new char[length * 2];
		// Emits bytes from last to first: {0x12, 0x34} gives "3412".
		for (int i = pos + length - 1, j = 0; i >= pos; i--) {
			final byte c = bytes[i];
			map[j++] = HEX[(c >> 4) & 0x0F];
			map[j++] = HEX[c & 0x0F];
		}
		return new String(map);
	}

	public static String toString(byte[] bytes, int pos, int length) {
		int i = pos, to = pos + length;
		// Count the characters up to the first zero byte
		length = 0;
		while ((i < to) && (bytes[i] != 0)) {
			i++;
			length++;
		}

		final char[] map = new char[length];
		// Each byte is cast straight to char, so negative bytes sign-extend to characters U+FF80
		// to U+FFFF.
		for (i = pos, to = pos + length, pos = 0; i < to; map[pos++] = (char) bytes[i++])
			;
		return new String(map);
	}

	public static String toStringR(byte[] bytes, int pos, int length) {
		final int last = pos + length - 1;
		int i = last;
		// Count the characters from the end back to the first zero byte
		length = 0;
		while ((i >= pos) && (bytes[i] != 0)) {
			i--;
			length++;
		}

		final char[] map = new char[length];
		// Copies from the end backwards, so the result is reversed: {'A', 0, 'B', 'C'} over the
		// whole array gives "CB".
		for (i = last, pos = 0; i > last - length; map[pos++] = (char) bytes[i--])
			;
		return new String(map);
	}

	public static String toIATA(byte[] bytes) {
		final char[] map = new char[bytes.length];
		// getIATA, getABA1 and getABA2 each cast the byte straight to char, so these three methods
		// produce the same string.
		for (int i = 0, j = 0; i < bytes.length; map[j++] = getIATA(bytes[i++]))
			;
		return new String(map);
	}

	public static String toABA1(byte[] bytes) {
		final char[] map = new char[bytes.length];
		for (int i = 0, j = 0; i < bytes.length; map[j++] = getABA1(bytes[i++]))
			;
		return new String(map);
	}

	public static String toABA2(byte[] bytes) {
		final char[] map = new char[bytes.length];
		for (int i = 0, j = 0; i < bytes.length; map[j++] = getABA2(bytes[i++]))
			;
		return new String(map);
	}

	public static int parseInt(String str, int radix, int defaultValue) {
		try {
			// Any exception, including from a null or non-numeric string, yields defaultValue:
			// ("1G", 16, -1) returns -1.
			return Integer.valueOf(str, radix);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String toAmountString(float amount) {
		// Formats with the default locale, so the decimal separator may be a comma.
		return String.format("%.2f", amount);
	}

	public static String removeSpaces(String str) {
		// Only the space character delimits, so tabs and newlines are kept.
		StringTokenizer st = new StringTokenizer(str, " ", false);
		StringBuilder sb = new StringBuilder();
		while (st.hasMoreElements())
			sb.append(st.nextElement());
		return sb.toString();
	}

	public static byte[] fromHexString(String hex) {
		// Spaces are stripped before the length checks; a non-hex pair makes Integer.parseInt
		// throw NumberFormatException. "0a ff" gives {0x0A, (byte) 0xFF}.
		hex = removeSpaces(hex);
		if (hex.length() == 0)
			return new byte[0];

		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Input string must contain an even number of characters: " + hex);

		byte out[] = new byte[hex.length() / 2];
		char c[] = hex.toCharArray();
		for (int i = 0; i < c.length; i += 2) {
			StringBuilder sb = new StringBuilder(2);
			sb.append(c[i]).append(c[i + 1]);
			out[i / 2] = (byte) Integer.parseInt(sb.toString(), 16);
		}

		return out;
	}

	public static byte toByte(String s, byte defaultValue) {
		try {
			// Decimal only and limited to -128..127, so "200" returns the default.
			return Byte.parseByte(s);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public static Byte toByteObject(String s, Byte defaultValue) {
		try {
			return new Byte(s);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public static int toInt(byte[] b, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Reads b[offset]..b[offset+3] big-endian; the caller must leave four bytes from
			// offset.
			value = (value << 8) + (b[i + offset] & 0xff);
		}
		return value;
	}

	public static int toIntR(byte[] b, int index) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Reads b[index] down to b[index-3], with b[index] most significant:
			// {0x78,0x56,0x34,0x12} at index 3 gives 0x12345678.
			value = (value << 8) + (b[index - i] & 0xff);
		}
		return value;
	}

	public static int toShort(byte[] b, int offset) {
		int value = 0;
		for (int i = 0; i < 2; i++) {
			// The result is 0..65535 because the int is never sign-extended from 16 bits.
			value = (value << 8) + (b[i + offset] & 0xff);
		}
		return value;
	}

	public static int toShortR(byte[] b, int index) {
		int value = 0;
		// b[index] is the high byte and b[index-1] the low one.
		for (int i = index; i > index - 2; i--) {
			value = (value << 8) + (b[i] & 0xff);
		}
		return value;
	}

	public static int toInt(byte[] b) {
		return Utils.toInt(b, 0);
	}

	public static long toLong(byte[] b, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			// The 0xffL mask keeps each byte unsigned before it enters the long.
			value = (value << 8) + (b[i + offset] & 0xffL);
		}
		return value;
	}

	public static long toLong(byte[] b) {
		return Utils.toLong(b, 0);
	}

	public static void toBytes(int iSource, byte[] iArray, int offset) {
		for (int i = 0; i < 4; i++) {
			// Big-endian: 0x01020304 is stored as 1, 2, 3, 4.
			iArray[i + offset] = ((byte) (iSource >> 8 * (3 - i)));
		}
	}

	public static void toBytes(float f, byte[] iArray, int offset) {
		for (int i = 0; i < 4; i++) {
			// Writes the IEEE 754 bits big-endian: 1.0f (0x3F800000) gives 0x3F, 0x80, 0, 0.
			iArray[i + offset] = (byte) (Float.floatToIntBits(f) >> 8 * (3 - i));
		}
	}

	public static byte[] toBytes(int f) {
		byte[] result = new byte[4];
		toBytes(f, result, 0);
		return result;
	}

	public static byte[] toBytes(float f) {
		byte[] result = new byte[4];
		toBytes(f, result, 0);
		return result;
	}

	public static byte[] toBytesR(int x) {
		// Least significant byte first: 0x01020304 gives {4, 3, 2, 1}.
		return new byte[]{(byte) (x >>> 0), (byte) (x >>> 8),(byte) (x >>> 16),(byte) (x >>> 24)};
	}

	public static void toBytes(long lSource, byte[] iArray, int offset) {
		for (int i = 0; i < 8; i++) {
			iArray[i + offset] = ((byte) (lSource >> 8 * (7 - i)));
		}
	}

	public static byte[] toBytes(long f) {
		byte[] result = new byte[8];
		toBytes(f, result, 0);
		return result;
	}

	public static byte[] toBytes(String data, int radix) throws IllegalArgumentException, NumberFormatException {
		if (data == null) {
			return null;
		}
		if (radix != 0x10 && radix != 0xa && radix != 0x8) {
			throw new IllegalArgumentException("For input radix: \"" + radix + "\"");
		}

		int len = 0;

		// Hex takes two characters per byte; decimal and octal take three.
		if (radix == 0x10) {
			len = 2;
		} else {
			len = 3;
		}

		int length = data.length();

		if (length % len != 0) {
			throw new IllegalArgumentException("For input string: \"" + data + "\"");
		}
		length /= len;

		byte[] retValue = new byte[length];

		for (int i = 0; i < length; i++) {
			// Parsing to short and then casting keeps only the low eight bits: decimal "300"
			// becomes 44, and octal "377" becomes -1.
			retValue[i] = (byte) Short.parseShort(data.substring(i * len, i * len + len), radix);
		}
		return retValue;
	}

	public static byte[] toBytesFromHexString(String data) throws IllegalArgumentException, NumberFormatException {
		if (data == null) {
			return null;
		}
		int len = 2;
		int length = data.length();

		// Unlike fromHexString, spaces are not removed first, and an odd length is refused.
		if (length % len == 1) {
			throw new IllegalArgumentException("For input string: \"" + data + "\"");
		}
		length /= len;

		byte[] retValue = new byte[length];

		for (int i = 0; i < length; i++) {
			retValue[i] = (byte) Short.parseShort(data.substring(i * len, i * len + len), 16);
		}
		return retValue;
	}

	public static String toHexString(byte b) {
		// Uses lowercase digits, unlike the uppercase HEX table: (byte) 0xAB gives "ab".
		return new StringBuffer(3).append(Integer.toString((b & 0xf0) >> 4, 16)).append(Integer.toString(b & 0x0f, 16)).toString();
	}

	/**
	 * Compares two arrays for equality
	 * 
	 * @param ary1
	 * @param ary2
	 * @return true if two arrays are equals
	 */
	public static boolean equals(byte[] ary1, byte[] ary2) {
		// Also covers both arrays being null, which counts as equal.
		if (ary1 == ary2)
			return true;
		if (ary1 == null || ary2 == null)
			return false;
		if (ary1.length != ary2.length)
			return false;
		for (int i = 0; i < ary1.length; i++) {
			if (ary1[i] != ary2[i])
				return false;
		}
		return true;
	}

	private static char getABA2(byte b) {
		return (char) b;
	}

	private static char getABA1(byte b) {
		return (char) b;
	}

	private static char getIATA(byte b) {
		return (char) b;
	}
}

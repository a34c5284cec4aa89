/*
 * Computes a 16-bit checksum over a byte frame. computeCrcWithTable seeds the value with 0xFFFF
 * and folds in every byte from index 1 up to, but not including, the last two. It then folds in
 * one extra byte, looked up in CRC_TABLE by the unsigned value of buffer[5]. updateCrc is the
 * single step both passes use.
 */
package com.elralio.coptersdk.util;

public final class ChecksumCalculator {
	private static int CRC_INIT = 0xFFFF;
	private static byte[] CRC_TABLE = { 50, 124, -119, 0, -19, -39, 104, 119,
			0, 0, 0, 89, 0, 0, 0, 0, 0, 0, 0, 0, -42, -97, -36, -88, 24, 23,
			-86, -112, 67, 115, 39, -10, -71, 104, -19, -12, -34, -44, 9, -2,
			-26, 28, 28, -124, -35, -24, 11, -103, 41, 39, -42, -33, -115, 33,
			15, 3, 100, 24, -17, -18, 30, -16, -73, -126, -126, 0, -108, 21, 0,
			-13, 124, 0, 0, 0, 20, 0, -104, -113, 0, 0, 127, 106, 0, 0, 0, 0,
			0, 0, 0, -25, -73, 63, 54, 0, 0, 0, 0, 0, 0, 0, -81, 102, -98, -48,
			56, 93, -45, 108, 32, -71, -21, 93, 124, 124, 119, 4, 76, -128, 56,
			116, -122, -19, -53, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, -79, -15, 15, -122, -37, -48, -68, 84,
			22, 19, 21, -122, 0, 78, 68, -67, 127, -102, 21, 21, -112, 1, -22,
			73, -75, 22, 83, -89, -118, -22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 59, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -52, 49, -86,
			44, 83, 46, 0 };

	private static int crcValue;

	/**
	 * Starts at index 1 and stops before the last two bytes, so a frame shorter than four bytes
	 * folds in nothing and returns 0xFFFF.
	 */
	private static int computeCrc(byte[] buffer) {
		int crc = CRC_INIT;
		for (int i = 1; i < buffer.length - 2; i++) {
			crc = updateCrc(buffer[i], crc);
		}
		return crc;
	}

	public static int computeCrcWithTable(byte[] buffer) {
		// The frame needs at least six bytes so that buffer[5] exists. Masking with 0xFF turns a
		// negative byte such as -1 into index 255.
		byte k = CRC_TABLE[buffer[5] & 0x000000FF];
		int crc = computeCrc(buffer);
		crc = updateCrc(k, crc);
		return crc;
	}

	private static int updateCrc(byte b, int crc) {
		// Mixes one byte into the running value. Every term stays within 16 bits, so a value in
		// 0..0xFFFF stays there and crc >> 8 sees no sign bit.
		int ch = (b ^ (byte) (crc & 0x000000FF)) & 0x000000FF;
		ch = ch ^ ((ch << 4) & 0x000000FF);
		int highByte = crc >> 8;
		int lowByte = ch << 8;
		crc = highByte ^ lowByte ^ (ch << 3)
				^ (0x000000FF & (ch >> 4));
		return crc;
	}

}

package os.devwom.utils;

public class Misc {
	/**
	 * Writes the 8 bytes of value at offset, the most significant first.
	 */
	public static void putBigEndianLong(byte[] buff, int offset, long value) {
		for (int i= 7; i >= 0; i--) {
			buff[offset + i]= (byte) value;
			value>>= 8;
		}
	}
}

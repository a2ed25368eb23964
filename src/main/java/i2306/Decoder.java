package i2306;

/*
 * Stand-in: the strings of the code stay hidden behind decode(""), and no
 * decoder is written. It hands its argument back unchanged.
 */
public class Decoder {
	private Decoder() {
	}

	/**
	 * Returns its argument unchanged, null included.
	 */
	public static String decode(String text) {
		return text;
	}
}

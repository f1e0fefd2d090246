package emailapp.util;

import emailapp.boot.AppController;
import emailapp.crypto.BlowfishCipher;
import emailapp.text.TextWrap;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Container for utility methods related to processing and presenting text
 * and images.
 */
public final class MailTextUtils {
	/** Shared boolean instances */
	public static final Boolean TRUE = new Boolean(true), FALSE = new Boolean(false);

	// Delimiters used to determine where email addresses and urls begin & end.
	private static final String TRAILING_DELIMITERS[] = { "}", "]", ">", "\"", " ", ". ", "'", ",", ";", "(", ")" };
	/**
	 * "mailto:" and ":" are leading delimiters, so an address after such a prefix starts just past
	 * it.
	 */
	private static final String LEADING_DELIMITERS[] = { "{", "[", "<", "\"", " ", "mailto:", "'", ",", ";", "(", ")", ":" };
	private static final String URL_PREFIXES[] = { "http://", "https://", "www." };
	/**
	 * ". ", ", " and "; " include the space, so dots and commas inside a url do not end it.
	 */
	private static final String URL_END_DELIMITERS[] = { "}", "]", "<", ">", "\"", " ", ". ", "'", ", ", "; ", "(", ")" };

	/** Class used for looking up icon resources. */
	private static Class resourceClass = null;

	/** Lock for all the data related to the display of icons */
	private static Object lock = new Object();

	/** Vector of icon names that are required for the current skin. */
	private static Vector cacheableNames = new Vector();

	/** Whether the image cache should be trimmed. */
	private static boolean cacheDirty;

	/**
	 * The encoding that is used to convert between byte arrays and Strings.
	 */
	private static String encoding;

	/** The folder name of the current theme. */
	private static String defaultTheme;

	/** The folder name of the fallback theme for icons. */
	private static String fallbackTheme;

	/** The currently installed icon sets. */
	private static String[] primaryIconNames, secondaryIconNames, themeFolders;

	/**
	 * The table where all loaded icons (and regions of loaded spritesheets) are
	 * stored. Whenever the table is trimmed, all icons named in
	 * {@link MailTextUtils#cachedKeys} and in
	 * {@link MailTextUtils#extraCachedKeys} are kept.
	 */
	private static Hashtable imageCache = new Hashtable();

	/**
	 * A vector of keys describing the icons that should be kept in the cache
	 * by the next cache trim.
	 */
	private static Vector cachedKeys = new Vector();

	/**
	 * A second vector of keys describing the icons that should be kept in the
	 * cache by the next cache trim.
	 */
	private static Vector extraCachedKeys = new Vector();

	/**
	 * Converts a plain Java String into bytes of the detected encoding.
	 * 
	 * @param string The string to convert
	 * @return The encoded representation of the string as an array of bytes
	 */
	private static byte[] toBytes(final String string) {
		if (MailTextUtils.encoding == null) {
			MailTextUtils.detectEncoding();
		}
		try {
			return string.getBytes(MailTextUtils.encoding);
		}
		catch (final UnsupportedEncodingException e) {
		}
		// An unsupported encoding gives an empty array.
		return new byte[0];
	}

	/**
	 * Converts a byte array into a plain Java String.
	 * 
	 * @param data the UTF-8 encoded data to convert
	 * @return The plain Java representation of the data
	 */
	public static String decodeBytes(final byte[] data) {
		if (encoding == null) detectEncoding();
		try {
			return MailTextUtils.decodeUtf8(data, 0, data.length);
		}
		catch (final Exception e) {
			try {
				return new String(data, encoding);
			}
			catch (final Exception e2) {
			}
		}
		return "";
	}

	/** Decides whether to use UTF-8 as an encoding or the platform default. */
	private static void detectEncoding() {
		try {
			// Probes for UTF-8 support. Otherwise the platform's microedition.encoding property is
			// used.
			new String("").getBytes("UTF-8");
			encoding = "UTF-8";
		}
		catch (final UnsupportedEncodingException e) {
			encoding = System.getProperty("microedition.encoding");
		}
	}

	/**
	 * Reads a part of the string (a segment), which may or may not start with
	 * a marker code.
	 * 
	 * @param string The source string held in a char-array
	 * @param from The point from which this method starts reading
	 * @param to The point at which this method should stop reading at latest
	 * @param collector A StringBuffer where the segment's actual characters are
	 *            stored
	 * @param flag The receiver of the marker code that may be found at the
	 *            start of the segment
	 * @param icon The receiver of the icon index of a two-character code
	 * @return The next point from which the string should be read from, or
	 *         <code>to</code> if the string has been exhausted
	 */
	private static int readSegment(final char[] string, int from, final int to, final StringBuffer collector,
			final char[] flag, final short[] icon) {
		// Requires from < to, because the first character is read before any bounds check. All
		// three receivers are reset so no value from the previous segment carries over.
		collector.setLength(0);
		flag[0] = '\0';
		icon[0] = -1;
		int i = from;
		boolean firstFound = false;
		char ch;
		// First check if there is a marker code at this point in the string
		if (MailTextUtils.isPrivateUseChar(ch = string[i++])) {
			// A set 0x100 bit signals that the following character holds an
			// icon index belonging to this segment.
			if ((ch & 256) == 256) {
				flag[0] = (char) (ch ^ 256);
				icon[0] = (short) (string[i++] - 57600);
				return i;
			}
			flag[0] = ch;
			firstFound = true;
		}
		else i--;

		while (i < to) {
			// A marker code other than the end marker starts the next segment
			if (MailTextUtils.isPrivateUseChar(ch = string[i++]) && ch != '\uE008') {
				// Stops before the marker so the next call reads it as the start of its own
				// segment.
				if (i - 1 > from) return i - 1;
			}
			// This end-marker actually belongs to this segment
			else if (firstFound && ch == '\uE008') {
				// The end marker is consumed only when this segment opened with a marker. In an
				// unopened segment it is appended as plain text.
				return i;
			}
			collector.append(ch);
		}

		return i;
	}

	/**
	 * Marks up text by determining highlighters such as urls, email addresses
	 * and phone numbers.
	 * 
	 * @param chars The text to mark up
	 * @param emailItemsSupported Not used; email addresses are always marked
	 * @return The marked up text
	 */
	public static StringBuffer markUpText(char[] chars, final boolean emailItemsSupported) {
		final int len = chars.length;
		final StringBuffer bufferedText = new StringBuffer(len);
		final StringBuffer line = new StringBuffer();
		new String(chars);
		// Process text line by line, replacing control characters by spaces.
		for (int i = 0; i < len; i++) {
			boolean processLine = false;
			char curChar = chars[i];
			// Control characters other than '\n' become spaces.
			if (curChar < 32 && curChar != '\n') {
				curChar = 32;
			}

			if (curChar != 32) processLine = (curChar == '\n');
			if (processLine) {
				// Process the line and clear the buffer.
				MailTextUtils.processLine(bufferedText, line, true);
				line.setLength(0);
			}
			line.append(curChar);
		}
		MailTextUtils.processLine(bufferedText, line, true);
		return bufferedText;
	}

	/**
	 * Picks the first one of: email address, url, phone number, newline and
	 * marks it, until the line is depleted.
	 * 
	 * @param markEmailAddresses Whether email addresses are marked
	 */
	private static void processLine(final StringBuffer bufferedText, final StringBuffer line,
			final boolean markEmailAddresses) {
		// Each pass emits everything up to and including the earliest candidate, then deletes it
		// from line. The loop ends when line is empty, or when a pass finds nothing and returns.
		while (line.length() > 0) {
			final String text = line.toString();
			int indexOfNewline = text.indexOf('\n');

			// A valid-seeming email address
			final int[] email = { -1, text.length() };
			final int indexOfAtSymbol = text.indexOf('@');
			// Only an @ before the first newline counts, and the line must be longer than 3
			// characters.
			if ((indexOfNewline == -1 || indexOfAtSymbol < indexOfNewline) && text.length() > 3
					&& indexOfAtSymbol != -1) {
				int firstPos, lastPos, dotPos;
				if ((firstPos = MailTextUtils.indexOfAny(indexOfAtSymbol, text, true, false,
						LEADING_DELIMITERS)) > 0) {
					email[0] = firstPos;
				}
				else email[0] = 0;

				if ((lastPos = MailTextUtils.indexOfAny(email[0], text, false, true, TRAILING_DELIMITERS)) > 0) {
					email[1] = lastPos;
				}
				// The address needs a dot after the @ symbol
				if ((dotPos = text.indexOf('.', indexOfAtSymbol)) == -1 || dotPos > email[1]) {
					email[0] = -1;
				}
			}

			int[] interval = null;
			int stoppingPoint = indexOfNewline;
			// Marker of an email address
			int intervalKind = 57345;
			if (markEmailAddresses && email[0] > -1) {
				// A candidate that starts before the newline is emitted in this pass. The newline
				// is left for a later pass.
				if (indexOfNewline > -1 && indexOfNewline > email[0]) {
					indexOfNewline = -1;
				}
				interval = email;
			}
			if (interval != null && interval[0] > -1) {
				stoppingPoint = Math.min(interval[0], stoppingPoint);
			}

			// Urls are searched for in the lower case text
			final int urlStop = stoppingPoint;
			// Prefixes are matched case-insensitively, but the marked text is still taken from
			// line with its original case.
			final String lowerText = text.toLowerCase();
			final int[] url = { -1, text.length() };
			url[0] = MailTextUtils.indexOfAny(urlStop, lowerText, false, true, URL_PREFIXES);
			int linkEnd;
			if (url[0] > -1 && (url[0] < urlStop || urlStop == -1)
					&& (linkEnd = MailTextUtils.indexOfAny(url[0], lowerText, false, true, URL_END_DELIMITERS)) > -1) {
				url[1] = linkEnd;
			}
			if (url[0] > -1) {
				// A url replaces the email only when it starts strictly earlier. On an equal start
				// the email stays.
				if ((interval != null && interval[0] > -1 && interval[0] > url[0]) || interval == null) {
					interval = url;
					// Marker of a url
					intervalKind = 57346;
				}
				if (indexOfNewline > -1 && indexOfNewline > url[0]) indexOfNewline = -1;
				if (interval[0] < stoppingPoint || stoppingPoint == -1) {
					stoppingPoint = interval[0];
				}
			}

			// Phone numbers
			final int phoneStop = stoppingPoint;
			final int strLength = text.length();
			final int[] phoneNumber = { -1, text.length() };
			int digitStartPos;
			// Phone numbers are only sought when the first digit is at or before the current
			// stopping point.
			if ((digitStartPos = MailTextUtils.indexOfFirstDigit(text, 0)) <= phoneStop || phoneStop == -1) {
				while (digitStartPos != -1 && digitStartPos < text.length()) {
					final int firstDigitPosition = digitStartPos;
					// Include a symbol just before the first digit, e.g. a
					// bracket of the phone number.
					if (digitStartPos > 0) {
						digitStartPos--;
						// A single symbol from ".-()+" directly before the first digit joins the
						// number, e.g. "+358" or "(09".
						if (".-()+".indexOf(text.charAt(digitStartPos)) == -1) digitStartPos++;
					}

					// Step to the end of digits
					int endOfDigits = firstDigitPosition;
					char curChar;
					while (endOfDigits < strLength && (curChar = text.charAt(endOfDigits)) >= '0'
							&& curChar <= '9') {
						endOfDigits++;
					}
					// A digit run longer than 16 is no number. The search resumes one character
					// past the end of the run.
					if (endOfDigits - digitStartPos > 16) { // max length of phonenumber
						digitStartPos = endOfDigits == strLength ? -1 : endOfDigits + 1;
						continue;
					}

					final String validLetterSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
					final String validSymbolSet = ".-()+";
					int digitCount = 0, letterCount = 0, symbolCount = 0, separatorCount = 0;
					int fromIndex = digitStartPos, lastDigitOffset = digitStartPos;
					boolean parenOpen = false;
					// The scan stops after 11 digits or 4 separators. '+' is not counted as a
					// separator.
					for (; fromIndex < strLength && digitCount < 11 && separatorCount < 4; fromIndex++) {
						final char currentChar = text.charAt(fromIndex);
						if (Character.isDigit(currentChar)) {
							digitCount++;
							symbolCount = 0;
							lastDigitOffset = fromIndex;
						}
						else if (validLetterSet.indexOf(currentChar) != -1
								&& validSymbolSet.indexOf(currentChar) == -1 && currentChar != 32) {
							// End the number if there seems to be relevant text following it
							if (letterCount > 4) {
								// More than 4 uppercase letters means text follows, so the number
								// ends at its last digit.
								fromIndex = lastDigitOffset;
								break;
							}
							letterCount++;
							symbolCount = 0;
						}
						else {
							if (validSymbolSet.indexOf(currentChar) == -1 && currentChar != 32) {
								break;
							}
							symbolCount++;
							if (currentChar != '+') {
								separatorCount++;
							}
							// A '(' right after a symbol is consumed together with it, so " ("
							// counts as one symbol.
							if (fromIndex + 1 < text.length() && text.charAt(fromIndex + 1) == '(') {
								fromIndex++;
								parenOpen = true;
							}
							if (currentChar == '(') {
								parenOpen = true;
							}
							if (currentChar == ')' && parenOpen && fromIndex + 1 < text.length()) {
								final char lookAhead = text.charAt(fromIndex + 1);
								// Skip the symbol following the closing bracket
								if (validSymbolSet.indexOf(lookAhead) != -1 || lookAhead == 32) {
									fromIndex++;
									parenOpen = false;
								}
							}
							// Don't allow e.g. extra spaces between symbols
							if (symbolCount > 1) {
								// Steps back so the second consecutive symbol is left outside the
								// number.
								fromIndex--;
								break;
							}
						}
					}

					// Keeps fromIndex on a valid character, so fromIndex + 1 never exceeds the
					// length.
					if (fromIndex == strLength) fromIndex--;
					// Trailing letters stay part of the number only when there are exactly 4 or 7
					// of them. Otherwise the end falls back to the last digit.
					if (letterCount != 4 && letterCount != 7) {
						fromIndex = lastDigitOffset;
					}

					// Example: in "call 555-1234 now" the scan starts at 5 and stops at 'n' (14),
					// since lowercase is not in the letter set. With no letters the end falls back
					// to the last digit at 12. The span is 8 characters with 7 digits, so [5, 13)
					// = "555-1234" is marked.
					if ((fromIndex - digitStartPos) + 1 >= 7 && digitCount >= 7) {
						phoneNumber[0] = digitStartPos;
						phoneNumber[1] = fromIndex + 1;
						break; // This is a good match, so the search can stop here!
					}
					// Resumes after the rejected candidate.
					digitStartPos = MailTextUtils.indexOfFirstDigit(text, fromIndex + 1);
				}
			}
			if (phoneNumber[0] > -1) {
				if ((interval != null && interval[0] > -1 && interval[0] > phoneNumber[0]) || interval == null) {
					interval = phoneNumber;
					// Marker of a phone number
					intervalKind = 57349;
				}
				if (indexOfNewline > -1 && indexOfNewline > phoneNumber[0]) indexOfNewline = -1;
			}

			if (interval != null && interval[0] > -1 && indexOfNewline == -1) {
				MailTextUtils.appendMarked(bufferedText, (char) intervalKind, line, interval);
			}
			else {
				if (indexOfNewline == -1) {
					bufferedText.append(line);
					// Leave early. This text buffer has been depleted.
					return;
				}
				// Signals the split here
				interval = new int[] { indexOfNewline, indexOfNewline + 1 };
				MailTextUtils.appendMarked(bufferedText, '\uE009', line, interval);
			}

			// interval[1] is exclusive, so the candidate and all text before it leave line.
			line.delete(0, interval[1]);
		}
	}

	/**
	 * A private method that is meant for differentiating a char that is
	 * actually in the private use range and one which is outside of it.
	 * 
	 * @param c the character
	 * @return Whether this char is in the private use range
	 */
	private static boolean isPrivateUseChar(final char c) {
		return c >= '\uE000' && c < '\uF8FF';
	}

	/**
	 * Finds the first of the targets after startPos, or the last of the
	 * targets before startPos.
	 */
	private static int indexOfAny(int startPos, final String text, boolean moveAfterTarget, boolean stopAtFirst,
			final String[] targets) {
		// With stopAtFirst this finds the earliest occurrence of any target after startPos.
		// Otherwise it finds the latest occurrence before startPos. moveAfterTarget adds that
		// target's length so the result points past it. When nothing is found the result is -1.
		int barrier = -1, distance = 0, index = 0;
		if (stopAtFirst) {

			for (int i = 0; i < targets.length; i++) {
				if ((index = text.indexOf(targets[i], startPos + 1)) != -1 && index < barrier) {
					barrier = index;
					if (moveAfterTarget) distance = targets[i].length();
				}
				else if (index != -1 && barrier == -1) {
					barrier = index;
					if (moveAfterTarget) distance = targets[i].length();
				}
			}
		}
		else {
			for (int i = 0; i < targets.length; i++) {
				while (index != -1 && index < startPos) {
					index = text.indexOf(targets[i], barrier + 1);
					if (index > barrier && index < startPos) {
						barrier = index;
						if (moveAfterTarget) distance = targets[i].length();
					}
				}
				index = 0;
			}
		}
		return barrier + distance;
	}

	private static int indexOfFirstDigit(final String text, final int startPos) {
		int firstDigitPos = -1, index;
		for (char digit = '0'; digit <= '9'; digit++) {
			if ((index = text.indexOf(digit, startPos)) != -1) {
				if (firstDigitPos == -1) firstDigitPos = index;
				else firstDigitPos = Math.min(firstDigitPos, index);
			}
		}
		return firstDigitPos;
	}

	private static void appendMarked(final StringBuffer target, final char prefix, final StringBuffer line,
			final int[] interval) {
		// Text before the interval is appended unmarked
		if (interval[0] > 0) target.append(line.toString().substring(0, interval[0]));
		target.append(prefix);
		target.append(line.toString().substring(interval[0], interval[1]));
		target.append('\uE008');
	}

	/** Removes spaces from a string. */
	public static String stripSpaces(final char marker, final String str) {
		final StringBuffer buf = new StringBuffer("");
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != ' ') buf.append(str.charAt(i));
		}
		return buf.toString();
	}

	/** Replaces newlines of a string by spaces. */
	public static String replaceNewlines(char marker, char newMarker, String str) {
		StringBuffer buf = new StringBuffer("");
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\n') buf.append(' ');
			else buf.append(str.charAt(i));
		}
		return buf.toString();
	}

	/**
	 * Appends a private use character with its 0x100 bit set, followed by the
	 * icon index as an offset from the base character of the icon index range.
	 * 
	 * @param sb The string buffer to which the codes should be written
	 * @param prefix The first character of the double-flagged prefix
	 * @param iconIndex The index of the icon
	 */
	public static void appendIconCode(final StringBuffer sb, final char prefix, final short iconIndex) {
		sb.append((char) (prefix | 256));
		sb.append((char) (57600 + iconIndex));
	}

	/**
	 * Annotates to the MailTextUtils that it may store certain icons in its
	 * cache for faster access.
	 * 
	 * @param iconsOfTheActiveSkin A vector of the names of the currently active
	 *            skin's icons
	 */
	public static void setCacheableNames(final Vector iconsOfTheActiveSkin) {
		// getIconPath needs resourceClass for its fallback probe.
		if (resourceClass == null) {
			try {
				resourceClass = Class.forName("javax.microedition.lcdui.Image");
			}
			catch (final ClassNotFoundException e) {
				throw new NullPointerException("*** FAIL during smoke test ***");
			}
		}
		// The previous vector is emptied in place, so any holder of it sees it cleared.
		if (cacheableNames != null) {
			cacheableNames.removeAllElements();
			cacheableNames = null;
			System.gc();
		}
		cacheableNames = iconsOfTheActiveSkin;
	}

	/** Returns the indices of the strings in the order of comparing them ignoring case */
	public static int[] sortedIndices(final String[] texts, final boolean emailAddressOnly) {
		final int count = texts.length;
		final int[] indices = new int[count];
		for (int i = 0; i < count; i++) {
			indices[i] = i;
		}

		// Bubble sort algorithm
		for (int i = 0; i < count - 1; i++) {
			boolean dirty = false;
			for (int j = 0; j < count - 1 - i; j++) {
				if (texts[indices[j]].toLowerCase().compareTo(texts[indices[j + 1]].toLowerCase()) > 0) {
					final int temp = indices[j];
					indices[j] = indices[j + 1];
					indices[j + 1] = temp;
					dirty = true;
				}
			}
			if (!dirty) break;
		}
		return indices;
	}

	/**
	 * Utilized for checking whether a String is null or empty.
	 * 
	 * @param str The String to check
	 * @return Whether the string was null or empty
	 */
	public static final boolean isNullOrEmpty(final String str) {
		if (str == null || str.length() == 0) return true;
		return false;
	}

	/** Encrypts and returns a string as a hexadecimal number (String) */
	public static String encryptHex(final String key, final String password) {
		final byte[] encrypted = MailTextUtils.crypt(MailTextUtils.toBytes(password), MailTextUtils.toBytes(key), true);

		final StringBuffer hex = new StringBuffer();
		for (int i = 0; i < encrypted.length; i++) {
			final int c = encrypted[i] & 0xff;
			// Pads to two lowercase hex digits per byte, e.g. 10 becomes "0a". The output is 16
			// characters per block.
			if (c < 16) {
				hex.append('0');
			}
			hex.append(Integer.toString(c, 16));
		}
		return hex.toString();
	}

	/**
	 * Decrypts a string out of a hexadecimal String, using the given key in
	 * doing so.
	 */
	public static String decryptHex(final String key, final String cipher) {
		// An odd trailing character is ignored. Non-hex input makes parseInt throw
		// NumberFormatException.
		final byte[] encrypted = new byte[cipher.length() / 2];
		for (int i = 0; i < encrypted.length; i++) {
			encrypted[i] = (byte) Integer.parseInt(cipher.substring(i * 2, (i * 2) + 2), 16);
		}
		final byte[] decrypted = MailTextUtils.crypt(encrypted, MailTextUtils.toBytes(key), false);
		return MailTextUtils.decodeBytes(decrypted);
	}

	/**
	 * Encrypts or decrypts a byte array in three alternating passes of the
	 * block cipher, each using an 8-byte part of a 24-byte key.
	 * 
	 * @param password The password to initialize the cipher with
	 * @param encrypt True iff the message is to be encrypted, false iff
	 *            decrypted
	 * @return The (en|de)crypted message
	 */
	private static byte[] crypt(final byte[] message, final byte[] password, final boolean encrypt) {
		// Example: a 13-byte message gives (13 + 7) / 8 = 2 blocks, zero-padded to 16 bytes. An
		// empty message still gives one block.
		int blockCount = (message.length + 7) / 8;

		// Empty messages use a single block worth of nulls.
		if (blockCount == 0) blockCount++;

		// Make it a multiple of 8 bytes
		final byte[] data = MailTextUtils.resizeBytes(message, blockCount << 3);

		// Make the key 24 bytes
		final byte[] key = MailTextUtils.resizeBytes(password, 24);

		final BlowfishCipher cipher = new BlowfishCipher();

		// Block size is 8 bytes (64 bits)
		for (int i = 0; i < blockCount; i++) {
			int index = i << 3;
			long value;
			boolean encryptPass = encrypt;
			// Encryption runs encrypt/decrypt/encrypt with the key bytes at offsets 0, 8 and 16.
			// Decryption runs decrypt/encrypt/decrypt at 16, 8 and 0, the exact inverse order.
			int start = encrypt ? 0 : 16;
			final int keyStep = encrypt ? 8 : -8;

			for (int j = 0; j < 3; j++) {
				cipher.initKey(key, start);

				if (encryptPass) {
					value = cipher.encryptBlock(BlowfishCipher.readLong(data, index));
					BlowfishCipher.writeLong(value, data, index);
				}
				else {
					value = cipher.decryptBlock(BlowfishCipher.readLong(data, index));
					BlowfishCipher.writeLong(value, data, index);
				}

				encryptPass = !encryptPass;
				start += keyStep;
			}
		}

		// Remove the null bytes padded for decryption
		if (!encrypt) {
			int j;
			// All trailing zero bytes are stripped, so a plaintext that ended in zero bytes comes
			// back shorter.
			for (j = data.length - 1; j >= 0 && (data[j] == 0); j--) {
			}
			return MailTextUtils.resizeBytes(data, j + 1);
		}
		return data;
	}

	/**
	 * Copies the bytes into a new array of totalBytes bytes, truncating them or
	 * padding them with zeros.
	 */
	private static byte[] resizeBytes(final byte[] originalBytes, final int totalBytes) {
		// Longer input is truncated and shorter input is padded with zeros, e.g. a 10-byte
		// password becomes 24 bytes.
		final byte[] resizedArray = new byte[totalBytes];
		System.arraycopy(originalBytes, 0, resizedArray, 0, Math.min(totalBytes, originalBytes.length));
		return resizedArray;
	}

	/** Lets the resource fetcher know of the used icons. */
	public static void setIconSets(final String[] plainIconNames, final String[] themedIconNames, final String[] themeNames,
			final String fallbackThemeName) {
		synchronized (lock) {
			primaryIconNames = themedIconNames;
			secondaryIconNames = plainIconNames;
			themeFolders = themeNames;
			fallbackTheme = fallbackThemeName;
		}
	}

	/**
	 * Creates an icon code that carries the index of a theme folder.
	 * 
	 * @param iconBits The lower bits of the icon code
	 * @param themeIndex The index of the theme folder
	 * @return The icon code
	 */
	public static int makeIconCode(final int iconBits, final int themeIndex) {
		// The 0x10000000 flag marks that a theme folder index is in the upper bits.
		return iconBits + (themeIndex << 24) + 0x10000000;
	}

	public static synchronized void clearCache() {
		resetCache();
		System.gc();
	}

	public static synchronized Image getEmptyIcon() {
		return null;
	}

	/**
	 * Returns null when the resource cannot be loaded. Every loaded image is cached, but only keys
	 * of names in cacheableNames go into cachedKeys and survive trimCache.
	 */
	public static Image getIcon(final int iconCode) {
		synchronized (lock) {
			// The format: [nameIndex:8][frameCount:4][frameIndex:4]
			int frameCount = iconCode >> 4 & 0xf;
			int frameIndex = iconCode & 0xf;
			String iconName = MailTextUtils.getIconName(iconCode);
			String iconFullPath = MailTextUtils.getIconPath(iconCode);
			boolean frameCached = true;
			Image img;

			try {
				// Frames of spritesheets are cached under the exact icon code
				// while whole images are cached under the full icon path.
				if ((img = (Image) imageCache.get(String.valueOf(iconCode))) == null) {
					img = (Image) imageCache.get(iconFullPath);
					frameCached = false;
				}

				if (img == null) { // Was not in the cache, so an instance must be loaded
					img = Image.createImage(iconFullPath);
					if (MailTextUtils.cacheableNames.indexOf(iconName) > -1) {
						cachedKeys.addElement(iconFullPath);
					}
					imageCache.put(iconFullPath, img);
				}
			}
			catch (final IOException e) {
				return null;
			}

			if (frameCount != 0 && !frameCached) {
				// Example: a 48-pixel-wide sheet with frameCount 3 has 16-pixel frames, and
				// frameIndex 2 starts at x 32. The frame is cached under the icon code, so the
				// sheet is cut only once per code.
				int frameWidth = img.getWidth() / frameCount;
				img = TextWrap.extractRegion(img, frameIndex * frameWidth, 0, frameWidth, img.getHeight());
				if (MailTextUtils.cacheableNames.indexOf(iconName) > -1) {
					cachedKeys.addElement(String.valueOf(iconCode));
				}
				imageCache.put(String.valueOf(iconCode), img);
			}

			return img;
		}
	}

	/**
	 * Utility method for getting a particular icon's name for the resource
	 * loader in particular.
	 */
	private static String getIconName(final int iconCode) {
		synchronized (lock) {
			// Bit 16 selects between the two icon name sets.
			boolean inFirstSet = (iconCode & 0x10000) == 0;
			String iconName;
			int nameIndex = (iconCode >> 8 & 0xff);
			if (inFirstSet) iconName = primaryIconNames[nameIndex];
			else iconName = secondaryIconNames[nameIndex];
			return iconName;
		}
	}

	/**
	 * Utility method for getting the qualified path for a resource.
	 * 
	 * @param iconCode The code of the icon
	 * @return The path to the resource
	 */
	private static String getIconPath(final int iconCode) {
		synchronized (lock) {
			boolean inFirstSet = (iconCode & 0x10000) == 0;
			String iconName = MailTextUtils.getIconName(iconCode);
			StringBuffer buf = new StringBuffer("/email/icons/");

			if (inFirstSet) {
				// Icons of the first set are in a theme folder
				String selectedTheme;
				// makeIconCode(0x0520, 3) gives 0x13000520: bit 28 flags a theme index, which is
				// read from bits 24-27. A theme index above 15 would spill into the flag bit.
				if ((iconCode & 0x10000000) != 0) {
					selectedTheme = MailTextUtils.themeFolders[(iconCode >> 24) & 0xf];
				}
				else {
					selectedTheme = MailTextUtils.defaultTheme;
				}
				buf.append(selectedTheme);
				buf.append("/");
				buf.append(iconName);
				buf.append(".png");
				// The fallback is used only when the chosen theme's file cannot be opened. The
				// fallback path itself is not probed.
				if (!MailTextUtils.isNullOrEmpty(MailTextUtils.fallbackTheme)
						&& (!MailTextUtils.fallbackTheme.equals(selectedTheme))) {
					// Fall back to the other theme if the resource is missing
					InputStream is = resourceClass.getResourceAsStream(buf.toString());
					if (is == null) {
						buf = new StringBuffer("/email/icons/");
						buf.append(MailTextUtils.fallbackTheme);
						buf.append("/");
						buf.append(iconName);
						buf.append(".png");
					}
					else {
						try {
							is.close();
						}
						catch (final IOException e) {
						}
					}
				}

			}
			else {
				buf.append(iconName);
				buf.append(".png");
			}
			return buf.toString();
		}
	}

	/** Sets the current theme's name. */
	public static void setDefaultTheme(final String folderName) {
		synchronized (lock) {
			// Setting the same folder again keeps the cache.
			if (MailTextUtils.defaultTheme == null || (!MailTextUtils.defaultTheme.equals(folderName))) {
				MailTextUtils.defaultTheme = folderName;
				resetCache();
			}
		}
	}

	/** Drops all cached images and cacheable keys. */
	public static void resetCache() {
		synchronized (lock) {
			emptyCache(true);
		}
	}

	public static void trimCache() {
		synchronized (lock) {
			if (MailTextUtils.cacheDirty) {
				// The flag is cleared before trimming, so a repeat call without markDirty does
				// nothing.
				MailTextUtils.cacheDirty = !MailTextUtils.cacheDirty;
				Hashtable kept = new Hashtable();
				if (!imageCache.isEmpty()) {
					// Keep the images whose keys were marked as cacheable
					for (int i = 0; i < MailTextUtils.cachedKeys.size(); i++) {
						final String key = (String) cachedKeys.elementAt(i);
						final Image img = (Image) MailTextUtils.imageCache.get(key);
						if (img != null) kept.put(key, img);
					}
					for (int i = 0; i < extraCachedKeys.size(); i++) {
						final String key = (String) extraCachedKeys.elementAt(i);
						final Image img = (Image) MailTextUtils.imageCache.get(key);
						if (img != null) kept.put(key, img);
					}
					// The key vectors are kept, so the same icons are kept again on the next trim.
					emptyCache(false);
					// When nothing was kept, the empty table from emptyCache stays.
					if (!kept.isEmpty()) imageCache = kept;
				}
			}
		}
	}

	/**
	 * Performs an instantaneous clean-out to the image cache.
	 * 
	 * @param dropCacheableKeys Whether the cacheable keys are dropped too
	 */
	private static void emptyCache(boolean dropCacheableKeys) {
		synchronized (lock) {
			MailTextUtils.imageCache = new Hashtable();
			if (dropCacheableKeys) {
				MailTextUtils.cachedKeys = new Vector();
				MailTextUtils.extraCachedKeys = new Vector();
			}
		}
		System.gc();
	}

	/**
	 * Marks the cache of icons dirty, so that the next trim drops the icons
	 * that are not cacheable.
	 */
	public static void markDirty(final boolean trimInstantly) {
		MailTextUtils.cacheDirty = true;
		if (trimInstantly) MailTextUtils.trimCache();
	}

	/**
	 * Draws an icon using a graphics instance.
	 * 
	 * @param iconCode The code for the icon that is to be drawn
	 * @param target The graphics instance used for drawing
	 * @param frameCount The number of frames in the image
	 * @param frameIndex The index of the frame to draw
	 * @param alignment The desired horizontal orientation of the icon
	 * @param rightSideMargin The x position, or the margin when right aligned
	 */
	public static void drawIcon(final int iconCode, final Graphics target, final int frameCount,
			final int frameIndex, final int alignment, final int rightSideMargin) {
		MailTextUtils.drawAligned(MailTextUtils.getIcon(iconCode), target, frameCount, frameIndex, alignment, rightSideMargin);
	}

	/**
	 * Draws a placeholder image to the given graphics context. x and y take
	 * the frame count and frame index of the icon it stands for, as drawIcon
	 * does; the placeholder is a single frame and is drawn whole.
	 */
	public static void drawPlaceholder(final String toolTipText, final Graphics target, final int x, final int y,
			final int alignment, final int rightMargin) {
		System.gc();

		Image placeholder = null;
		placeholder = getEmptyIcon();
		MailTextUtils.clearCache();
		placeholder = MailTextUtils.getEmptyIcon();

		placeholder = Image.createImage(10, 10);
		if (placeholder != null) MailTextUtils.drawAligned(placeholder, target, 1, 0, alignment, rightMargin);
		System.gc();
	}

	/**
	 * The most basic method of drawing an icon. Draws one frame of the image,
	 * clipping it when the image holds several frames.
	 */
	private static void drawAligned(final Image image, final Graphics target, final int frameCount,
			final int frameIndex, final int alignment, final int rightSideMargin) {

		if (image != null) {
			// For alignments other than HCENTER and RIGHT, rightSideMargin is the x position.
			// frameCount must be at least 1.
			int x = rightSideMargin;
			int frameWidth = image.getWidth() / frameCount;
			// Check for alignment and adjust variable x accordingly
			if (alignment == Graphics.HCENTER) x = (target.getClipWidth() - frameWidth) / 2;
			else if (alignment == Graphics.RIGHT) x = target.getClipWidth() - frameWidth - rightSideMargin;

			if (frameCount > 1) {
				int oldClipX = target.getClipX();
				int oldClipY = target.getClipY();
				int oldClipWidth = target.getClipWidth();
				int oldClipHeight = target.getClipHeight();
				int frameOffset = frameIndex * frameWidth;
				// clipRect intersects the current clip, and the image is shifted left by
				// frameOffset so only the chosen frame falls inside it. The old clip is restored
				// afterwards so later drawing is not limited.
				target.clipRect(x, 0, frameWidth, image.getHeight());
				target.drawImage(image, x - frameOffset, 0, Graphics.TOP | Graphics.LEFT);
				target.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			}
			else target.drawImage(image, x, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Utility method for fetching the given application property's value and
	 * returning the default value if the initial value is null or empty.
	 * 
	 * @param propertyName The name of the application property
	 * @param defaultValue The value to return if the found value is null or
	 *            empty
	 * @return The property's value or the default value
	 */
	public static final String getAppPropertyOrDefault(final String propertyName, final String defaultValue) {
		String propertyValue = AppController.midlet.getAppProperty(propertyName);
		// An empty value also falls back to the default.
		if (isNullOrEmpty(propertyValue)) propertyValue = defaultValue;
		return propertyValue;
	}

	/**
	 * Combines the strings in components as one string, separating them
	 * individually with the given separator.
	 * 
	 * @param components The array of parts that will be combined
	 * @param separator The character that separates the combined parts
	 * @param separateAfterLast True iff the last component should also have the
	 *            separator after it
	 * @return The separated strings in one single string
	 */
	public static final String joinStrings(final String[] components, final char separator,
			final boolean separateAfterLast) {
		// Example: {"a", "b"} with ';' gives "a;b", or "a;b;" when separateAfterLast is true.
		if (components == null) return "";
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < components.length; i++) {
			buf.append(components[i]);
			if (i == (components.length - 1)) {
				if (separateAfterLast) {
					buf.append(separator);
				}
			}
			else {
				buf.append(separator);
			}
		}
		return buf.toString();
	}

	/**
	 * Utility splitter method that loops through the string and finds all the
	 * dividers in it to split it up into its components.
	 * 
	 * @param text The string with delimiters
	 * @param divider The delimiter character
	 * @param containDelimiters Whether the parts keep their trailing delimiter
	 * @return The separate parts between the delimiters
	 */
	public static final String[] splitString(final String text, final char divider, final boolean containDelimiters) {
		if (MailTextUtils.isNullOrEmpty(text)) {
			return null;
		}
		int count = 0;
		final int len = text.length();
		int startingPoint = 0;
		while ((startingPoint = text.indexOf(divider, startingPoint)) != -1) {
			startingPoint++;
			count++;
		}
		// Example: "a;b;" gives 2 parts "a" and "b", and "a;;b" gives 3 parts "a", "" and "b".
		// Empty text gives null.
		if (text.charAt(len - 1) != divider) count++;

		final String[] parts = new String[count];
		startingPoint = 0;
		int index = 0;
		int dividerIndex = 0;
		while ((dividerIndex = text.indexOf(divider, startingPoint)) != -1) {
			if (!containDelimiters) {
				parts[index] = text.substring(startingPoint, dividerIndex);
				startingPoint = dividerIndex + 1;
			}
			else {
				// Example with a space divider: "hi there" gives "hi " and "there".
				parts[index] = text.substring(startingPoint, dividerIndex + 1);
				startingPoint = dividerIndex + 1;
			}
			index++;
		}
		if (index < count) {
			// This is the part after the last divider, present only when the text does not end
			// with one.
			parts[count - 1] = text.substring(startingPoint);
		}

		return parts;
	}

	/**
	 * Splits up the strings by the semicolon as a separating factor.
	 * 
	 * @see emailapp.util.MailTextUtils#splitString(String, char, boolean)
	 */
	public static final String[] splitSemicolon(final String text) {
		return MailTextUtils.splitString(text, ';', false);
	}

	/**
	 * Converts length UTF-8 encoded bytes, starting at offset, into a plain
	 * Java String.
	 */
	public static final String decodeUtf8(final byte[] bytes, int offset, int length) {
		// Each byte yields at most one char (a 4-byte sequence yields two), so bytes.length is
		// always enough.
		char[] charArray = new char[bytes.length];
		int i = offset;
		int count = 0;

		try {
			while (i < offset + length) {
				final byte lead = bytes[i];
				int c = (lead & 0xff) >> 4 & 0xF;

				if (c <= 7 && c >= 0) {
					charArray[count++] = (char) lead;
					i++;
				}
				else if (c == 12 || c == 13) {
					charArray[count++] = (char) (((lead & 0x1F) << 6) | ((bytes[i + 1] & 0x3F)));
					i += 2;
				}
				else if (c == 14) {
					// Example: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
					charArray[count++] = (char) (((lead & 0x0F) << 12) | ((bytes[i + 1] & 0x3F) << 6)
							| ((bytes[i + 2] & 0x3F)));
					i += 3;
				}
				else if (c == 15) {
					// A 4-byte sequence becomes a surrogate pair
					int p = (((lead & 7) << 18) | ((bytes[i + 1] & 0x3f) << 12) | ((bytes[i + 2] & 0x3F) << 6)
							| ((bytes[i + 3] & 0x3f))) - 65536;
					// Example: F0 9F 98 80 gives 0x1F600 - 0x10000 = 0xF600, which becomes the
					// pair D83D DE00.
					charArray[count++] = (char) (0xd800 | ((0xffc00 & p) >> 10));
					charArray[count++] = (char) (0xdc00 | (0x3ff & p));
					i += 4;
				}
				else {
					// A continuation byte cannot start a character
					return null;
				}
			}
		}
		catch (Exception e) {
			// A sequence cut short by the end of the array, or a range past it, ends here with
			// null.
			return null;
		}
		return new String(charArray, 0, count);
	}

	/** Parses a string URL and returns it in its pieces */
	public static void parseUrl(final String url, final String[] result) {
		String protocol = null, host = null, path = "/";
		int doubleSlash = url.indexOf("://");

		if (doubleSlash != -1) {
			int nextSlash = 0;
			if ((nextSlash = url.indexOf('/', doubleSlash + 3)) != -1) {
				path = url.substring(nextSlash);
				host = url.substring(doubleSlash + 3, nextSlash);
			}
			else {
				host = url.substring(doubleSlash + 3);
			}
			protocol = url.substring(0, doubleSlash + 3);
			result[0] = protocol;
			result[1] = host;
			result[2] = path;
		}
	}

	/**
	 * Lays out the text contents on the given list screen.
	 * 
	 * @param screen The screen to which the text should be added
	 * @param messageChars The marked up message text
	 * @param interpretIcons Not used
	 * @param emailItemsSupported Not used
	 * @param fontToUse The font to use for drawing out the message text
	 * @return An array of all widgets created from the text
	 */
	public static Widget[] layoutText(final ListScreen screen, final char[] messageChars,
			final boolean interpretIcons, final boolean emailItemsSupported, final Font fontToUse) {

		int fromIndex = 0;
		final Vector widgets = new Vector();
		final int charLength = messageChars.length;
		final StringBuffer segment = new StringBuffer();
		final char[] marker = new char[1];
		final short[] markerIcon = new short[1];

		boolean keepWhole = false;

		while (fromIndex < charLength) {
			fromIndex = readSegment(messageChars, fromIndex, charLength, segment, marker, markerIcon);
			final char markerChar = marker[0];

			// Email addresses, phone numbers and urls are kept whole
			if (markerChar == '\uE001' || markerChar == '\uE005' || markerChar == '\uE002') {
				keepWhole = true;
			}

			if (markerChar == '\uE009') {
				if (widgets.size() > 0) {
					((Widget) widgets.elementAt(widgets.size() - 1)).setLineBreak(true);
				}
				else widgets.addElement(FormItem.createLinkStyled(screen, " ", false, true, -1, false, false));
			}
			else if (!keepWhole) {
				String[] split;
				// Words keep their trailing space and are added one by one.
				if ((split = MailTextUtils.splitString(segment.toString(), ' ', true)) != null) {
					for (int i = 0; i < split.length; i++) {
						if (!MailTextUtils.isNullOrEmpty(split[i])) {
							FormItem.addWord(screen, widgets, fontToUse, split[i], false, -1, false, false,
									false, 0, keepWhole, screen.getWidth(), markerChar, false);
						}
					}
				}
			}
			else {
				FormItem.addWord(screen, widgets, fontToUse, segment.toString(), false, -1, false, false,
						false, 0, keepWhole, screen.getWidth(), markerChar, false);
			}
			// keepWhole applies to one segment only.
			keepWhole = false;
		}

		final Widget[] widgetList = new Widget[widgets.size()];
		for (int i = 0; i < widgets.size(); i++) {
			widgetList[i] = ((Widget) widgets.elementAt(i));
		}
		// Mark the last widget to be non-highlighted.
		if (widgetList.length >= 1) {
			widgetList[widgetList.length - 1].setLineBreak(false);
		}
		return widgetList;
	}

	/** Attempts to fetch the default font used for most texts */
	public static Font getDefaultFont() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

}

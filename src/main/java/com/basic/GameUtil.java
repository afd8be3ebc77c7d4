package com.basic;

import app.net.ScriptApi;
import app.net.ScriptCache;
import app.net.ScriptEngine;
import game.battle.GameMenu;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.graphics.TextMetrics;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * Static helpers; the scrolling-text fields keep state between calls, so only one scrolling text
 * is tracked at a time.
 */
public final class GameUtil {
	public static boolean sayEnabled = true;
	public static boolean hurtEnabled = true;
	public static boolean minusEnabled = true;
	public static boolean debugMode = false;
	public static boolean paused = false;

	private static Vector wrappedLines;
	private static Random random = new Random();
	private static DataTable cachedTable;

	private static short scrollCounter;
	private static int fontWidth = 7;
	private static int fontHeight = 7;
	private static short maxScroll = 1024;
	private static short scrollOffset = 0;
	private static String lastText = "";
	private static byte charCount = 0;
	private static String pendingText = "";

	// Direction index from the first point to the second, or -1 when they are more than 54 apart.
	public static int getDirection(float x1, float y1, float x2, float y2) {
		int range = 54;
		float dy = y2 - y1;
		float dx = x1 - x2;
		if (dx * dx + dy * dy > range * range)
			return -1;
		// dx is x1 - x2, so 1 means the second point is left of or level with the first and 3
		// means right; 0 is below and 2 is above. Ties between the axes go to horizontal.
		if (Math.abs(dx) >= Math.abs(dy))
			return (dx >= 0.0F) ? 1 : 3;
		return (dy >= 0.0F) ? 0 : 2;
	}

	// Approximate sine: one full turn is 1000 units, the result is scaled by 1000.
	public static int sine(int angle) {
		int sign = 1;
		int phase = angle % 1000;
		if (phase < 0)
			phase += 1000;
		// Folds the phase into the first quarter, 0..250, and keeps the sign negative for the
		// second half turn.
		if (phase > 250)
			if (phase < 500) {
				phase = 500 - phase;
			} else if (phase < 750) {
				phase -= 500;
				sign = -1;
			} else {
				phase = 1000 - phase;
				sign = -1;
			}
		// Phase in radians times 1000: 250 gives 1570.
		int x = phase * 3141 * 2 / 1000;

		int x2 = x * x / 1000;
		// Taylor terms x - x^3/6 + x^5/120, divided by 1005000 instead of 1000000 to pull the peak
		// back. For angle 250 this gives 1000, and every intermediate stays below the int limit
		// for x up to 1570.
		int result = -x2 / 6 * 1000;

		result += (x2 * x2 / 120);
		result *= x;
		result += (1000000 * x);
		result = (int) (result / 1005000L);
		return sign * result;
	}

	/**
	 * Both ends are included and their order does not matter; a span that overflows falls back to
	 * 1.
	 */
	public static int randomRange(int from, int to) {
		int span = Math.abs(to - from) + 1;
		if (span <= 0)
			span = 1;
		return (Math.abs(random.nextInt()) % span + Math.min(from, to));
	}

	public static int readByte(InputStream in) throws IOException {
		int value = in.read();
		if (value < 0)
			throw new EOFException();
		return value;
	}

	/**
	 * No masking is needed because read returns 0..255 or -1, and -1 is rejected above.
	 */
	public static int readInt(InputStream in, int littleEndian) throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		if ((b0 | b1 | b2 | b3) < 0)
			throw new EOFException();
		return (littleEndian != 0) ? ((b0 << 0) + (b1 << 8) + (b2 << 16) + (b3 << 24))
				: ((b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0));
	}

	public static int maxWidth(String[] lines) {
		int max = 0;
		for (int i = 0; i < lines.length; ++i) {
			int width = GameScreen.font.measureWidth(lines[i]);
			if (width > max)
				max = width;
		}
		return max;
	}

	/**
	 * Clears the cached table first, so a failed load leaves it null; returns null for a null path
	 * or on failure.
	 */
	public static DataTable loadTable(String path) {
		DataTable table = null;
		if (path != null)
			try {
				cachedTable = null;
				cachedTable = DataTable.load(path);
				table = cachedTable;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		return table;
	}

	public static void reset() {
		ScriptApi.frames.removeAllElements();

		GameMenu.smsScript = null;
		ScriptCache.clearAll();
	}

	/**
	 * align 0 draws rightward from x, 1 ends at x and places characters from last to first, 2
	 * centres on x, and 4 draws rightward with the bottom edge at y. Other values draw every
	 * character at x. With width 7, spacing 1 and "123", centring shifts left by 8*3/2 = 12.
	 */
	public static void drawNumber(int imageId, String numberStr, int x, int y, int digitWidth,
			int digitHeight, int layer, int spacing, int align) {
		char[] digits = numberStr.toCharArray();
		int length = digits.length;
		int drawn = 0;
		int halfWidth = (digitWidth + spacing) * length / 2;
		for (int i = 0; i < length; ++i) {
			int drawX = 0;
			int charIndex = 0;
			int drawY;
			if (align == 0) {
				drawX = (digitWidth + spacing) * drawn + x;
				drawY = y;
				++drawn;
				charIndex = i;
			} else if (align == 1) {
				drawX = x - (digitWidth + spacing) * drawn - digitWidth;
				charIndex = length - 1 - i;
				++drawn;
				drawY = y;
			} else if (align == 2) {
				drawX = (digitWidth + spacing) * drawn + x - halfWidth;
				drawY = y;
				++drawn;
				charIndex = i;
			} else if (align == 4) {
				drawX = (digitWidth + spacing) * drawn + x;
				drawY = y - digitHeight;
				++drawn;
				charIndex = i;
			} else {
				drawY = y;
			}
			// '/' and '+' use frame 10, '%' uses frame 11
			int frame = digits[charIndex] - 48;
			if (frame == -1)
				frame = 10;
			else if (frame == -5)
				frame = 10;
			else if (frame == -11)
				frame = 11;

			else if ((frame != -3) && ((frame < 0) || (frame > 9)))
				GameScreen.appendText("paintOneNum wrong :" + frame);
			// Frame n is the strip cell starting at n * digitWidth; frame -3 passes without a log.
			SpriteCache.queueFrame(imageId, drawX, drawY, frame * digitWidth, 0, digitWidth, digitHeight,
					0, 0, layer);
		}
	}

	public static void releaseScript(ScriptEngine script) {
		ScriptApi.frames.removeAllElements();
		GameMenu.smsScript = null;
		if (script != null)
			ScriptCache.releaseAllExcept(script);
	}

	public static final void drawText(String str, int x, int y, int width,
			int height, int align, int color) {
		drawScrollingText(str, x, y, width, height, align, color,
				color, 2000);
	}

	/**
	 * The wrapped lines are cached until the text changes. The vector holds pairs: the line, then
	 * its alignment as a decimal string. "/n" forces a break, and "/m" also centres the following
	 * lines until a width wrap restores align.
	 */
	public static final void drawScrollingText(String text, int x, int y,
			int width, int height, int align, int color, int borderColor, int layer) {
		if (text != null) {
			if (!lastText.equals(text)) {
				// A new text starts again at the top with no scroll delay.
				scrollOffset = (short) y;
				lastText = text;
				scrollCounter = 0;
				wrappedLines = null;
			}
			// Centred text puts the box left of x by half its width.
			int alignedX = (align == 2) ? (x - width / 2 + 1) : x;

			int length = text.length();
			int lineWidth = 0;
			int lineStart = 0;
			int lineHeight = GameScreen.fontLineHeight + 1 - 1 + 1;
			short startY = scrollOffset;
			int visibleHeight = 0;
			int lastLineFits = 0;
			charCount = 0;

			if (wrappedLines == null) {
				wrappedLines = new Vector();
				int lineAlign = align;
				for (int pos = 0; pos < length; ++pos) {
					if (pos < length - 2) {
						int breakFound = 0;
						if (text.substring(pos, pos + 2).equals("/n")) {
							wrappedLines.addElement(text.substring(lineStart, pos));
							wrappedLines.addElement("" + lineAlign);
							breakFound = 1;
						}
						if (text.substring(pos, pos + 2).equals("/m")) {
							wrappedLines.addElement(text.substring(lineStart, pos));
							wrappedLines.addElement("" + lineAlign);

							breakFound = 1;
							lineAlign = 2;
						}

						// The new line starts after the marker, and the next pass measures its
						// first character, which may start another marker (a blank line).
						if (breakFound != 0) {
							lineWidth = 0;
							lineStart = ++pos + 1;
							continue;
						}
					}

					lineWidth += GameScreen.font.measureWidth(text.substring(pos, pos + 1));
					if (lineWidth >= width) {
						lineWidth = 0;
						wrappedLines.addElement(text.substring(lineStart, pos));
						wrappedLines.addElement("" + lineAlign);

						lineWidth = GameScreen.font.measureWidth(text.substring(pos, pos + 1));
						if (lineAlign != align) {
							lineAlign = align;
							lineStart = pos;
						} else {
							lineStart = pos;
						}
					}

					if (pos == length - 1) {
						wrappedLines.addElement(text.substring(lineStart, length));
						wrappedLines.addElement("" + lineAlign);

					}

				}

			}

			if (wrappedLines != null) {
				int size = wrappedLines.size();
				int index = 0;
				int lineY = startY;
				while (index < size) {
					if (color == borderColor) {
						SpriteCache.addTextStyled((String) wrappedLines.elementAt(index), x, lineY, alignedX,
								y, width, height, Integer
										.parseInt((String) wrappedLines
												.elementAt(index + 1)), borderColor, layer);
					} else {
						GameMenu.drawTextShadow((String) wrappedLines.elementAt(index), x, lineY,
								color, borderColor, Integer.parseInt((String) wrappedLines
										.elementAt(index + 1)), layer);
					}

					charCount = (byte) (charCount + 1);
					if (lineY >= y) {
						visibleHeight += lineHeight;
						// Set only when the final line is visible with at least 5 pixels to spare.
						if ((index == size - 2) && (visibleHeight + 5 <= height)) {
							lastLineFits = 1;
						}
					}

					index += 2;
					lineY += lineHeight;
				}
			}

			++scrollCounter;
			// After 20 calls, an overflowing text moves up one pixel per call.
			if ((lineHeight * 2 + visibleHeight > height) && (lastLineFits == 0) && (scrollCounter > 20)) {
				--scrollOffset;
				scrollCounter = 20;
			} else if ((visibleHeight <= height) && (scrollCounter > 25 + Math.abs(scrollOffset) / 2)) {
				scrollOffset = (short) y;
				scrollCounter = 0;
			}
		}
	}

	/**
	 * Text ending in "/n" adds no lines at all.
	 */
	public static final void splitLines(String text, int maxWidth, Vector lines) {
		int start = 0;
		int width = 0;
		if ((text != null) && (lines != null)) {
			int length = text.length();
			start = 0;
			for (int pos = 0; pos < length; ++pos) {
				if (text.endsWith("/n"))
					break;
				if ((pos < length - 2) && (text.substring(pos, pos + 2).equals("/n"))) {
					lines.addElement(text.substring(start, pos));
					width = 0;
					// The next pass starts the new line at the character after the marker.
					start = ++pos + 1;
					continue;
				}
				width += GameScreen.font.measureWidth(text.substring(pos, pos + 1));
				if (width >= maxWidth) {
					lines.addElement(text.substring(start, pos));
					if (pos >= length - 1) {
						break;
					}
					start = pos;
					width = 0;
					width += GameScreen.font.measureWidth(text.substring(pos, pos + 1));
				}
				if (pos == length - 1)
					lines.addElement(text.substring(start, length));
			}
		}
	}

	/**
	 * Every character counts font.getCharWidth() wide. Lines break at the last space or tab, which is
	 * dropped, or else mid-word. The first line uses lineLimit and all later lines use nextLimit.
	 */
	public static void wrapByWidth(String text, TextMetrics font, int lineLimit,
			int nextLimit, Vector lines) {
		char[] chars = text.toCharArray();
		int widthAtSpace = 0;
		int lineWidth = 0;
		int lastSpace = -1;
		int lineStart = 0;
		for (int pos = 0; pos < chars.length; ++pos) {
			char ch = chars[pos];
			lineWidth += font.getCharWidth();
			if ('\n' == ch) {
				lines.addElement(new String(chars, lineStart, pos - lineStart));
				lineWidth = 0;
				lastSpace = -1;
				lineStart = pos + 1;
				lineLimit = nextLimit;
			} else if ((lineWidth < lineLimit) || (pos <= 0)) {
				if ((' ' == ch) || ('\t' == ch)) {
					widthAtSpace = lineWidth;
					lastSpace = pos;
				}
			} else {
				if (lastSpace == -1) {
					--pos;
					lines.addElement(new String(chars, lineStart, pos - lineStart));
					lineWidth = 0;
					lineStart = pos;
				} else {
					lineWidth -= widthAtSpace;
					lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
					lastSpace++;
					lineStart = lastSpace;
					lastSpace = -1;
				}
				lineLimit = nextLimit;
			}
		}

		lines.addElement(new String(chars, lineStart, chars.length - lineStart));
	}

	/**
	 * Empty text adds nothing; "/n" and the width limit both start a new line.
	 */
	public static void wrapLines(Vector lines, String text, int maxWidth) {
		if ("".equals(text))
			return;
		char[] chars = text.toCharArray();
		int lineWidth = GameScreen.font.getCharWidth();
		StringBuffer buffer = new StringBuffer();
		int lineStart = 0;
		for (int pos = 1; pos < chars.length; ++pos) {
			lineWidth += GameScreen.font.getCharWidth();
			if ((chars[(pos - 1)] == '/') && (chars[pos] == 'n')) {
				lines.addElement(new String(chars, lineStart, pos - 1 - lineStart));
				lineStart = pos + 1;
				lineWidth = 0;
			}
			if (lineWidth >= maxWidth) {
				lines.addElement(new String(chars, lineStart, pos - lineStart));
				lineStart = pos;
				lineWidth = 0;
			}
		}
		lines.addElement(new String(chars, lineStart, chars.length - lineStart));
	}

	public static void drawClipped(Graphics graphics, Image image, int x,
			int y, int srcX, int srcY, int clipWidth, int clipHeight) {
		// The clip is reset to the full screen afterwards, not to the clip that was set before.
		graphics.setClip(x, y, clipWidth, clipHeight);
		graphics.drawImage(image, x - srcX, y - srcY, 0);
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public static boolean isOverlapping(float x1, float y1, float w1,
			float h1, float x2, float y2, float w2,
			float h2) {
		// A box with any zero side never overlaps; touching edges count as overlap.
		if ((w1 != 0.0F) && (h1 != 0.0F) && (w2 != 0.0F)
				&& (h2 != 0.0F))
			return (!(x1 > x2 + w2)
					&& !(x2 > x1 + w1)
					&& !(y1 > y2 + h2) && !(y2 > y1 + h1));
		return false;
	}

	public static boolean isOverlapMixed(float px, float py, int x,
			int y, int w, int h) {
		// The float point is treated as a 4x4 box.
		return ((w != 0) && (h != 0))
				&& (!(px > x + w)
						&& !(x > px + 4.0F)
						&& !(py > y + h) && !(y > py + 4.0F));
	}

	public static boolean isIntersecting(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		if ((w1 != 0) && (h1 != 0) && (w2 != 0) && (h2 != 0))
			return ((x1 <= x2 + w2)
					&& (x2 <= x1 + w1)
					&& (y1 <= y2 + h2) && (y2 <= y1 + h1));
		return false;
	}

	public static boolean collides(Sprite first, Sprite second) {
		// The first sprite's part 1 is tested against the second's part 0; each part is x and y
		// offsets from the sprite position, then width and height.
		short[] firstBox = first.getPart(1);
		short[] secondBox = second.getPart(0);
		if ((firstBox != null) && (secondBox != null))
			if ((firstBox[2] != 0) && (firstBox[3] != 0) && (secondBox[2] != 0)
					&& (secondBox[3] != 0))
				return isIntersecting(first.getPosX() + firstBox[0],
						first.getPosY() + firstBox[1], firstBox[2],
						firstBox[3], second.getPosX() + secondBox[0],
						second.getPosY() + secondBox[1], secondBox[2],
						secondBox[3]);
			else
				return false;
		return false;
	}

	public static String[] getRowStrings(DataTable table, String key) {
		String[] values = null;

		if ((table != null) && (key != null)) {
			try {
				values = table.getRow(key);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return values;
	}

	/**
	 * Empty fields are skipped and null is returned when nothing is left: "a,,b," gives ["a",
	 * "b"].
	 */
	public static String[] split(String str, char separator) {
		if (str == null)
			return null;

		Vector parts = new Vector();

		int count = 0;
		int length = str.length();
		int start = 0;

		for (int pos = 0; pos < length; ++pos) {
			char c = str.charAt(pos);
			if (c == separator) {
				if (pos - start > 0) {
					parts.addElement(str.substring(start, pos));
					count++;
				}
				start = pos + 1;
			} else if (pos == length - 1) {
				parts.addElement(str.substring(start, length));
				count++;
			}
		}

		if (count == 0)
			return null;

		String[] result = new String[count];
		for (int i = 0; i < result.length; ++i)
			result[i] = ((String) parts.elementAt(i));

		return result;
	}

	public static int cosine(int i) {
		// Shifts by a quarter turn.
		return sine(i + 250);
	}

	/**
	 * Always little-endian.
	 */
	public static int readUnsignedShort(InputStream in) throws IOException {
		int b0 = in.read();
		int b1 = in.read();
		if ((b0 | b1) < 0)
			throw new EOFException();
		return ((b0 << 0) + (b1 << 8));
	}

	public static void resetText() {
		cachedTable = null;
		pendingText = "";
	}

	public static void releaseInstance(ScriptEngine script) {
		ScriptCache.releaseInstance(script);
	}

	public static final void drawTextSimple(String text, int x, int y,
			int width, int height, int color, int layer) {
		drawScrollingText(text, x, y, width, height, 0, color,
				color, layer);
	}

	/**
	 * Zero or negative exponents give 1; past 9 the result overflows int.
	 */
	public static final int powerOfTen(int i) {
		int ret = 1;
		if (i > 0) {
			for (int j = 0; j < i; ++j)
				ret *= 10;
		}
		return ret;
	}

	public static String readUtfString(InputStream in) {
		String str = null;
		try {
			StringBuffer buffer = new StringBuffer();
			// The length is one byte, so at most 255 characters, each a little-endian 16-bit
			// value; on a read error it logs and returns null.
			int length = in.read();
			if (length < 0)
				throw new EOFException();
			buffer.setLength(length);
			for (int i = 0; i < length; ++i)
				buffer.setCharAt(i, (char) readUnsignedShort(in));
			return buffer.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		GameScreen.appendText("字符串格式错误:" + 0);

		return str;
	}

	public static final void drawTextAt(String str, int x, int y, int width,
			int align, int color, int layer) {
		// Resetting the offset on every call keeps the text from scrolling.
		scrollOffset = (short) y;
		drawScrollingText(str, x, y, width, GameScreen.screenHeight,
				align, color, color, layer);
	}

	public static int randomBelow(int range) {
		// A range of zero or less always gives 0.
		int bound = range > 0 ? range : 1;
		return Math.abs(random.nextInt()) % bound;
	}
}

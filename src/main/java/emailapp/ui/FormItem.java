/*
 * Implements one form widget whose integer `kind` picks its role: static text, single-line and
 * multi-line text entry, choice group, image and command items, progress gauge, list row, tab-like
 * image strip, spacer or fill. Static factory methods build each variant and set `kind`. After
 * that, `paint`, `onTimer`, `handleKey`, `recalcSize` and the commands all switch on `kind`. The
 * text-entry kinds share caret state (`caretOffset`, `caretX`, `caretLine`, `lineStarts`) and
 * multi-tap state (`lastKeyCode`, `lastKeyTime`, `repeatCount`), so digit keys cycle through
 * `keySymbolTable` characters inside a time window, or hand editing to a native TextBox whose
 * result comes back through `commandAction`. Sizes are measured lazily and cached in
 * `cachedWidth`/`cachedHeight`, with -2 meaning "not measured". Static helpers at the end split
 * text into `LinkField` pieces that fit the owner's line width.
 */
package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import emailapp.boot.AppController;
import emailapp.text.TextWrap;
import emailapp.util.MailTextUtils;

/**
 * One mutable widget serving every item variant; the fields below are only meaningful for the
 * kinds that use them, and the private constructor forces creation through the static factories.
 */
public final class FormItem extends Widget implements CommandListener {
    private int offsetX = 0;
    private int offsetY = 0;
    private int labelColor = 0;
    private String title;
    private StringBuffer text;
    /**
     * Cache of `text` cut down to the clip width for the static-text kind; `setTextValue` resets
     * it to null so the next paint truncates again.
     */
    private String truncatedText = null;
    /**
     * -2 means "no image"; paint and size code compare against -2 before asking
     * `MailTextUtils.getIcon`.
     */
    private int imageId = -2;
    private int focusedImageId = -2;
    private Font labelFont = ListScreen.defaultFont;
    private Font textFont = ListScreen.defaultFont;
    private String labelText = null;
    /**
     * -2 means the height has not been measured; `getLineHeight` then calls `recalcSize`, so
     * factories that preset a value (spacer, fill) keep it because the recalculation never runs.
     */
    private int cachedHeight = -2;
    private int cachedWidth = -2;
    /**
     * Source texts of the row kind, one per text part. Fixed-column parts may be replaced here by
     * a truncated copy when the row is first laid out.
     */
    private StringBuffer[] rowTexts;
    /**
     * Per-part texts fitted to the row width, built lazily on first paint. A null array means the
     * layout still has to be done.
     */
    private StringBuffer[] fittedRowTexts;
    /**
     * Percent of the row width reserved for each part of type 3, consumed in order of appearance.
     */
    private int[] columnWidths;
    private int[] rowImageIds = null;
    /**
     * Part type of each row slot: 2 draws the next image from `rowImageIds`; 0, 1 and 3 draw the
     * next entry of `rowTexts`, with 1 preferred as the stretchable main text and 3 using a fixed
     * column.
     */
    private int[] rowPartTypes = null;
    private int imageGap = 0;
    private boolean hintsShown = false;
    private int textColorOverride = -1;
    private int selectedColor = -1;
    /**
     * Low byte holds the text anchor and high byte the image anchor of a row; `paintRow` tests
     * them with the 0xff and 0xff00 masks.
     */
    private short alignment = 4;
    private Font rowFont = ListScreen.smallFont;
    private Font hintFont = ListScreen.smallFont;
    private int lineOffset = 0;
    /**
     * Number of text lines the multi-line editor box shows at once; `createTextBox` sets 5.
     */
    private int visibleRows = 2;
    /**
     * Absolute start offset into `text` of each wrapped line of the multi-line editor, in
     * increasing order, rebuilt by `wrapLines`.
     */
    private Vector lineStarts = null;
    /**
     * Index of the first wrapped line shown in the editor box.
     */
    private int scrollTop = 0;
    /**
     * Wrapped line holding the caret in the multi-line editor.
     */
    private int caretLine = 0;
    private boolean showModeIndicator = true;
    /**
     * Caret position: relative to the start of `caretLine` for the multi-line editor, an absolute
     * index into `text` for the single-line kinds.
     */
    private int caretOffset = 0;
    /**
     * Pixel x of the caret inside the field; 3 is the left padding used when the caret is at the
     * start.
     */
    private int caretX = 3;
    /**
     * Blink phase of the caret, flipped by `onTimer` only while no key was pressed inside the
     * multi-tap window.
     */
    private boolean caretOn = true;
    private boolean showLastChar = true;
    private boolean revealPassword = false;
    /**
     * Focus state seen by the previous `paintTextField` call, so a masked character is only
     * revealed once the field has been painted focused twice in a row.
     */
    private boolean wasFocused = false;
    /**
     * Position within the current key's symbol cycle; it wraps to 0 after the last symbol.
     */
    private int repeatCount = 0;
    /**
     * Key code of the previous press; -9999 matches no key, so the first press never counts as a
     * repeat.
     */
    private int lastKeyCode = -9999;
    /**
     * Time of the last input key, read by `isWithinWindow`; -1 puts it far in the past.
     */
    private long lastKeyTime = -1L;
    /**
     * Time of the last input or flag clear, used to start automatic masking after 30 s of
     * inactivity.
     */
    private long lastInputTime = -1L;
    private long lastCharTime = -1L;
    /**
     * Bit set of item options; `hasFlag` requires every bit of the tested mask.
     */
    private int flags;
    /**
     * Set when a field is created with flag 524288; `onTimer` then sets that flag again after 30 s
     * without input.
     */
    private boolean autoMask = false;
    private int labelGap = 0;
    /**
     * Counts a pending one-character shift in the "Abc" mode; reset to 0 when another key or a
     * late press ends it.
     */
    private int shiftCount = 0;
    /**
     * Index into `inputCharSets`; `getKeySymbols` uppercases symbols in every mode except 1, mode
     * 3 restricts each key to its digit, and mode 4 opens the native TextBox.
     */
    private int inputMode;
    /**
     * Set to 0 after leaving the "Abc" mode so a later sentence-ending character can capitalise
     * the next letter; -1 otherwise.
     */
    private int lastMode = -1;
    /**
     * Upper limit on the text length, kept between 1 and 999 by `setMaxLength`.
     */
    private int maxLength = 50;
    /**
     * Static, so only one native TextBox is tracked at a time across all items; `commandAction`
     * reads its text when it closes.
     */
    private static TextBox activeTextBox = null;
    private String suffixHint;
    /**
     * Pixel shift applied to the field text so the suffix hint can be scrolled into view past the
     * text end.
     */
    private int hintOffset;
    /**
     * Right edge of the suffix hint as last painted, compared with `fieldWidth` when the caret
     * moves right.
     */
    private int hintEnd;
    /**
     * Inner width of the single-line field, written during `paintTextField` and read by key
     * handling.
     */
    private int fieldWidth;
    /**
     * Set when the user cycles the mode with '*', which stops the automatic return to the default
     * mode at the start of the text.
     */
    private boolean modeLocked = false;
    /**
     * Selected tab of the image strip.
     */
    private short imageIndex;
    /**
     * When true the strip ignores left/right keys and draws no arrows.
     */
    private boolean scrollLocked = false;
    private String[] imageLabels;
    private int selectedIconId;
    private int normalIconId;
    /**
     * Index of the leftmost tab shown in the strip.
     */
    private short firstVisible;
    /**
     * Direction of the last strip move (-1, 0 or 1); the matching arrow is drawn highlighted until
     * `onTimer` clears it.
     */
    private short imageDirection = 0;
    private static short stripPadding = 1;
    // Multi-tap characters for the keys 0..9
    private static char[][] keySymbolTable = {{'+', '0'},
            {'.', ',', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '1', '_', '-', '~', '%', '$', '\\', '=', '[', ']',
            '&', '*', '#', '"', '<', '>', '\u00a3', '\u00a5'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'},
            {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'},
            {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
    private static char[] emptyChars = null;
    /**
     * Returned for the '#' key so it types a space.
     */
    private static char[] spaceChars = {' '};
    /**
     * For each digit key, three index lists into that key's symbol array: the first is used by the
     * letter modes and null means the whole array, the middle list is only touched by
     * `initCharTables` in this class, and the last selects the digit. Example: key 2 has symbols
     * a, b, c, 2 and last list {3}, so mode 3 types '2'.
     */
    private static int[][][] keyModeTable = {{null, {1}, {1}}, {null, {0, 5, 11, 12, 13}, {11}},
            {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3}, {3}},
            {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3, 4}, {4}},
            {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3, 4}, {4}}};
    /**
     * Extra symbols merged into key 1's cycle by `initCharTables`.
     */
    private static char[] extraSymbols = {'.', ',', '-', '!', '?', '@', '~', ':', '_', '\\', '/', '&', '"', '\'', ';',
            '^', '|', '\u00a7', '(', ')', '<', '{', '}', '>', '[', ']', '=', '\u20ac', '$', '\u00a3', '\u00a4', '%',
            '\u00a5', '*', '+', '#'};
    /**
     * Three index lists matching the three lists of each `keyModeTable` row; `unionKeySets` checks
     * the counts are equal.
     */
    private static int[][] extraSymbolSets = {null, null, new int[0]};
    /**
     * Candidate symbols for key 1; duplicates of characters already present are dropped during the
     * merge.
     */
    private static char[] symbolsA = {'!', '@', '#', '$', '%', '^', '&', '*', '-', '_', '+', '=', '[', ']', '{', '}',
            '|', '\\', ':', '\'', ',', '.', '?', '/', '`', '~', '"', '<', '>', '(', ')', ';', ' '};
    private static int[][] symbolSetsA = {null, null, new int[0]};
    private static char[] symbolsB = {'!', '@', '#', '$', '%', '^', '&', '*', '-', '_', '+', '=', '[', ']', '{', '}',
            '|', '\\', ':', '\'', ',', '.', '?', '/', '`', '~', '"', '<', '>', '(', ')', ';', ' '};
    private static int[][] symbolSetsB = {null, null, new int[0]};
    /**
     * Labels shown in the input mode indicator, indexed by `inputMode`.
     */
    private static char[][] inputCharSets = {{'A', 'b', 'c'}, {'a', 'b', 'c'}, {'A', 'B', 'C'}, {'1', '2', '3'},
            {'T', '9'}};
    /**
     * Number of entries in `inputCharSets`; limits the mode cycle in `switchInputMode`.
     */
    private static int inputCharSetCount;
    /**
     * 2 makes options toggle independently and shows check icons; 1 shows radio icons; other
     * values still select exclusively.
     */
    private int choiceType;
    private String[] choiceLabels;
    /**
     * Each option label wrapped to the available width, one array of lines per option.
     */
    private String[][] choiceOptionLines;
    private String[] titleLines;
    private int[] iconIds;
    /**
     * Checked state per option; its length is the number of options.
     */
    private boolean[] choiceSelected;
    /**
     * Highlighted option moved by up/down keys; selection itself changes only through
     * `handleCommand`.
     */
    private int selectedIndex = 0;
    /**
     * Top and bottom y of each option in translated screen coordinates, written on every paint.
     */
    private int[][] choiceBounds;
    /**
     * Graphics anchor for the image item's text: 1 centre, 4 left, 8 right.
     */
    private int textAlign = 4;
    private int imageAlign = 1;
    private int imageX = 0;
    private int imageSpacing = 0;
    private boolean highlightText = false;
    /**
     * Number of frames laid side by side in the image, so one frame is image width divided by this
     * count.
     */
    private int frameCount = 1;
    private int frameOffset = 0;
    private int frameDelay = 0;
    /**
     * Frame currently drawn, advanced by `onTimer` and wrapped at `frameCount`.
     */
    private int frameIndex = 0;
    private boolean ownsFocus = false;
    private int focusBgColor = ListScreen.accentColor;
    private ItemCallback callback;
    private Command callbackCommand;
    /**
     * Bar height of the progress gauge, computed once from the default font.
     */
    private static int gaugeHeight;
    /**
     * Percent complete, clamped to 0..100 by `setProgress` unless the value is locked.
     */
    private short progress = 0;
    private boolean progressLocked = false;
    private String topText;
    private String bottomText;
    private boolean progressHidden = false;
    private boolean progressTextHidden = false;
    /**
     * Whether a focused row scrolls its first text horizontally through `onTimer`.
     */
    private boolean marquee = false;
    /**
     * Height of one row line without hints, set by `recalcSize`.
     */
    private int rowHeight = 0;
    private int rowSpacing = 0;
    private boolean marqueeRunning = false;
    /**
     * Marquee step per tick, +1 while scrolling left and -1 while scrolling back.
     */
    private int marqueeDir = 1;
    /**
     * Number of leading characters hidden by the marquee.
     */
    private int marqueeOffset = 0;
    private static short tabTextMargin = 4;
    private static int frameTicks;
    /**
     * Style chosen for static text; 2 uses selection colours and a fixed 32 px height.
     */
    private int textStyle = 0;
    private boolean hintsEnabled = false;
    private boolean hintsForced = false;
    /**
     * Extra lines drawn under a row while it has focus or when forced.
     */
    private String[] hintLines = null;
    /**
     * Width the cached `wrappedHintLines` were cut for; -1 forces a rebuild.
     */
    private int hintWrapWidth = -1;
    private String[] wrappedHintLines = null;

    static {
        // Cached once because `switchInputMode` loops against this count on every '*' press.
        inputCharSetCount = inputCharSets != null ? inputCharSets.length : 0;
        // The gauge is 60% of the default font height; for example a 20 px font gives a 12 px bar.
        gaugeHeight = 60 * ListScreen.defaultFont.getHeight() / 100;
    }

    /**
     * Dispatches to the painter of each kind. The spacer kinds draw nothing, and the fill kind
     * paints a black block.
     */
    protected final void paint(Graphics g, boolean focused, boolean pressed) {
        switch (kind) {
            // Static text is centred in the clip width and truncated only once; style 2 fills the
            // item with selection colours and centres the text vertically, e.g. height 32 and a 16
            // px font give y 8.
            case 1:
                if (text.length() > 0) {
                    int clipWidth = g.getClipWidth();
                    int height = getContentHeight();
                    int bg = ListScreen.normalBg;
                    int fg = ListScreen.normalFg;
                    int textY = 2;
                    if (textStyle == 2) {
                        bg = ListScreen.selBg;
                        fg = ListScreen.selFg;
                        textY = (height - textFont.getHeight()) / 2;
                    }
                    g.setColor(bg);
                    g.fillRect(0, 0, clipWidth, height);
                    g.setColor(fg);
                    g.setFont(textFont);
                    if (truncatedText == null) {
                        truncatedText = ListScreen.truncateText(textFont, text.toString(), clipWidth);
                    }
                    g.drawString(truncatedText, clipWidth / 2, textY, 17);
                }
                return;
            case 2:
                paintTextBox(g, focused);
                return;
            case 3:
                paintTextField(g, focused);
                return;
            case 5:
                paintChoice(g, focused);
                return;
            case 6:
                paintImageItem(g, focused);
                return;
            case 7:
                paintIconLink(g, focused);
                return;
            case 8:
                paintProgress(g);
                return;
            case 9:
                paintRow(g, focused, pressed);
                return;
            case 16:
                paintLineEditor(g, focused);
                return;
            case 17:
                paintImageStrip(g);
                return;
            case 18:
            case 22:
                return;
            case 20:
                paintFill(g);
                break;
            default:
                break;
        }
    }

    /**
     * Paints the single-line field of kind 2. The label goes above the box by default, inline to
     * its left with flag 8388608, or is omitted with flag 16777216; the text scrolls so the caret
     * stays visible.
     */
    private void paintTextBox(Graphics g, boolean focused) {
        int boxY = 2;
        int boxX = 3;
        boolean compact = hasFlag(16777216);
        // With a label above, the box starts one label line lower, e.g. a 14 px label font gives
        // boxY 2 + 16 = 18.
        if (!compact && !hasFlag(8388608)) {
            g.setColor(labelColor);
            g.setFont(labelFont);
            g.drawString(title, 3, 2, 20);
            boxY = 2 + (labelFont.getHeight() + 2);
            boxX = labelGap + 2;
        } else if (hasFlag(8388608)) {
            g.setColor(labelColor);
            g.setFont(labelFont);
            int labelWidth = labelFont.stringWidth(title);
            g.drawString(title, 3, 5, 20);
            boxY += 2;
            // The inline label pushes the box right by the label width plus `labelGap`.
            boxX = 3 + (labelGap + labelWidth);
        }
        char[] modeChars = new char[0];
        int modeWidth = 0;
        g.setFont(textFont);
        // The mode indicator is only prepared for a focused, selectable, editable field; the
        // compact layout reserves the width of "ABC" so the box does not change size between
        // modes.
        if (selectable && focused && !hasFlag(33554432) && inputCharSets != null && inputCharSets.length > 0) {
            if (inputMode < inputCharSets.length) {
                modeChars = inputCharSets[inputMode];
            }
            if (!compact) {
                modeWidth = textFont.charsWidth(modeChars, 0, modeChars.length);
            } else {
                modeWidth = textFont.stringWidth("ABC");
            }
        }
        if (selectable && focused && !hasFlag(33554432)) {
            g.setFont(textFont);
            if (modeChars != null) {
                g.setColor(ListScreen.caretBg);
                if (!compact) {
                    if (showModeIndicator) {
                        // The indicator sits just above the box. If that is above the current
                        // clip, the clip is stretched upward for the drawing and then put back.
                        int indicatorY = boxY - textFont.getHeight() - 1;
                        int clipY = g.getClipY();
                        if (indicatorY < clipY) {
                            g.setClip(g.getClipX(), indicatorY, g.getClipWidth(), g.getClipHeight() - indicatorY);
                        }
                        g.fillRoundRect(g.getClipWidth() - modeWidth - 2 - 1, indicatorY, modeWidth + 1,
                                textFont.getHeight() + 1, 2, 2);
                        g.setColor(ListScreen.caretFg);
                        g.drawChars(modeChars, 0, modeChars.length, g.getClipWidth() - modeWidth - 2,
                                boxY - textFont.getHeight(), 20);
                        if (indicatorY < clipY) {
                            g.setClip(g.getClipX(), clipY, g.getClipWidth(), g.getClipHeight() + indicatorY);
                        }
                    }
                } else if (showModeIndicator) {
                    int indicatorWidth = textFont.charsWidth(modeChars, 0, modeChars.length) + 1;
                    g.fillRect(g.getClipWidth() - indicatorWidth - 2, boxY + 2 - 1, indicatorWidth + 1,
                            textFont.getHeight() + 1);
                    g.setColor(ListScreen.caretFg);
                    g.drawChars(modeChars, 0, modeChars.length, g.getClipWidth() - indicatorWidth - 2 + 1, boxY + 2,
                            20);
                }
            }
        }
        g.setFont(textFont);
        int height = textFont.getHeight();
        // The compact layout also subtracts the indicator width, because the indicator is then
        // drawn inside the box row.
        int boxWidth = !compact ? g.getClipWidth() - 1 - boxX - 2
                : g.getClipWidth() - 1 - 4 - (modeWidth + 3) - 2;
        if (hasFlag(67108864)) {
            boxWidth -= boxX;
        }
        if (selectable && focused) {
            g.setColor(ListScreen.focusFill);
            g.fillRoundRect(boxX, boxY, boxWidth, height + 4, 2, 2);
            g.setColor(ListScreen.borderColor);
            g.drawRoundRect(boxX, boxY, boxWidth, height + 4, 2, 2);
            g.drawRoundRect(boxX - 1, boxY - 1, boxWidth + 2, height + 4 + 2, 2, 2);
        } else {
            g.setColor(ListScreen.idleFill);
            g.fillRoundRect(boxX, boxY, boxWidth, height + 4, 2, 2);
            g.setColor(ListScreen.idleBorder);
            g.drawRoundRect(boxX, boxY, boxWidth, height + 4, 2, 2);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clips to the inner text area and shifts the origin to the box's left edge, so text x
        // values below are relative to the box.
        g.clipRect(boxX + 2, boxY + 2, boxWidth - 2, height);
        g.translate(boxX, 0);
        int innerWidth = boxWidth - 2;
        int cursorX = caretX;
        int offset = caretOffset;
        if (hasFlag(33554432)) {
            g.setColor(ListScreen.disabledTextColor);
        } else {
            g.setColor(ListScreen.textColor);
        }
        if (text != null) {
            String shownText;
            if (hasFlag(65536) && text.length() > 0) {
                // Password: mask all but the character just typed
                StringBuffer buffer = new StringBuffer(text.length());
                // While focused and within the 1 s window after a key, with the caret hidden or
                // reveal requested, every character is shown in clear; otherwise each character
                // becomes '*'.
                if (focused && (!caretOn || revealPassword) && isWithinWindow(System.currentTimeMillis(), false)) {
                    for (int i = 0; i < text.length() - 1; i++) {
                        buffer.append(text.charAt(i));
                    }
                } else {
                    for (int i = 0; i < text.length() - 1; i++) {
                        buffer.append('*');
                    }
                }
                if (focused && (!caretOn || revealPassword) && isWithinWindow(System.currentTimeMillis(), false)) {
                    buffer.append(text.charAt(text.length() - 1));
                } else {
                    buffer.append('*');
                }
                shownText = buffer.toString();
                // The caret goes after the masked text, because masked characters all have the
                // width of '*'.
                cursorX = 3 + textFont.stringWidth(shownText);
            } else {
                shownText = text.toString();
            }
            int newline;
            // For text containing newlines only the line holding the caret is shown, and `offset`
            // becomes relative to it. Example: "ab\ncd" with offset 4 drops "ab\n", leaving "cd"
            // with offset 1.
            if ((newline = shownText.indexOf(10)) > -1) {
                if (offset >= newline) {
                    while (offset > newline) {
                        shownText = shownText.substring(newline + 1);
                        offset -= newline + 1;
                        if ((newline = shownText.indexOf(10)) == -1) {
                            break;
                        }
                    }
                    if (newline > -1) {
                        shownText = shownText.substring(0, newline);
                    }
                    cursorX = 3 + textFont.stringWidth(shownText.substring(0, offset));
                } else {
                    cursorX = 3 + textFont.stringWidth(shownText.substring(0, offset));
                    shownText = shownText.substring(0, newline);
                }
            }
            // Shifts the text left by the amount the caret would overflow the inner width.
            int scroll = 0;
            if (cursorX > innerWidth) {
                scroll = cursorX - innerWidth;
            }
            int start = 0;
            if (offset - 1 >= 0 && shownText.length() > 0) {
                // Past 255 characters, drawing starts at index 127 and the scroll is recomputed
                // from that point, which keeps the string that is measured and drawn short.
                if (offset > 255) {
                    start = 127;
                    scroll = (cursorX = 3 + textFont.stringWidth(shownText.substring(127, offset))) - innerWidth;
                }
                // Draws the text up to the caret, including the character just before it, which is
                // drawn again below in its own colour.
                g.drawString(shownText.substring(start, offset), 3 - scroll, boxY + 2, 20);
            }
            if (offset + 1 <= shownText.length()) {
                int end = shownText.length();
                // At most 127 characters after the caret are drawn.
                if (offset + 127 < end) {
                    end = offset + 127;
                }
                g.drawString(shownText.substring(offset, end), cursorX, boxY + 2, 20);
            }
            // During the 1 s multi-tap window the character before the caret is repainted in the
            // hint colour to mark it as still replaceable, unless flag 524288 is set.
            if (isWithinWindow(System.currentTimeMillis(), false) && focused && !hasFlag(524288)) {
                g.setColor(ListScreen.hintColor);
            }
            if (offset - 1 < shownText.length() && offset - 1 >= 0 && !hasFlag(268435456)) {
                int charX = 3 + textFont.stringWidth(shownText.substring(start, offset - 1));
                g.drawChar(shownText.charAt(offset - 1), charX - scroll, boxY + 2, 20);
            }
            g.setColor(ListScreen.black);
        }
        // The caret line is clamped to the inner width, so it stays at the right edge while the
        // text is scrolled.
        if (selectable && focused && caretOn && !hasFlag(33554432) && !hasFlag(268435456)) {
            int lineY = boxY + 2;
            int lineX = cursorX > innerWidth ? innerWidth : cursorX;
            g.drawLine(lineX, lineY, lineX, lineY + textFont.getHeight());
        }
        // Undoes the translation and restores the caller's clip, since the same Graphics is used
        // for the items painted after this one.
        g.translate(-boxX, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Timer tick handler: caret blinking and automatic masking for the text kinds, frame animation
     * for images, marquee scrolling for rows and arrow reset for the strip.
     */
    protected final void onTimer(boolean focused) {
        switch (kind) {
            case 2:
            case 3:
            case 16:
                // The caret only blinks once the multi-tap window has passed (3 s instead of 1 s
                // with flag 65536), so it stays steady while the user types.
                if (focused && !isWithinWindow(System.currentTimeMillis(), hasFlag(65536))) {
                    caretOn = !caretOn;
                    owner.notifyItemChanged(this, false);
                }
                // Masked fields created with flag 524288 hide their text again after 30 s without
                // input; clearing a flag through `setFlag` restarts that 30 s count.
                if (hasFlag(65536) && !hasFlag(524288) && text.length() > 0 && autoMask
                        && System.currentTimeMillis() - lastInputTime > 30000L) {
                    setFlag(524288, true);
                    owner.notifyItemChanged(this, false);
                }
                return;
            case 6:
                // Steps to the next animation frame and wraps to the first after the last.
                frameIndex++;
                if (frameIndex == frameCount) {
                    frameTicks = 0;
                    frameIndex = 0;
                }
                owner.notifyItemChanged(this, false);
                return;
            case 9:
                // Only a focused marquee row whose fitted texts exist scrolls; the tick period is
                // switched to 250 ms the first time.
                if (fittedRowTexts != null && marquee && focused
                        && (fittedRowTexts == null || fittedRowTexts[0] != null)) {
                    if (timeoutMs != 250) {
                        timeoutMs = 250;
                        restartTimer();
                        owner.setTickPeriod(timeoutMs);
                    }
                    int innerWidth = owner.getCurrentWidth();
                    // Text that already fits in the width minus 4 px is not scrolled, and the
                    // marquee state is reset.
                    if (ListScreen.smallFont.stringWidth(rowTexts[0].toString()) < innerWidth - 4) {
                        marqueeRunning = focused;
                        marqueeDir = 1;
                        marqueeOffset = 0;
                        break;
                    }
                    if (!marqueeRunning) {
                        marqueeDir = 1;
                        marqueeOffset = 0;
                    }
                    // Moves one character per tick. When the remaining text fits, the direction
                    // reverses; when the offset passes 0 it restarts forward from 1. Example: a
                    // 150 px text in a 120 px row scrolls until the visible remainder is under 116
                    // px, then scrolls back.
                    marqueeOffset += marqueeDir;
                    if (marqueeOffset < 0) {
                        marqueeDir = 1;
                        marqueeOffset = 1;
                    }
                    if (ListScreen.smallFont.stringWidth(rowTexts[0].toString().substring(marqueeOffset))
                            < innerWidth - 4) {
                        marqueeDir = -1;
                    }
                    marqueeRunning = focused;
                    owner.notifyItemChanged(this, true);
                    return;
                }
                marqueeRunning = focused;
                marqueeDir = 1;
                marqueeOffset = 0;
                break;
            case 17:
                // A strip move set `imageDirection` to highlight an arrow; the next tick clears it
                // so the highlight lasts one period, then re-arms at 300 ms.
                if (imageDirection != 0) {
                    imageDirection = 0;
                    armTimer(300);
                    owner.setTickPeriod(250);
                    DisplayManager.getCurrent().repaint();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Measured lazily: the first call after creation runs `recalcSize` unless a factory preset the
     * value.
     */
    public final int getContentWidth() {
        return getPreferredWidth();
    }

    private int getPreferredWidth() {
        if (cachedWidth == -2) {
            recalcSize();
        }
        return cachedWidth;
    }

    public final int getContentHeight() {
        return getLineHeight();
    }

    public final int getLineHeight() {
        if (cachedHeight == -2) {
            recalcSize();
        }
        return cachedHeight;
    }

    /**
     * Handles navigation keys for the non-text kinds and passes the text kinds to
     * `handleKeyInput`. Returning false leaves the key to the caller.
     */
    protected final boolean handleKey(int keyCode) {
        if (kind != 2 && kind != 3 && kind != 16) {
            if (kind == 5) {
                boolean handled = false;
                int previousIndex = selectedIndex;
                // Key -1 moves the highlight up and -2 down, staying inside the option list; the
                // marquee restarts, the timer goes to 1000 ms and the owner scrolls the option
                // into view.
                if (keyCode == -1) {
                    if (choiceSelected.length > 1 && selectedIndex > 0) {
                        selectedIndex--;
                        marqueeDir = 1;
                        marqueeOffset = 0;
                        timeoutMs = 1000;
                        restartTimer();
                        refreshScroll();
                        handled = true;
                    }
                } else if (keyCode == -2 && choiceSelected.length > 1 && selectedIndex < choiceSelected.length - 1) {
                    selectedIndex++;
                    marqueeDir = 1;
                    marqueeOffset = 0;
                    timeoutMs = 1000;
                    restartTimer();
                    refreshScroll();
                    handled = true;
                }
                // The item is repainted only when the highlight really moved; at the first or last
                // option the key is left unhandled.
                if (selectedIndex != previousIndex) {
                    owner.notifyItemChanged(this, false);
                }
                return handled;
            }
            if (kind == 7) {
                // Key -5 fires the callback command of a command item; without a callback the key
                // is not consumed.
                if (keyCode == -5 && callback != null) {
                    callback.onCommand(callbackCommand, this, owner);
                    return true;
                }
                return false;
            }
            if (kind == 17) {
                boolean handled = false;
                if (scrollLocked) {
                    return false;
                }
                switch (keyCode) {
                    // Key -4 selects the next tab and -3 the previous one, stopping at the ends.
                    // The direction drives the arrow highlight, and the 800 ms timer lets
                    // `onTimer` clear it again.
                    case -4:
                        if (imageIndex < imageLabels.length - 1) {
                            imageIndex++;
                            imageDirection = 1;
                            armTimer(800);
                            owner.notifyItemChangedAndMenu(this, true);
                            handled = true;
                        }
                        break;
                    case -3:
                        if (imageIndex > 0) {
                            imageIndex--;
                            imageDirection = -1;
                            armTimer(800);
                            owner.notifyItemChangedAndMenu(this, true);
                            handled = true;
                        }
                        break;
                    default:
                        break;
                }
                return handled;
            }
            return false;
        }
        return handleKeyInput(keyCode, false);
    }

    /**
     * Called for held keys; only the text kinds react, and `handleKeyInput` uses the repeat flag
     * to type the digit of a held key.
     */
    protected final boolean handleRepeat(int keyCode) {
        if (kind != 2 && kind != 3 && kind != 16) {
            return false;
        }
        return handleKeyInput(keyCode, true);
    }

    /**
     * A multiple choice offers Select while nothing is checked and Deselect once any option is
     * checked, whichever option is highlighted. Other choice groups offer Close, and the other
     * kinds have no commands of their own.
     */
    protected final Command[] getCommands() {
        if (kind == 5) {
            if (choiceType == 2) {
                if (getSelectedIndex() < 0) {
                    return new Command[]{ListScreen.cmdSelect};
                }
                return new Command[]{ListScreen.cmdDeselect};
            }
            return new Command[]{ListScreen.cmdClose};
        }
        return null;
    }

    /**
     * When hints are enabled for a row, focusing it shows the hint lines and re-measures the item,
     * because `recalcSize` adds their height. Text kinds only ask for a repaint.
     */
    protected final void onActivate() {
        if (hintsEnabled && hintLines != null) {
            switch (kind) {
                case 9:
                    hintsShown = true;
                    recalcSize();
                    owner.notifyItemChanged(this, false);
                    break;
                default:
                    break;
            }
        } else if (kind == 16 || kind == 3 || kind == 4 || kind == 2) {
            owner.notifyItemChanged(this, true);
        }
        refreshScroll();
    }

    /**
     * Asks the owner to scroll so the focused part is visible; items not flagged to scroll with
     * the body are skipped.
     */
    private void refreshScroll() {
        if (!scrollsWithBody) {
            return;
        }
        switch (kind) {
            case 5: {
                // Assumes single-line options when computing the highlighted row. Example: a 14 px
                // label font with one title line gives top 18; with row height 20 and
                // selectedIndex 2, rowTop is 18 + 2 × 22 = 62, so the owner keeps y+60 to y+84
                // visible.
                int rowH = choiceRowHeight(1);
                int top = 2 + (!MailTextUtils.isNullOrEmpty(title) ? labelFont.getHeight() * titleLines.length + 2 : 0);
                int rowTop = top + selectedIndex * (rowH + 2);
                owner.clampRange(y + rowTop - 2, y + rowTop + rowH + 2);
                return;
            }
            default:
                if (scrollsWithBody) {
                    owner.markChanged();
                    owner.focusItem(this);
                }
                return;
        }
    }

    /**
     * Applies the choice commands to the highlighted option: a multiple choice toggles it, any
     * other type makes it the only checked option. The command counts as handled even when nothing
     * changed.
     */
    protected final boolean handleCommand(Command command) {
        boolean handled = false;
        if (kind == 5) {
            boolean changed = false;
            if (command == ListScreen.cmdSelect || command == ListScreen.cmdDeselect
                    || command == ListScreen.cmdClose) {
                if (choiceType == 2) {
                    choiceSelected[selectedIndex] = !choiceSelected[selectedIndex];
                    changed = true;
                } else if (!choiceSelected[selectedIndex]) {
                    for (int i = 0; i < choiceSelected.length; i++) {
                        choiceSelected[i] = false;
                    }
                    choiceSelected[selectedIndex] = true;
                    changed = true;
                }
                if (changed) {
                    // Listener and repaint run only when a state changed.
                    owner.notifyScreenListener(this, true, true); owner.repaint();
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Receives OK or Cancel from the native TextBox opened by `openTextBox`, stores the edited
     * text on OK, returns to the owner screen and moves the caret to where the TextBox left it.
     */
    public final void commandAction(Command command, Displayable displayable) {
        String value = null;
        if (activeTextBox != null) {
            // The text is read before anything else; on Cancel it is simply dropped.
            value = activeTextBox.getString();
        }
        if (kind != 2 && kind != 3 && kind != 4) {
            if (kind == 16 && command == ListScreen.cmdOk) {
                setInputText(value);
            }
        } else if (command == ListScreen.cmdOk) {
            if (kind == 3) {
                // The kind 3 field is single-line, so newlines typed in the TextBox become spaces.
                value = MailTextUtils.replaceNewlines('\n', ' ', value);
            }
            setInputText(value);
        }
        // Ends the idle suspension started by `openTextBox` and shows the owner again, for both OK
        // and Cancel.
        AppController.instance.clearSuspend();
        DisplayManager.show(owner);
        int caretPosition;
        if (activeTextBox != null && command == ListScreen.cmdOk
                && (caretPosition = activeTextBox.getCaretPosition()) >= 0) {
            if (kind == 16) {
                for (int i = 0; lineStarts != null && i < lineStarts.size(); i++) {
                    int lineStart = ((Integer) lineStarts.elementAt(i)).intValue();
                    if (lineStart <= caretPosition) {
                        if (i + 1 >= lineStarts.size()) {
                            caretOffset = caretPosition - lineStart;
                            caretLine = i;
                            return;
                        }
                        if (((Integer) lineStarts.elementAt(i + 1)).intValue() > caretPosition) {
                            caretOffset = caretPosition - lineStart;
                            caretLine = i;
                            return;
                        }
                    }
                }
            } else if (kind == 2 && text != null && caretPosition <= text.length()) {
                // For kind 2 the caret becomes an absolute index, and its pixel x is measured on
                // the text up to that point plus the 3 px padding.
                caretX = (text.length() == 0 ? 0 : textFont.stringWidth(text.toString().substring(0, caretPosition)))
                        + 3;
                caretOffset = caretPosition;
            }
        }
    }

    /**
     * Creates a plain link piece and then overrides its colour and font.
     */
    public static LinkField createLinkWithFont(ListScreen owner, String text, boolean focusableLink, boolean endsLine,
            int color, Font font) {
        LinkField link = createLink(owner, text, false, endsLine);
        link.color = color;
        link.font = font;
        return link;
    }

    public static LinkField createLink(ListScreen owner, String text, boolean focusableLink, boolean endsLine) {
        return new LinkField(owner, text, focusableLink, endsLine);
    }

    /**
     * Creates a plain (type 0) piece with the given style.
     */
    public static LinkField createLinkStyled(ListScreen owner, String text, boolean focusableLink, boolean endsLine,
            int color, boolean bold, boolean withIcon) {
        return createLinkWithType(owner, text, 0, focusableLink, endsLine, color, bold, withIcon);
    }

    /**
     * Types 10, 11 and 12 make underlined link pieces in the large, default and small font, taking
     * the link colour when `color` is negative. Any other type makes a plain, non-underlined piece
     * in the default font.
     */
    public static LinkField createLinkWithType(ListScreen owner, String text, int type, boolean focusableLink,
            boolean endsLine, int color, boolean bold, boolean withIcon) {
        LinkField link = createLink(owner, text, focusableLink, endsLine);
        if (color >= 0) {
            link.color = color;
        }
        if (withIcon) {
            // Reserves 19 px in front of the text for an icon; `measureLast` includes this offset
            // in the line width.
            link.offset = 19;
        }
        link.underlined = true;
        switch (type) {
            case 10:
                link.kind = 10;
                link.font = ListScreen.largeFont;
                if (color < 0) {
                    link.color = ListScreen.linkColor;
                }
                break;
            case 11:
                link.kind = 11;
                link.font = ListScreen.defaultFont;
                if (color < 0) {
                    link.color = ListScreen.linkColor;
                }
                break;
            case 12:
                link.kind = 12;
                link.font = ListScreen.smallFont;
                if (color < 0) {
                    link.color = ListScreen.linkColor;
                }
                break;
            default:
                link.kind = 0;
                link.font = ListScreen.defaultFont;
                link.underlined = false;
                break;
        }
        if (bold) {
            // ORs in Font.STYLE_BOLD (1) and keeps the face and size.
            link.font = Font.getFont(link.font.getFace(), link.font.getStyle() | 1, link.font.getSize());
        }
        return link;
    }

    /**
     * Uses the owner's current style id.
     */
    public static FormItem createTextItem(ListScreen owner, String text) {
        return createTextItem(owner, text, owner.getStyleId());
    }

    /**
     * Non-focusable full-width text; style 2 uses the default font, every other style the bold
     * font.
     */
    public static FormItem createTextItem(ListScreen owner, String text, int style) {
        FormItem item = new FormItem(owner);
        item.scrollsWithBody = false;
        item.fullWidth = true;
        item.selectable = false;
        item.setTextValue(text);
        item.textFont = style == 2 ? ListScreen.defaultFont : ListScreen.boldFont;
        item.kind = 1;
        item.armed = false;
        item.textStyle = style;
        return item;
    }

    /**
     * Multi-line editor (kind 16). `maxLength` is set before the text so `setInputText` truncates
     * against it. The text is set while `kind` is still the default, so wrapping waits until
     * `lineStarts` exists and then runs over the whole text, and the caret is finally put at the
     * very start.
     */
    public static FormItem createTextBox(ListScreen owner, String title, String text, int flags, int maxLength,
            int rows) {
        FormItem item = new FormItem(owner);
        item.labelColor = ListScreen.black;
        item.offsetX = 0;
        item.offsetY = 0;
        item.selectable = true;
        item.scrollsWithBody = true;
        item.fullWidth = true;
        item.title = title;
        item.maxLength = maxLength;
        item.setInputText(text);
        item.kind = 16;
        item.armTimer(700);
        owner.setTickPeriod(250);
        item.inputMode = 1;
        item.lastMode = -1;
        item.setFlags(flags);
        item.visibleRows = 5;
        item.lineStarts = new Vector();
        item.wrapLines(0);
        item.scrollTop = 0;
        item.caretOffset = 0;
        return item;
    }

    // Recomputes the start offsets of the wrapped lines from the given line on
    private synchronized void wrapLines(int fromLine) {
        // The width of 'w' serves as the per-character estimate, so the first guess at a line
        // length is usually short and then grows by measuring.
        int charWidth = textFont.charWidth('w');
        // Line width is the owner's usable width less 6 px of box padding and 5 px more.
        int lineWidth = owner.getUsableWidth() - 6 - 5;
        int charsPerLine = lineWidth / charWidth;
        String rest = text.toString();
        int lineStart = 0;
        int caretIndex = -1;
        // With word wrap (flag 134217728) the caret is remembered as an absolute index, because
        // line boundaries can move and its line/offset pair has to be rebuilt afterwards.
        if (hasFlag(134217728) && caretLine < lineStarts.size()) {
            caretIndex = ((Integer) lineStarts.elementAt(caretLine)).intValue() + caretOffset;
        }
        // Partial rewrap keeps the entries before `fromLine` and re-scans from that line's start.
        // With word wrap it starts one line earlier, since a shortened line may pull a word back
        // up; e.g. fromLine 3 becomes 2.
        if (fromLine > 0 && fromLine < lineStarts.size()) {
            if (hasFlag(134217728) && --fromLine < 0) {
                fromLine = 0;
            }
            lineStart = ((Integer) lineStarts.elementAt(fromLine)).intValue();
            lineStarts.setSize(fromLine);
            rest = rest.substring(lineStart);
        } else {
            lineStarts = new Vector();
        }
        // Each pass records the start of one line and cuts that line from `rest`.
        while (!MailTextUtils.isNullOrEmpty(rest)) {
            lineStarts.addElement(new Integer(lineStart));
            int newline = -1;
            if (rest.length() > 0) {
                newline = rest.indexOf("\n");
            }
            String line;
            // A hard newline ends the line and stays in it, so the next line starts right after
            // the newline.
            if (newline > -1) {
                line = rest.substring(0, newline + 1);
                rest = rest.substring(newline + 1);
            } else if (charsPerLine < rest.length()) {
                line = rest.substring(0, charsPerLine);
                rest = rest.substring(charsPerLine);
            } else {
                line = rest;
                rest = "";
            }
            int width;
            // A short line without a newline grows while the next character fits. With more than
            // 15 px free it adds several characters at once (free width divided by the 'w' width),
            // but only one when that would use up all the rest.
            if ((width = textFont.stringWidth(line)) < lineWidth && newline < 0) {
                while (!MailTextUtils.isNullOrEmpty(rest) && width + textFont.charWidth(rest.charAt(0)) < lineWidth) {
                    int count = 1;
                    if (lineWidth - width > 15 && (count = (lineWidth - width) / charWidth) >= rest.length()) {
                        count = 1;
                    }
                    line = line + rest.substring(0, count);
                    width = textFont.stringWidth(line);
                    if (rest.length() > 1) {
                        rest = rest.substring(count);
                        continue;
                    }
                    rest = "";
                }
            } else if (width > lineWidth) {
                // A line that is too wide gives characters back to the front of `rest`, several at
                // a time when the overflow is more than 15 px.
                for (; width > lineWidth; width = textFont.stringWidth(line)) {
                    int length = line.length();
                    int count = 1;
                    if (width - lineWidth > 15) {
                        count = (width - lineWidth) / charWidth;
                        if (length - count >= line.length()) {
                            count = 1;
                        }
                    }
                    rest = line.substring(length - count) + rest;
                    line = line.substring(0, length - count);
                }
            }
            // Word wrap: break after the last space, comma or semicolon
            if (hasFlag(134217728) && newline < 0 && line.length() > 0) {
                char last = line.charAt(line.length() - 1);
                if (rest.length() > 0) {
                    char next = rest.charAt(0);
                    if (last != ' ' && last != ',' && last != ';' && next != ' ') {
                        String candidate = line.substring(0);
                        int breakAt;
                        if ((breakAt = candidate.lastIndexOf(32)) == -1) {
                            breakAt = candidate.lastIndexOf(44);
                        }
                        if (breakAt == -1) {
                            breakAt = candidate.lastIndexOf(59);
                        }
                        // A break is only taken when the separator is not already the last
                        // character; otherwise the line is kept as cut.
                        if (breakAt > -1 && breakAt + 1 < candidate.length()) {
                            line = candidate.substring(0, breakAt + 1);
                            rest = candidate.substring(breakAt + 1) + rest;
                        }
                    }
                }
            }
            int length = line.length();
            // Moves to the next line's start, by at least one so the offsets keep increasing.
            lineStart += length > 0 ? length : 1;
        }
        // An empty text, or a text ending in a newline, gets one more empty line so the caret has
        // a line to sit on.
        if (lineStarts.size() == 0 || text.toString().charAt(text.toString().length() - 1) == '\n') {
            lineStarts.addElement(new Integer(lineStart));
        }
        if (hasFlag(134217728)) {
            int previousStart = 0;
            int size = lineStarts.size();
            int lineIndex;
            int start;
            for (lineIndex = 0; lineIndex < size
                    && (start = ((Integer) lineStarts.elementAt(lineIndex)).intValue()) <= caretIndex; lineIndex++) {
                previousStart = start;
            }
            if (--lineIndex < 0) {
                lineIndex = 0;
            }
            caretLine = lineIndex;
            caretOffset = caretIndex - previousStart;
            if (caretOffset < 0) {
                caretOffset = 0;
            }
        } else {
            // Without word wrap the caret keeps its line and offset, clamped to the new line count
            // and line length; a caret beyond the last line that sat at offset 0 moves to the end
            // of the text.
            if (caretLine >= lineStarts.size()) {
                caretLine = lineStarts.size() - 1;
                if (caretOffset == 0) {
                    caretOffset = text.length() - ((Integer) lineStarts.elementAt(caretLine)).intValue();
                    if (caretOffset < 0) {
                        caretOffset = 0;
                    }
                }
            }
            int start = ((Integer) lineStarts.elementAt(caretLine)).intValue();
            int end = text.length();
            if (caretLine + 1 < lineStarts.size()) {
                end = ((Integer) lineStarts.elementAt(caretLine + 1)).intValue();
            }
            int lineLength = end - start;
            if (caretOffset >= lineLength) {
                caretOffset = lineLength;
            }
        }
        // An empty text or a caret at the very start returns to the default input mode unless the
        // user locked a mode with '*'.
        if ((text.length() <= 0 || caretLine == 0 && caretOffset == 0) && !modeLocked) {
            switchInputMode(true);
        }
    }

    /**
     * Only moves the caret when there is text; with an empty text the caret fields are left as
     * they are.
     */
    public final void moveCaretToStart() {
        if (text.length() > 0) {
            caretLine = 0;
            caretOffset = 0;
            scrollTop = 0;
            caretX = 3;
        }
    }

    /**
     * Scrolls so the last line is the bottom visible row, e.g. 8 lines and 5 visible rows give
     * caretLine 7 and scrollTop 3.
     */
    public final void moveCaretToEnd() {
        if (text.length() > 0) {
            caretLine = lineStarts.size() - 1;
            int start = ((Integer) lineStarts.elementAt(caretLine)).intValue();
            caretOffset = text.length() - start;
            scrollTop = caretLine - (visibleRows - 1);
            if (scrollTop < 0) {
                scrollTop = 0;
            }
        } else if (text.length() == 0) {
            caretOffset = 0;
            caretLine = 0;
        }
    }

    /**
     * Paints the multi-line editor: label on top, mode indicator to the right above the box, then
     * up to `visibleRows` wrapped lines from `scrollTop`. The caret line is drawn in pieces so the
     * pending multi-tap character can be highlighted.
     */
    private void paintLineEditor(Graphics g, boolean focused) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Widens the clip to the left edge; the caller's clip is restored at the end.
        g.setClip(0, g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setColor(labelColor);
        g.setFont(labelFont);
        g.drawString(title, 3, 2, 20);
        int lineY = 2 + (labelFont.getHeight() + 2);
        g.setFont(textFont);
        if (selectable && focused) {
            // The mode indicator indexes `inputCharSets` by `inputMode` without the range check
            // that `paintTextBox` makes.
            char[] modeChars = inputCharSets[inputMode];
            int modeWidth = textFont.charsWidth(modeChars, 0, modeChars.length);
            g.setColor(ListScreen.caretBg);
            g.fillRoundRect(g.getClipWidth() - modeWidth - 3 - 1, lineY - textFont.getHeight() - 1, modeWidth + 1,
                    textFont.getHeight() + 1, 2, 2);
            g.setColor(ListScreen.caretFg);
            g.drawChars(modeChars, 0, modeChars.length, g.getClipWidth() - modeWidth - 3,
                    lineY - textFont.getHeight(), 20);
        }
        g.setFont(textFont);
        int height = textFont.getHeight();
        int boxWidth = g.getClipWidth() - 1 - 4;
        // Box height is `visibleRows` lines of font height plus 2 px each, plus 2.
        int boxHeight = (height + 2) * visibleRows + 2;
        if (selectable && focused) {
            g.setColor(ListScreen.focusFill);
            g.fillRoundRect(2, lineY, boxWidth, boxHeight + 4, 2, 2);
            g.setColor(ListScreen.borderColor);
            g.drawRoundRect(2, lineY, boxWidth, boxHeight + 4, 2, 2);
            g.drawRoundRect(1, lineY - 1, boxWidth + 2, boxHeight + 4 + 2, 2, 2);
        } else {
            g.setColor(ListScreen.idleFill);
            g.fillRoundRect(2, lineY, boxWidth, boxHeight + 4, 2, 2);
            g.setColor(ListScreen.idleBorder);
            g.drawRoundRect(2, lineY, boxWidth, boxHeight + 4, 2, 2);
        }
        g.clipRect(3, lineY + 2, boxWidth + 1, boxHeight);
        int cursorX = caretX;
        int boxTop = lineY;
        if (text != null) {
            g.setColor(ListScreen.textColor);
            String content = text.toString();
            int nextStart = -1;
            // Draws at most the lines left after `scrollTop`, never more than the visible row
            // count.
            int count = Math.min(lineStarts.size() - scrollTop, visibleRows);
            for (int line = scrollTop; line < scrollTop + count; line++) {
                int start = ((Integer) lineStarts.elementAt(line)).intValue();
                if (line + 1 < lineStarts.size()) {
                    nextStart = ((Integer) lineStarts.elementAt(line + 1)).intValue();
                }
                String lineText;
                // The last line, or a line whose next start is at or past the end, runs to the end
                // of the text.
                if (nextStart > -1 && nextStart < content.length()) {
                    lineText = content.substring(start, nextStart);
                } else {
                    lineText = content.substring(start);
                }
                // On the caret line the text before and after the caret is drawn separately, and
                // the character before the caret is drawn once more in the hint colour during the
                // multi-tap window.
                if (line == caretLine) {
                    if (caretOffset >= lineText.length()) {
                        cursorX = textFont.stringWidth(lineText) + 3;
                    } else {
                        cursorX = textFont.stringWidth(lineText.substring(0, caretOffset)) + 3;
                    }
                    if (caretOffset - 1 >= 0) {
                        g.drawString(lineText.substring(0, caretOffset - 1), 3, lineY + 2, 20);
                    }
                    if (caretOffset + 1 <= lineText.length()) {
                        g.drawString(lineText.substring(caretOffset, lineText.length()),
                                3 + textFont.stringWidth(lineText.substring(0, caretOffset)), lineY + 2, 20);
                    }
                    if (isWithinWindow(System.currentTimeMillis(), false) && focused && !hasFlag(524288)) {
                        g.setColor(ListScreen.hintColor);
                    }
                    if (caretOffset - 1 < lineText.length() && caretOffset - 1 >= 0) {
                        int charX = 3 + textFont.stringWidth(lineText.substring(0, caretOffset - 1));
                        g.drawChar(lineText.charAt(caretOffset - 1), charX, lineY + 2, 20);
                    }
                    // Caret at the start of an empty line: highlight the last character of the line above
                    if (line > scrollTop && isWithinWindow(System.currentTimeMillis(), false) && focused
                            && !hasFlag(524288) && caretOffset == 0 && MailTextUtils.isNullOrEmpty(lineText)) {
                        int previousLine = line - 1;
                        int previousStart = ((Integer) lineStarts.elementAt(previousLine)).intValue();
                        int previousEnd = -1;
                        if (previousLine + 1 < lineStarts.size()) {
                            previousEnd = ((Integer) lineStarts.elementAt(previousLine + 1)).intValue();
                        }
                        String previousText;
                        if (previousEnd > -1 && previousEnd < content.length()) {
                            previousText = content.substring(previousStart, previousEnd);
                        } else {
                            previousText = content.substring(previousStart);
                        }
                        if (previousText.length() > 0) {
                            g.setColor(ListScreen.hintColor);
                            int lastIndex = previousText.length() - 1;
                            int charX = 3 + textFont.stringWidth(previousText.substring(0, lastIndex));
                            g.drawChar(previousText.charAt(lastIndex), charX, lineY - (height + 2) + 2, 20);
                        }
                    }
                    g.setColor(ListScreen.textColor);
                } else {
                    g.drawString(lineText, 3, lineY + 2, 20);
                }
                lineY += height + 2;
                // Cleared so a later line never reuses the previous line's end.
                nextStart = -1;
            }
        }
        g.setColor(ListScreen.black);
        if (selectable && focused && caretOn) {
            // The caret's y follows from its line relative to `scrollTop`. Example: box top 20,
            // font height 14, caretLine 3 and scrollTop 1 give 20 + 2 + 2 × 16 = 54.
            int caretY = boxTop + 2 + (caretLine - scrollTop) * (height + 2);
            g.drawLine(cursorX, caretY, cursorX, caretY + textFont.getHeight());
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Shared base for the single-line field factories: kind 2, lowercase mode, a 700 ms item timer
     * and a 250 ms owner tick for caret blinking. The text here is truncated to the default limit
     * of 50.
     */
    private static FormItem newField(ListScreen owner, String title, String text, boolean selectable) {
        FormItem item = new FormItem(owner);
        item.labelColor = ListScreen.black;
        item.selectable = selectable;
        item.scrollsWithBody = true;
        item.fullWidth = true;
        item.title = title;
        item.setInputText(text);
        item.kind = 2;
        item.armTimer(700);
        owner.setTickPeriod(250);
        item.inputMode = 1;
        item.lastMode = -1;
        return item;
    }

    /**
     * The text is set a second time after `setMaxLength`, because the first call in `newField`
     * already truncated it to the default limit of 50.
     */
    public static FormItem createField(ListScreen owner, String title, String text, int flags, int maxLength) {
        FormItem item = newField(owner, title, text, true);
        item.setFlags(flags);
        item.setMaxLength(maxLength);
        item.setInputText(text);
        return item;
    }

    public static FormItem createField(ListScreen owner, String title, String text, int maxLength) {
        FormItem item = newField(owner, title, text, true);
        // Flag 131072 makes `setFlags` choose the digit mode.
        item.setFlags(131072);
        item.setMaxLength(maxLength);
        item.setInputText(text);
        return item;
    }

    public static FormItem createField(ListScreen owner, String title, String labelText, String text, int flags,
            int maxLength) {
        // Builds a kind 3 field and adds a small label drawn next to the title.
        FormItem item = createField(owner, title, text, flags, maxLength, true);
        item.labelText = labelText;
        return item;
    }

    /**
     * Builds the kind 3 field; a colon is appended to the title if missing.
     */
    public static FormItem createField(ListScreen owner, String title, String text, int flags, int maxLength,
            boolean selectable) {
        if (!title.endsWith(":")) {
            title = title + ":";
        }
        FormItem item = newField(owner, title, text, selectable);
        item.kind = 3;
        item.setFlags(flags);
        // With flag 524288 the field masks itself again after inactivity; an empty start text
        // clears the flag at once, so the first key is not treated as replacing existing text.
        if ((flags & 0x80000) == 524288) {
            item.autoMask = true;
            if (MailTextUtils.isNullOrEmpty(text)) {
                item.setFlag(524288, false);
            }
        }
        item.setMaxLength(maxLength);
        item.setInputText(text);
        item.scrollsWithBody = true;
        item.order = 0;
        return item;
    }

    /**
     * The row kind returns its first text part; the other kinds return `text`, or null if it was
     * never set.
     */
    public final String getInputText() {
        StringBuffer buffer;
        if ((buffer = kind == 9 ? rowTexts[0] : text) == null) {
            return null;
        }
        return buffer.toString();
    }

    /**
     * Hands editing to a native TextBox for the text kinds, except when flag 1 or 65536 is set.
     * Under that guard the constraints are TextField.INITIAL_CAPS_SENTENCE (2097152), or
     * TextField.NON_PREDICTIVE (524288) when flag 2 is set.
     */
    private void openTextBox() {
        if ((kind == 16 || kind == 2 || kind == 3) && !hasFlag(1) && !hasFlag(65536)) {
            int constraints = 2097152;
            if (!hasFlag(1) && !hasFlag(2)) {
                if (hasFlag(65536)) {
                    constraints = 589824;
                }
            } else {
                constraints = 524288;
            }
            if ((kind == 16 || kind == 2 || kind == 3) && !hasFlag(1) && !hasFlag(65536)) {
                activeTextBox = new TextBox(title, text.toString(), maxLength, constraints);
                int caretIndex;
                // `getCaretIndex` returns -1 when the caret lookup fails, and the insert is then
                // skipped.
                if ((caretIndex = getCaretIndex()) != -1) {
                    activeTextBox.insert("", caretIndex);
                }
                activeTextBox.addCommand(ListScreen.cmdOk);
                activeTextBox.addCommand(ListScreen.cmdCancel);
                activeTextBox.setCommandListener(this);
                // Idle handling is suspended while the TextBox is shown; `commandAction` clears it
                // when the box closes.
                AppController.suspendIdle();
                DisplayManager.show(new DisplayableScreen(activeTextBox));
            }
        }
    }

    /**
     * Flag 2097152 or 4194304 starts in mode 0 ("Abc"), otherwise flag 131072 starts in mode 3
     * (digits); without those the current mode is kept.
     */
    private void setFlags(int flags) {
        this.flags = flags;
        if (!hasFlag(2097152) && !hasFlag(4194304)) {
            if (hasFlag(131072)) {
                inputMode = 3;
            }
            return;
        }
        inputMode = 0;
    }

    /**
     * Values outside 1..999 fall back to 999, e.g. 0 or 1200 both give 999.
     */
    private int setMaxLength(int length) {
        if (length > 0 && length <= 999) {
            maxLength = length;
        } else {
            maxLength = 999;
        }
        return maxLength;
    }

    /**
     * Replaces the content and drops the cached fitted text. The row kind writes its first part
     * instead of `text`, and a null value gives an empty text.
     */
    private void setTextValue(String value) {
        if (kind != 9) {
            if (value == null) {
                text = new StringBuffer();
            } else {
                text = new StringBuffer(value);
            }
            truncatedText = null;
            return;
        }
        if (value == null) {
            rowTexts[0] = new StringBuffer();
        } else {
            rowTexts[0] = new StringBuffer(value);
        }
        fittedRowTexts[0] = null;
    }

    /**
     * `value` must not be null, since its length is read first. Text longer than `maxLength` is
     * cut, and the caret goes to the end of the text; the multi-line kind rewraps first.
     */
    public final void setInputText(String value) {
        if (value.length() > maxLength) {
            text = new StringBuffer(value.substring(0, maxLength));
        } else {
            setTextValue(value);
        }
        caretX = (text.length() == 0 ? 0 : textFont.stringWidth(text.toString())) + 3;
        caretOffset = text.length();
        if (kind == 16) {
            wrapLines(0);
            moveCaretToEnd();
        }
        owner.notifyItemChanged(this, true);
    }

    /**
     * Builds a choice group. Labels are required and `iconIds` must hold the unchecked and checked
     * icons, since the option width is taken from the first icon and painting uses both.
     */
    public static FormItem createChoiceGroup(ListScreen owner, String title, int type, String[] labels,
            int[] iconIds) {
        if (labels == null) {
            throw new IllegalArgumentException("Illegal to create empty ChoiceGroup");
        }
        FormItem group = new FormItem(owner);
        group.selectable = true;
        group.scrollsWithBody = true;
        group.fullWidth = true;
        group.title = title;
        group.choiceType = type;
        group.choiceLabels = labels;
        group.iconIds = iconIds;
        group.choiceSelected = new boolean[labels.length];
        group.kind = 5;
        group.choiceBounds = new int[group.choiceLabels.length][2];
        int fieldWidth = group.getFieldWidth();
        // The title is wrapped to the same width as the options, one string per line.
        String[] wrapped = TextWrap.wrap(group.title, group.textFont, fieldWidth);
        group.titleLines = new String[wrapped.length];
        for (int i = 0; i < wrapped.length; i++) {
            group.titleLines[i] = new String(wrapped[i]);
        }
        fieldWidth = group.getFieldWidth();
        group.choiceOptionLines = new String[labels.length][];
        for (int i = 0; i < labels.length; i++) {
            group.choiceOptionLines[i] = TextWrap.wrap(labels[i], group.textFont, fieldWidth);
        }
        return group;
    }

    /**
     * Returns the first checked option, or -1 when none is checked.
     */
    public final int getSelectedIndex() {
        for (int i = 0; i < choiceSelected.length; i++) {
            if (choiceSelected[i]) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isChoiceSelected(int index) {
        return choiceSelected[index];
    }

    /**
     * `states` must be at least as long as the option list.
     */
    public final void setChoiceStates(boolean[] states) {
        for (int i = 0; i < choiceSelected.length; i++) {
            choiceSelected[i] = states[i];
        }
    }

    public final void setAlignment(short value) {
        alignment = value;
    }

    /**
     * An index out of range does not fail: it checks the first option, but only when nothing else
     * is checked.
     */
    public final void setChoiceSelected(int index, boolean selected) {
        if (index >= 0 && index < choiceSelected.length) {
            choiceSelected[index] = selected;
            selectedIndex = index;
        } else if (getSelectedIndex() < 0) {
            choiceSelected[0] = true;
            selectedIndex = 0;
        }
    }

    /**
     * Not attached to an owner; it is positioned at (1, 2) with left-aligned text and image and
     * shows its text in the selection colour.
     */
    public static FormItem createCaptionIcon(ListScreen owner, int imageId, String text, int align, int spacing,
            boolean focusable) {
        FormItem item = new FormItem(null);
        item.selectable = false;
        item.scrollsWithBody = false;
        item.fullWidth = false;
        item.imageId = imageId;
        item.setTextValue(text);
        item.kind = 6;
        item.sharedPopup = true;
        item.x = 1;
        item.y = 2;
        item.frameCount = 1;
        item.frameIndex = 0;
        item.textAlign = 4;
        item.imageAlign = 4;
        item.imageSpacing = 0;
        item.highlightText = true;
        return item;
    }

    /**
     * Non-selectable centred image with optional text.
     */
    public static FormItem createIconItem(ListScreen owner, int imageId, String text, boolean focusable) {
        FormItem item = new FormItem(owner);
        item.selectable = false;
        item.scrollsWithBody = focusable;
        item.fullWidth = true;
        item.imageId = imageId;
        item.setTextValue(text);
        item.kind = 6;
        item.textAlign = 1;
        item.imageAlign = 1;
        return item;
    }

    /**
     * Selectable image that swaps to `focusedImageId` while focused.
     */
    public static FormItem createImageButton(ListScreen owner, int imageId, int focusedImageId, boolean focusable) {
        FormItem item = new FormItem(owner);
        item.selectable = true;
        item.scrollsWithBody = true;
        item.fullWidth = true;
        item.imageId = imageId;
        item.focusedImageId = focusedImageId;
        item.setTextValue("");
        item.kind = 6;
        item.textAlign = 1;
        item.imageAlign = 1;
        return item;
    }

    /**
     * Sets both text and image to the left anchor (4) with no image offset.
     */
    public final void setLeftAligned(int value) {
        int left = 4;
        textAlign = left;
        imageAlign = left;
        imageX = 0;
    }

    /**
     * Selectable centred image with text that sends `command` to `callback` on key -5; `text` must
     * not be null.
     */
    public static FormItem createCommandItem(ListScreen owner, ItemCallback callback, Command command, int imageId,
            String text, int align, boolean focusable) {
        FormItem item = new FormItem(owner);
        item.selectable = true;
        item.scrollsWithBody = true;
        item.fullWidth = true;
        item.imageAlign = 1;
        item.imageId = imageId;
        item.text = new StringBuffer(text);
        item.kind = 7;
        item.callbackCommand = command;
        item.callback = callback;
        item.frameCount = 1;
        item.frameIndex = 0;
        return item;
    }

    /**
     * The caption is split into line-fitted pieces; the first piece becomes the line above the
     * gauge's centre text and the second the one below, and any further pieces are dropped.
     */
    public static FormItem createProgress(ListScreen owner, short progress, String caption) {
        FormItem item = new FormItem(owner);
        item.selectable = false;
        item.scrollsWithBody = false;
        item.fullWidth = true;
        item.progressHidden = false;
        item.kind = 8;
        item.order = 1;
        item.progress = progress;
        Widget[] parts;
        if ((parts = createLinksWithWidth(owner, caption, false, false, -1, false, 0, false)) != null) {
            if (parts.length > 0) {
                item.topText = ((LinkField) parts[0]).text.toString();
            }
            if (parts.length > 1) {
                item.bottomText = ((LinkField) parts[1]).text.toString();
            }
        }
        return item;
    }

    public final short getProgress() {
        return progress;
    }

    public final void setProgressLocked(boolean locked) {
        progressLocked = locked;
    }

    public final void setProgressTextHidden(boolean hidden) {
        progressTextHidden = hidden;
    }

    /**
     * The value is clamped to 0..100 and ignored while locked; the caption is still replaced. The
     * owner may be null, in which case no repaint is requested.
     */
    public final void setProgress(short value, String caption) {
        if (!progressLocked) {
            progress = value;
            if (progress < 0) {
                progress = 0;
            }
            if (progress > 100) {
                progress = 100;
            }
        }
        Widget[] parts;
        if (caption != null && owner != null
                && (parts = createLinksWithWidth(owner, caption, false, false, -1, false, 0, false)) != null) {
            if (parts.length > 0) {
                topText = ((LinkField) parts[0]).text.toString();
            } else {
                topText = null;
            }
            // A caption that gives only one piece clears the second line.
            if (parts.length > 1) {
                bottomText = ((LinkField) parts[1]).text.toString();
            } else {
                bottomText = null;
            }
        }
        if (owner != null) {
            owner.notifyItemChanged(this, false);
        }
    }

    /**
     * Single-text row without an image, with the text left-aligned (anchor 4) and marquee enabled.
     */
    public static FormItem createRow(ListScreen owner, String text) {
        return createRow(owner, new String[]{text}, new int[]{-1}, new int[]{0}, true, true, (short) 4);
    }

    public static FormItem createRow(ListScreen owner, int color, String text) {
        FormItem item = createRow(owner, new String[]{text}, new int[]{-1}, new int[]{0}, true, true, (short) 4);
        item.textColorOverride = color;
        return item;
    }

    public static FormItem createRow(ListScreen owner, String[] texts, int[] imageIds, int[] partTypes,
            boolean marquee, boolean wrap, short alignment, int color) {
        FormItem item = createRow(owner, texts, imageIds, partTypes, marquee, wrap, alignment);
        item.textColorOverride = color;
        return item;
    }

    public static FormItem createRow(ListScreen owner, String[] texts, int[] imageIds, int[] partTypes,
            boolean marquee, boolean wrap, short alignment, int[] columnWidths) {
        FormItem item = createRow(owner, texts, imageIds, partTypes, marquee, wrap, alignment);
        item.columnWidths = columnWidths;
        return item;
    }

    /**
     * The first image id is also stored as the item's image. Marquee rows start a 200 ms timer
     * that `onTimer` drives.
     */
    public static FormItem createRow(ListScreen owner, String[] texts, int[] imageIds, int[] partTypes,
            boolean marquee, boolean wrap, short alignment) {
        FormItem item = new FormItem(owner);
        item.selectable = true;
        item.scrollsWithBody = true;
        item.fullWidth = true;
        item.kind = 9;
        item.rowTexts = new StringBuffer[texts.length];
        item.fittedRowTexts = null;
        for (int i = 0; i < item.rowTexts.length; i++) {
            item.rowTexts[i] = new StringBuffer(texts[i]);
        }
        item.rowImageIds = imageIds;
        item.rowPartTypes = partTypes;
        item.imageGap = 0;
        item.imageId = imageIds[0];
        item.alignment = alignment;
        // Marquee rows arm their timer right away.
        if (marquee) {
            item.marquee = marquee;
            item.armed = true;
            item.timeoutMs = 200;
            item.restartTimer();
        }
        // A row with the text "-" is drawn as a separator line
        if (item.rowTexts[0].toString().equals("-")) {
            item.selectable = false;
        }
        return item;
    }

    public final void setSelectedColor(int color) {
        selectedColor = color;
    }

    public final void setRowFont(Font font) {
        rowFont = font;
    }

    public final void setImageGap(int gap) {
        imageGap = gap;
    }

    /**
     * Presets the cached size, so `recalcSize` never runs for this spacer and the width stays
     * Integer.MAX_VALUE.
     */
    public static FormItem createVerticalSpace(ListScreen owner, int height, boolean focusable) {
        FormItem item = new FormItem(owner);
        item.cachedHeight = height;
        item.cachedWidth = Integer.MAX_VALUE;
        item.selectable = false;
        item.armed = false;
        item.kind = 18;
        item.scrollsWithBody = focusable;
        item.fullWidth = true;
        item.lineBreak = true;
        return item;
    }

    /**
     * The strip measures its height from the selected-tab icon and asks the owner for a 250 ms
     * tick for its arrow reset.
     */
    public static FormItem createImageStrip(ListScreen owner, String[] labels, int selectedIconId, int normalIconId) {
        FormItem strip = new FormItem(owner);
        strip.selectable = false;
        strip.scrollsWithBody = false;
        strip.fullWidth = true;
        strip.kind = 17;
        strip.imageLabels = labels;
        strip.selectedIconId = selectedIconId;
        strip.normalIconId = normalIconId;
        strip.armed = false;
        owner.setTickPeriod(250);
        return strip;
    }

    /**
     * Draws as many tabs as fit, scrolling the window of visible tabs to follow the selection,
     * with arrows at the ends and a separator line on both sides.
     */
    private void paintImageStrip(Graphics g) {
        Image normal = MailTextUtils.getIcon(normalIconId);
        Image selected = MailTextUtils.getIcon(selectedIconId);
        int screenWidth = DisplayManager.getCanvasWidth();
        // The arrows are 8 px high and centred on the selected-tab icon.
        int arrowY = (selected.getHeight() - 8) / 2;
        if (!scrollLocked) {
            if (imageIndex > 0) {
                paintArrow(g, (short) -1, 0, arrowY);
            }
        }
        int padding = 4 + stripPadding;
        int doublePadding = padding << 1;
        int stripWidth = screenWidth - doublePadding;
        int tabWidth = normal.getWidth();
        int tabCount;
        // If more tabs fit than exist, the strip shrinks to the tab count. Example: screen 240
        // with 5 px padding gives 230 px, and 50 px tabs give 4 slots; with 3 labels the strip
        // becomes 3 × 50 + 10 = 160 px.
        if ((tabCount = stripWidth / tabWidth) > imageLabels.length) {
            stripWidth = (tabCount = imageLabels.length) * tabWidth + doublePadding;
        }
        // Moving right keeps the selection in the last visible slot. Example: 4 slots, 10 labels,
        // index 5 and firstVisible 0 give firstVisible 2, showing tabs 2 to 5.
        if (imageIndex >= firstVisible + tabCount - 1) {
            firstVisible = (short) (imageIndex - tabCount + 1);
            if (firstVisible + tabCount > imageLabels.length) {
                firstVisible--;
            }
            if (firstVisible > imageLabels.length - 1) {
                firstVisible = (short) (imageLabels.length - 1);
            }
        }
        // Moving left keeps one tab before the selection visible when possible; index 0 pins the
        // window to the start.
        if (imageIndex <= firstVisible) {
            firstVisible = (short) (imageIndex - 1);
            if (firstVisible < 0) {
                firstVisible = 0;
            }
        }
        if (!scrollLocked && imageIndex < imageLabels.length - 1) {
            paintArrow(g, (short) 1, padding + stripWidth, arrowY);
        }
        // Centres the tabs in the strip; the extra pixel matches the per-tab +1 shift used for the
        // text clip.
        int tabX = padding + (stripWidth - tabCount * tabWidth) / 2;
        tabX++;
        int textOffset = tabWidth / 2 - 1;
        int textY = (cachedHeight - textFont.getHeight()) / 2 + 3;
        int lineY = selected.getHeight() - 1;
        g.setFont(textFont);
        g.setColor(ListScreen.separatorColor);
        g.drawLine(0, lineY, tabX, lineY);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        for (int i = 0; i < tabCount; i++) {
            g.drawImage(imageIndex == firstVisible + i ? selected : normal, tabX, 0, 20);
            tabX++;
            // Each label is clipped and truncated with a "." suffix to the tab width less
            // `tabTextMargin`, then centred on the tab.
            g.setClip(tabX, 0, tabWidth - tabTextMargin, g.getClipHeight());
            g.drawString(ListScreen.truncateTextWith(textFont, imageLabels[firstVisible + i], tabWidth - tabTextMargin,
                    "."), tabX + textOffset - 1, textY, 17);
            tabX--;
            tabX += tabWidth;
            g.setClip(clipX, clipY, clipWidth, g.getClipHeight());
        }
        g.drawLine(tabX - 1, lineY, g.getClipWidth(), lineY);
    }

    /**
     * Draws a 4 × 8 triangle pointing left for -1 and right otherwise; the arrow matching the last
     * move uses the accent colour. The caller's colour is restored afterwards.
     */
    private void paintArrow(Graphics g, short direction, int left, int top) {
        int tipX = direction == -1 ? left : left + 4;
        int tipY = top + 4;
        int baseX = direction == -1 ? left + 4 : left;
        int baseTop = top;
        int baseBottom = top + 8;
        int color = g.getColor();
        if (imageDirection == direction) {
            g.setColor(ListScreen.accentColor);
        } else {
            g.setColor(ListScreen.arrowIdle);
        }
        g.fillTriangle(tipX, tipY, baseX, baseTop, baseX, baseBottom);
        g.setColor(color);
    }

    public final short getImageIndex() {
        return imageIndex;
    }

    public final void setImageIndex(short index) {
        imageIndex = index;
    }

    /**
     * Inserts one character at the caret unless the text is full. The multi-line kind converts the
     * caret to an absolute index, rewraps from the caret line and moves the caret forward.
     */
    private void insertChar(char c) {
        if (text.length() >= maxLength) {
            return;
        }
        int index = caretOffset;
        if (kind == 16) {
            index = ((Integer) lineStarts.elementAt(caretLine)).intValue() + caretOffset;
        }
        if (caretOffset == text.length()) {
            text.append(c);
        } else {
            text.insert(index, c);
        }
        if (kind == 16) {
            wrapLines(caretLine);
            moveCaret(-4, false);
            return;
        }
        caretOffset++;
        caretX = textFont.stringWidth(text.toString().substring(0, caretOffset)) + 3;
    }

    /**
     * Removes the character before the caret; returns false at the start of the text. When a
     * suffix hint no longer fits behind the text, the hint offset is set so it stays visible.
     */
    private boolean deleteChar() {
        if (caretOffset > 0) {
            caretX = textFont.stringWidth(text.toString().substring(0, --caretOffset)) + 3;
            text.deleteCharAt(caretOffset);
            int textWidth = text == null ? 0 : textFont.stringWidth(text.toString());
            if (!MailTextUtils.isNullOrEmpty(suffixHint) && textWidth + textFont.stringWidth(suffixHint) + 3 > fieldWidth
                    && caretX > fieldWidth) {
                hintOffset = textFont.stringWidth(suffixHint) + 3;
            } else {
                hintOffset = 0;
            }
            return true;
        }
        return false;
    }

    private void moveCaretLeft() {
        if (caretOffset > 0) {
            caretX = textFont.stringWidth(text.toString().substring(0, --caretOffset)) + 3;
        }
    }

    private void moveCaretRight() {
        if (caretOffset < text.length()) {
            caretOffset++;
            caretX = textFont.stringWidth(text.toString().substring(0, caretOffset)) + 3;
        }
    }

    /**
     * With `reset`, picks the default mode from the flags: 262144 gives digits, 4194304 gives
     * "Abc" and unlocks, any other setting gives lowercase. Without it, cycles to the next allowed
     * mode, wrapping to the start.
     */
    private void switchInputMode(boolean reset) {
        if (reset) {
            if (hasFlag(262144)) {
                inputMode = 3;
            } else if (hasFlag(4194304)) {
                inputMode = 0;
                modeLocked = false;
            } else {
                inputMode = 1;
            }
        } else {
            boolean[] allowed = new boolean[8];
            for (int i = 0; i < inputCharSetCount; i++) {
                allowed[i] = true;
            }
            // Flag 4 or 131072 allows only mode 3; flag 2, 1 or 65536 excludes modes 0 and 4.
            if (!hasFlag(4) && !hasFlag(131072)) {
                if (hasFlag(2) || hasFlag(1) || hasFlag(65536)) {
                    allowed[0] = false;
                    allowed[4] = false;
                }
            } else {
                for (int i = 0; i < allowed.length; i++) {
                    allowed[i] = false;
                }
                allowed[3] = true;
            }
            // Example: from mode 3 with flag 2, modes 4 and 5 are skipped and the search wraps
            // past the excluded mode 0 to mode 1. If nothing up to the previous mode is allowed,
            // an exception is thrown.
            int previousMode = inputMode;
            inputMode++;
            while (!allowed[inputMode] && inputMode < inputCharSetCount) {
                inputMode++;
            }
            if (inputMode >= inputCharSetCount) {
                inputMode = 0;
                while (!allowed[inputMode] && inputMode <= previousMode) {
                    inputMode++;
                }
                if (inputMode > previousMode) {
                    throw new IllegalStateException(getClass().getName()
                            + ".switchInputMode(): All input modes in allowableInputModes[] were set to false!");
                }
            }
        }
        lastMode = -1;
    }

    /**
     * Central text-entry key handler. Digit and '#' keys insert characters using the multi-tap
     * cycle; other keys move the caret, delete, switch mode or open the native TextBox. It then
     * records key timing and notifies the owner.
     */
    private boolean handleKeyInput(int keyCode, boolean repeated) {
        boolean changed = false;
        long now = System.currentTimeMillis();
        int previousLength = text.length();
        int lineStart = 0;
        int index;
        int previousOffset = index = caretOffset;
        boolean multiTapPending = false;
        showLastChar = true;
        // For kind 3 key -6 is never consumed here, so it stays available to the caller.
        if (kind == 3 && keyCode != -8 && keyCode == -6) {
            return false;
        }
        revealPassword = false;
        lastCharTime = -1L;
        if (kind == 16) {
            // In the multi-line editor `index` becomes the absolute caret position in `text`.
            index = (lineStart = ((Integer) lineStarts.elementAt(caretLine)).intValue()) + caretOffset;
        }
        // A digit pressed within the last second is still open for replacement, so a following
        // left or right key only ends that cycle instead of moving the caret.
        if (lastKeyCode - 48 >= 0 && lastKeyCode - 48 < keySymbolTable.length && isWithinWindow(now, false)) {
            multiTapPending = true;
        }
        char[] symbols;
        boolean handled;
        // `getKeySymbols` returns symbols for digit keys and '#'; '*' and navigation keys fall
        // through to the branches below. With flag 33554432 set, no character is inserted.
        if ((symbols = getKeySymbols(keyCode - 48)) != null && !hasFlag(33554432)) {
            // With flag 524288 the first typed character replaces the whole text and the flag is
            // cleared.
            if (hasFlag(524288)) {
                setFlag(524288, false);
                caretOffset = 0;
                caretX = 3;
                text.setLength(0);
            }
            int[] indices = null;
            if (keyCode != 42 && keyCode != 35) {
                // Digit mode restricts each key to its digit list and mode 4 opens the native
                // TextBox instead of typing; the letter modes use the first list, where null means
                // every symbol of the key.
                if (inputMode == 3) {
                    indices = keyModeTable[keyCode - 48][2];
                } else {
                    if (inputMode == 4) {
                        openTextBox();
                        return true;
                    }
                    indices = keyModeTable[keyCode - 48][0];
                }
            }
            // The single-line kinds rebuild the index list without the position of a newline
            // symbol, if the cycle contains one.
            if (kind != 16) {
                if (indices != null) {
                    int newlineAt = -1;
                    for (int k = 0; k < indices.length; k++) {
                        if (symbols[indices[k]] == '\n') {
                            newlineAt = k;
                            break;
                        }
                    }
                    if (newlineAt != -1) {
                        indices = new int[indices.length - 1];
                        for (int k = 0; k < indices.length; k++) {
                            if (k < newlineAt) {
                                indices[k] = k;
                            } else if (k > newlineAt) {
                                indices[k] = k + 1;
                            }
                        }
                    }
                } else {
                    int newlineAt = -1;
                    for (int k = 0; k < symbols.length; k++) {
                        if (symbols[k] == '\n') {
                            newlineAt = k;
                            break;
                        }
                    }
                    if (newlineAt != -1) {
                        indices = new int[symbols.length - 1];
                        for (int k = 0; k < indices.length; k++) {
                            if (k < newlineAt) {
                                indices[k] = k;
                            } else if (k > newlineAt) {
                                indices[k] = k + 1;
                            }
                        }
                    }
                }
            }
            int cycleLength = indices != null ? indices.length : symbols.length;
            handled = true;
            // The same key again within 1 s, or a held key, deletes the character typed last and
            // types the next one in the cycle. Example: on key 2 in lowercase, a second press
            // turns 'a' into 'b', and a fourth press wraps back to 'a'.
            if (cycleLength > 1 && lastKeyCode == keyCode && (repeated || isWithinWindow(now, false))) {
                // Same key again within the multi-tap window: replace the last character
                if (kind != 16) {
                    deleteChar();
                } else {
                    if (index - 1 >= 0) {
                        text.deleteCharAt(index - 1);
                    }
                    moveCaret(-3, false);
                    index = lineStart + caretOffset;
                }
                // A held key resets to the first entry of the digit list, so holding 5 turns the
                // pending 'j' into '5'.
                if (repeated) {
                    repeatCount = 0;
                    if (keyCode != 42 && keyCode != 35) {
                        cycleLength = (indices = keyModeTable[keyCode - 48][2]).length;
                    }
                } else {
                    repeatCount++;
                    if (cycleLength == repeatCount) {
                        repeatCount = 0;
                    }
                }
            } else {
                repeatCount = 0;
                // In "Abc" mode the first letter is typed uppercase. The next different key, or a
                // press after the window, switches back to lowercase and remembers mode 0 in
                // `lastMode`.
                if (inputMode == 0) {
                    if (shiftCount > 0) {
                        if (lastKeyCode != keyCode || !isWithinWindow(now, hasFlag(589824))) {
                            shiftCount = 0;
                            updateCapsMode(false);
                            symbols = getKeySymbols(keyCode - 48);
                        }
                    } else {
                        shiftCount++;
                        updateCapsMode(true);
                        symbols = getKeySymbols(keyCode - 48);
                    }
                } else if (lastMode == 0 && !hasFlag(589824) && text.length() > 0 && caretOffset > 0
                        && ".!?\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd".indexOf(text.charAt(caretOffset - 1)) > -1) {
                    shiftCount++;
                    updateCapsMode(true);
                    symbols = getKeySymbols(keyCode - 48);
                }
            }
            // A full text or an empty cycle consumes the key without typing.
            if (text.length() >= maxLength || cycleLength < 1) {
                return true;
            }
            if (kind == 16) {
                // The multi-line kind inserts at the absolute index, rewraps from the caret line
                // and steps the caret forward; `skipFirst` covers a character that wrapped onto
                // the next line.
                char c = indices != null ? symbols[indices[repeatCount]] : symbols[repeatCount];
                if (text.length() < maxLength) {
                    if (index >= text.length()) {
                        text.append(c);
                    } else {
                        text.insert(index, c);
                    }
                }
                wrapLines(caretLine);
                moveCaret(-4, true);
            } else {
                insertChar(indices != null ? symbols[indices[repeatCount]] : symbols[repeatCount]);
            }
            changed = true;
            // The caret is hidden while the new character is shown highlighted.
            caretOn = false;
        } else if (kind != 2 && kind != 3 && kind != 4) {
            handled = true;
            repeatCount = 0;
            switch (keyCode) {
                case -8:
                    if (index - 1 >= 0) {
                        text.deleteCharAt(index - 1);
                        changed = true;
                    }
                    // A text holding just one newline is emptied completely by backspace.
                    if (index == 1 && text.length() == 1 && text.charAt(0) == '\n') {
                        text.deleteCharAt(0);
                        changed = true;
                    }
                    if (changed) {
                        // The caret moves back on the old layout first; `wrapLines` then clamps it
                        // into the new one.
                        moveCaret(-3, false);
                        wrapLines(caretLine);
                        if (scrollTop > caretLine) {
                            scrollTop = caretLine;
                        }
                    }
                    if (repeated) {
                        handled = true;
                    } else {
                        handled = changed;
                    }
                    caretOn = true;
                    break;
                case -4:
                    if (multiTapPending) {
                        repeatCount = 0;
                    } else {
                        moveCaret(-4, false);
                    }
                    caretOn = true;
                    break;
                case -3:
                    if (multiTapPending) {
                        repeatCount = 0;
                    } else {
                        moveCaret(-3, false);
                    }
                    caretOn = true;
                    break;
                case -2: {
                    // Moves down one line; on the last line the key is left unhandled. On the new
                    // last line the caret goes to the end of its text, otherwise its offset is
                    // kept within the line.
                    caretLine++;
                    if (caretLine >= lineStarts.size()) {
                        caretLine--;
                        handled = false;
                        break;
                    }
                    if (caretLine >= scrollTop + visibleRows) {
                        scrollTop++;
                    }
                    caretOn = true;
                    int end;
                    if (caretLine < lineStarts.size() - 1) {
                        end = ((Integer) lineStarts.elementAt(caretLine + 1)).intValue();
                    } else {
                        int currentStart = ((Integer) lineStarts.elementAt(caretLine)).intValue();
                        end = text.toString().substring(currentStart).length();
                    }
                    int start = ((Integer) lineStarts.elementAt(caretLine)).intValue();
                    caretOffset = end - (index > end ? start : 0);
                    if (caretLine == lineStarts.size() - 1) {
                        caretOffset = end;
                        break;
                    }
                    if (caretOffset > end - start) {
                        caretOffset = end - ((Integer) lineStarts.elementAt(caretLine)).intValue();
                    }
                    break;
                }
                case -1: {
                    caretLine--;
                    if (caretLine < 0) {
                        caretLine++;
                        handled = false;
                        break;
                    }
                    if (scrollTop > caretLine) {
                        scrollTop = caretLine;
                    }
                    caretOn = true;
                    int lineEnd = ((Integer) lineStarts.elementAt(caretLine + 1)).intValue() - 1;
                    if (index > lineEnd) {
                        caretOffset = lineEnd - ((Integer) lineStarts.elementAt(caretLine)).intValue() + 1;
                    }
                    break;
                }
                case 42:
                    // '*' locks the chosen mode so it is not reset automatically at the text
                    // start.
                    modeLocked = true;
                    switchInputMode(false);
                    break;
                case 10000:
                    openTextBox();
                    break;
                default:
                    handled = false;
                    break;
            }
            // Each line keeps its trailing newline, so a caret after it is moved before it.
            // Example: line "ab\n" with offset 3 becomes offset 2.
            if (caretOffset > 0) {
                int start = ((Integer) lineStarts.elementAt(caretLine)).intValue();
                if (text.charAt(start + caretOffset - 1) == '\n') {
                    caretOffset--;
                }
            } else {
                caretOffset = 0;
            }
            if (handled) {
                restartTimer();
            }
        } else {
            // Navigation for the single-line kinds 2 and 3.
            handled = true;
            repeatCount = 0;
            switch (keyCode) {
                case -8:
                    caretOn = true;
                    showLastChar = false;
                    if (text.length() > 0 && !hasFlag(33554432)) {
                        // With flag 524288, backspace clears the whole text instead of one
                        // character.
                        if (hasFlag(524288)) {
                            setFlag(524288, false);
                            caretOffset = 0;
                            caretX = 3;
                            text.setLength(0);
                            changed = true;
                        } else {
                            changed = deleteChar();
                            caretOn = false;
                        }
                    }
                    if (text.length() <= 0 && !modeLocked && !hasFlag(524288)) {
                        switchInputMode(true);
                    }
                    // A held backspace reports handled even when nothing was left to delete.
                    if (repeated) {
                        handled = true;
                        break;
                    }
                    handled = changed;
                    break;
                case -4:
                    if (text != null && text.length() > 0) {
                        if (multiTapPending) {
                            repeatCount = 0;
                        } else if (!MailTextUtils.isNullOrEmpty(suffixHint) && caretOffset >= text.length()) {
                            if (hintEnd > fieldWidth) {
                                hintOffset += textFont.charWidth(suffixHint.charAt(0));
                            } else {
                                hintOffset = 0;
                                moveCaretRight();
                            }
                        } else {
                            moveCaretRight();
                        }
                        caretOn = true;
                        // Moving the caret in a masked field briefly reveals its text.
                        revealPassword = hasFlag(65536);
                        restartTimer();
                        break;
                    }
                    handled = false;
                    break;
                case -3:
                    if (text != null && text.length() > 0) {
                        if (multiTapPending) {
                            repeatCount = 0;
                        } else if (!MailTextUtils.isNullOrEmpty(suffixHint) && hintOffset > 0
                                && caretX < hintOffset + 6) {
                            hintOffset -= textFont.charWidth(suffixHint.charAt(0));
                            if (hintOffset < 0) {
                                hintOffset = 0;
                            }
                        } else {
                            moveCaretLeft();
                        }
                        caretOn = true;
                        revealPassword = hasFlag(65536);
                        restartTimer();
                        break;
                    }
                    handled = false;
                    break;
                case 42:
                    modeLocked = true;
                    switchInputMode(false);
                    break;
                case 10000:
                    if (!hasFlag(33554432)) {
                        openTextBox();
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        // The keys -7, -6 and -5 do not restart the multi-tap window or the auto-mask countdown.
        if (keyCode != -7 && keyCode != -6 && keyCode != -5) {
            lastKeyTime = now;
            lastInputTime = now;
        }
        // Recorded for every key, so the next press can tell a repeat from a new key.
        lastKeyCode = keyCode;
        // The owner's menu is refreshed only when the text becomes empty or non-empty, or the
        // caret reaches or leaves the start.
        if (previousLength == 0 && text.length() > 0 || previousLength > 0 && text.length() == 0
                || caretOffset == 0 && previousOffset > 0 || previousOffset == 0 && caretOffset > 0) {
            owner.refreshMenu(true);
        }
        owner.notifyItemChanged(this, changed);
        return handled;
    }

    /**
     * Returns the absolute caret index for kinds 16 and 2, 0 for other kinds, and -1 if the lookup
     * throws.
     */
    private int getCaretIndex() {
        int index = 0;
        try {
            if (kind == 16) {
                index = ((Integer) lineStarts.elementAt(caretLine)).intValue() + caretOffset;
            } else if (kind == 2) {
                index = caretOffset;
            }
        } catch (Exception e) {
            index = -1;
        }
        return index;
    }

    /**
     * Moves the caret one position back (-3) or forward (any other value) through the wrapped
     * lines, scrolling the visible window along.
     */
    private void moveCaret(int direction, boolean skipFirst) {
        // A caret line past the last line is first clamped to the end of the last line, without
        // moving.
        if (caretLine >= lineStarts.size()) {
            caretLine = lineStarts.size() - 1;
            caretOffset = text.toString().substring(((Integer) lineStarts.elementAt(caretLine)).intValue()).length();
            return;
        }
        int lineStart = ((Integer) lineStarts.elementAt(caretLine)).intValue();
        if (direction == -3) {
            caretOffset--;
            if (caretOffset < 0) {
                caretLine--;
                if (caretLine < 0) {
                    caretLine = 0;
                    caretOffset = 0;
                    scrollTop = 0;
                    return;
                }
                int previousStart = ((Integer) lineStarts.elementAt(caretLine)).intValue();
                caretOffset = ((Integer) lineStarts.elementAt(caretLine + 1)).intValue() - previousStart - 1;
                if (caretOffset < 0) {
                    caretOffset = 0;
                } else if (previousStart + caretOffset > text.length()) {
                    caretOffset = text.length() - previousStart;
                }
                // When scrolling up, one line above the caret stays visible where possible.
                if (scrollTop >= caretLine) {
                    scrollTop = caretLine - 1;
                }
                if (scrollTop < 0) {
                    scrollTop = 0;
                }
            }
        } else {
            caretOffset++;
            if (caretLine + 1 < lineStarts.size()) {
                int lineEnd = ((Integer) lineStarts.elementAt(caretLine + 1)).intValue() - 1;
                // Stepping past the line end goes to the start of the next line; after an insert
                // (`skipFirst`) it goes just past that line's first character, if the text reaches
                // that far.
                if (lineStart + caretOffset > lineEnd) {
                    caretOffset = 0;
                    caretLine++;
                    if (skipFirst && text.length() > lineEnd + 1) {
                        caretOffset++;
                    }
                }
            } else {
                // On the last line the caret is clamped to the line length.
                String lineText = text.toString().substring(((Integer) lineStarts.elementAt(caretLine)).intValue());
                if (caretOffset > lineText.length()) {
                    caretOffset = lineText.length();
                }
            }
            if (caretLine >= scrollTop + visibleRows) {
                scrollTop++;
            }
        }
    }

    /**
     * Paints the kind 3 field: title with an optional icon or small label beside it, mode
     * indicator, box, and text that is masked, scrolled and extended by a suffix hint.
     */
    private void paintTextField(Graphics g, boolean focused) {
        boolean stillFocused = wasFocused && focused;
        wasFocused = focused;
        int margin = 3;
        int tagX = 3;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, g.getClipY(), g.getClipWidth(), g.getClipHeight());
        // The label row is as tall as the taller of the label font and the icon.
        int labelHeight = imageId != -2
                ? Math.max(labelFont.getHeight(), MailTextUtils.getIcon(imageId).getHeight())
                : labelFont.getHeight();
        if (title != null) {
            g.setColor(labelColor);
            g.setFont(labelFont);
            g.drawString(title, 3, 2, 20);
            tagX = 3 + (labelFont.stringWidth(title) + 5);
            margin = 2;
        }
        if (imageId != -2) {
            g.drawImage(MailTextUtils.getIcon(imageId), tagX, 2 + labelHeight / 2, 6);
        } else if (!MailTextUtils.isNullOrEmpty(labelText)) {
            Font font = g.getFont();
            // The small label uses the current font's face and style at Font.SIZE_SMALL (8),
            // centred vertically in the label row.
            Font smallFont = Font.getFont(font.getFace(), font.getStyle(), 8);
            g.setFont(smallFont);
            int spare = labelHeight - smallFont.getHeight();
            int tagY = spare > 0 ? spare / 2 : 0;
            g.drawString(labelText, tagX, 2 + tagY, 20);
            g.setFont(font);
        }
        int boxY = 2 + (labelHeight + 2);
        if (selectable && focused && !hasFlag(33554432)) {
            char[] modeChars = new char[0];
            if (inputCharSetCount > 0) {
                g.setFont(textFont);
                if (inputMode < inputCharSets.length) {
                    modeChars = inputCharSets[inputMode];
                }
                int modeWidth = textFont.charsWidth(modeChars, 0, modeChars.length);
                g.setColor(ListScreen.caretBg);
                g.fillRoundRect(g.getClipWidth() - modeWidth - margin - 1, boxY - textFont.getHeight() - 1,
                        modeWidth + 1, textFont.getHeight() + 1, 2, 2);
                g.setColor(ListScreen.caretFg);
                g.drawChars(modeChars, 0, modeChars.length, g.getClipWidth() - modeWidth - margin,
                        boxY - textFont.getHeight(), 20);
            }
        }
        // Stored for the key handler, which compares caret and hint positions against it.
        fieldWidth = g.getClipWidth() - 1 - margin * 2;
        g.setFont(textFont);
        int height = textFont.getHeight();
        if (selectable && focused) {
            g.setColor(ListScreen.focusFill);
            g.fillRoundRect(margin, boxY, g.getClipWidth() - 1 - margin * 2, height + 4, 2, 2);
            g.setColor(ListScreen.borderColor);
            g.drawRoundRect(margin, boxY, g.getClipWidth() - 1 - margin * 2, height + 4, 2, 2);
            g.drawRoundRect(margin - 1, boxY - 1, g.getClipWidth() - 1 + 2 - margin * 2, height + 4 + 2, 2, 2);
        } else if (selectable) {
            g.setColor(ListScreen.idleFill);
            g.fillRoundRect(margin, boxY, g.getClipWidth() - 1 - margin * 2, height + 4, 2, 2);
            g.setColor(ListScreen.idleBorder);
            g.drawRoundRect(margin, boxY, g.getClipWidth() - 1 - margin * 2, height + 4, 2, 2);
        }
        if (hasFlag(33554432)) {
            g.setColor(ListScreen.disabledTextColor);
        } else {
            g.setColor(ListScreen.textColor);
        }
        int fieldRight = fieldWidth + margin;
        // Text starts 6 px in: 3 px of box margin plus 3 px of padding.
        int cursorX = caretX + 3;
        int scroll = 0;
        if (text != null) {
            String shownText;
            if (hasFlag(65536) && text.length() > 0) {
                StringBuffer buffer = new StringBuffer(text.length());
                // Without auto-masking, all but the last character are starred, and the last is
                // shown in clear only if it was typed recently, `showLastChar` is set, the caret
                // is hidden and the field stayed focused.
                if (!autoMask) {
                    for (int i = 0; i < text.length() - 1; i++) {
                        buffer.append('*');
                    }
                    if (!isWithinWindow(System.currentTimeMillis(), true)
                            && !(System.currentTimeMillis() - lastCharTime < 3000L) || !showLastChar) {
                        buffer.append('*');
                    } else if (focused && !caretOn && stillFocused) {
                        buffer.append(text.charAt(text.length() - 1));
                    } else {
                        buffer.append('*');
                    }
                } else if (hasFlag(524288) && text.length() > 0) {
                    for (int i = 0; i < text.length(); i++) {
                        buffer.append('*');
                    }
                } else if (focused && stillFocused && isWithinWindow(System.currentTimeMillis(), true)) {
                    buffer.append(text);
                } else {
                    for (int i = 0; i < text.length(); i++) {
                        buffer.append('*');
                    }
                }
                shownText = buffer.toString();
                cursorX = 6 + textFont.stringWidth(shownText.substring(0, caretOffset));
            } else {
                shownText = text.toString();
            }
            if (shownText.indexOf(10) > -1) {
                // With newlines, only the text after the last newline before the caret is shown.
                int lineStart = shownText.lastIndexOf(10, caretOffset - 1) + 1;
                cursorX = 6 + textFont.stringWidth(shownText.substring(lineStart, caretOffset));
                shownText = shownText.substring(lineStart);
            }
            // Scrolls so the caret keeps 6 px from the right edge of the field.
            if (cursorX > fieldRight - 6) {
                scroll = cursorX - fieldRight + 6;
            }
            // With flag 524288 on a focused field, the text is drawn in the background colour on a
            // black bar.
            if (hasFlag(524288) && selectable && focused) {
                int selectionWidth = Math.min(g.getClipWidth() - 1 - 12, textFont.stringWidth(shownText));
                g.setColor(ListScreen.black);
                g.fillRect(6, boxY, selectionWidth, height + 4);
                g.setColor(ListScreen.backgroundColor);
            }
            g.clipRect(6, boxY + 2, g.getClipWidth() - 1 - 12, height);
            if (caretOffset - 1 >= 0) {
                g.drawString(shownText.substring(0, caretOffset - 1), 6 - scroll - hintOffset, boxY + 2, 20);
            }
            if (caretOffset + 1 <= shownText.length()) {
                int partX = 6 - scroll - hintOffset + textFont.stringWidth(shownText.substring(0, caretOffset));
                g.drawString(shownText.substring(caretOffset, shownText.length()), partX, boxY + 2, 20);
            }
            if (isWithinWindow(System.currentTimeMillis(), false) && focused && !hasFlag(524288)) {
                g.setColor(ListScreen.hintColor);
            }
            if (caretOffset - 1 < shownText.length() && caretOffset - 1 >= 0 && !hasFlag(268435456)) {
                int charX = 6 - scroll - hintOffset + textFont.stringWidth(shownText.substring(0, caretOffset - 1));
                g.drawChar(shownText.charAt(caretOffset - 1), charX, boxY + 2, 20);
            }
            // The suffix hint follows the text in the disabled colour while focused or disabled,
            // and its right edge is stored in `hintEnd` for the key handler.
            if (!MailTextUtils.isNullOrEmpty(suffixHint)) {
                if (hasFlag(33554432)) {
                    g.setColor(ListScreen.disabledTextColor);
                } else if (focused) {
                    g.setColor(ListScreen.disabledTextColor);
                } else {
                    g.setColor(ListScreen.textColor);
                }
                g.drawString(suffixHint, 6 - scroll - hintOffset + textFont.stringWidth(shownText), boxY + 2, 20);
                hintEnd = 6 - scroll - hintOffset + textFont.stringWidth(shownText + suffixHint);
            }
            g.setColor(ListScreen.black);
        }
        if (selectable && focused && caretOn && !hasFlag(524288) && !hasFlag(268435456)) {
            int lineY = boxY + 2;
            // Clamps the caret line to the field's right edge, then applies the hint and scroll
            // shifts.
            int lineX = (cursorX - hintOffset - scroll > fieldRight ? fieldRight : cursorX) - hintOffset - scroll;
            g.drawLine(lineX, lineY, lineX, lineY + textFont.getHeight());
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Only affects the letter modes. Uppercase switches to mode 0 unless flag 2 is set; lowercase
     * switches to mode 1, unlocks the mode and remembers whether it came from mode 0.
     */
    private void updateCapsMode(boolean upper) {
        if (inputMode != 4 && inputMode != 3) {
            if (upper) {
                if (hasFlag(2)) {
                    return;
                }
                inputMode = 0;
                lastMode = -1;
                return;
            }
            if (inputMode == 0) {
                lastMode = 0;
            } else {
                lastMode = -1;
            }
            inputMode = 1;
            modeLocked = false;
        }
    }

    /**
     * True only if every bit of the mask is set; e.g. 589824 needs both 65536 and 524288.
     */
    private boolean hasFlag(int flag) {
        if ((flags & flag) == flag) {
            return true;
        }
        return false;
    }

    public final boolean isReadOnly() {
        return hasFlag(33554432);
    }

    /**
     * Bits are removed only when all are present, so the subtraction cannot disturb other bits.
     * Clearing a flag also restarts the auto-mask countdown.
     */
    public final void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else if (hasFlag(flag)) {
            flags -= flag;
        }
        if (!on) {
            lastInputTime = System.currentTimeMillis();
        }
    }

    public final void setLabelGap(int gap) {
        labelGap = gap;
    }

    public final void setSuffixHint(String hint) {
        suffixHint = hint;
    }

    /**
     * Maps a digit key (key code minus 48) to its symbol cycle. Mode 1 returns the shared table
     * array itself; other modes return an uppercased copy, e.g. key 2 gives A, B, C, 2. '*' (42)
     * gives null and '#' (35) a space.
     */
    private char[] getKeySymbols(int key) {
        if (key >= 0 && key < keySymbolTable.length) {
            if (inputMode == 1) {
                return keySymbolTable[key];
            }
            char[] lower = keySymbolTable[key];
            if (lower != null && lower.length != 0) {
                int length = lower.length;
                char[] upper = new char[length];
                for (int i = 0; i < length; i++) {
                    upper[i] = Character.toUpperCase(lower[i]);
                }
                return upper;
            }
            return null;
        }
        if (key + 48 == 42) {
            return null;
        }
        if (key + 48 == 35) {
            return spaceChars;
        }
        return null;
    }

    // True while the last key press is within the multi-tap window
    private boolean isWithinWindow(long time, boolean longWindow) {
        // The window is 1 s, or 3 s when `longWindow` is set; after `resetKeyTimer` it is closed
        // until the next key.
        int window = !longWindow ? 1000 : 3000;
        if (time - lastKeyTime < window) {
            return true;
        }
        return false;
    }

    public final void resetKeyTimer() {
        lastKeyTime = -1L;
    }

    /**
     * Paints the title lines, then each option row with its unchecked icon, drawing the checked
     * icon on top when selected. Each row's screen span is recorded in `choiceBounds`.
     */
    private void paintChoice(Graphics g, boolean focused) {
        Image radioOn = null;
        Image radioOff = null;
        Image checkOn = null;
        Image checkOff = null;
        int rowY = 2;
        g.setColor(ListScreen.black);
        int imageHeight = 0;
        int imageWidth = 0;
        if (title != null) {
            g.setFont(labelFont);
            for (int i = 0; i < titleLines.length; i++) {
                g.drawString(titleLines[i], 3, 2 + i * labelFont.getHeight(), 20);
            }
            rowY = 2 + (labelFont.getHeight() * titleLines.length + 2);
        }
        g.setFont(textFont);
        rowY += 2;
        if (choiceType == 1) {
            // Both choice types read the unchecked icon from `iconIds[0]` and the checked one from
            // `iconIds[1]`.
            radioOff = MailTextUtils.getIcon(iconIds[0]);
            radioOn = MailTextUtils.getIcon(iconIds[1]);
            imageHeight = radioOff.getHeight();
            imageWidth = radioOff.getWidth();
        }
        if (choiceType == 2) {
            checkOff = MailTextUtils.getIcon(iconIds[0]);
            checkOn = MailTextUtils.getIcon(iconIds[1]);
            imageHeight = checkOff.getHeight();
            imageWidth = checkOff.getWidth();
        }
        int height = textFont.getHeight();
        int max = Math.max(imageHeight, height);
        // Text and icon are centred in the row height, rounding up. Example: a 20 px row with 15
        // px text gives an offset of 2 + 1 = 3.
        int textY = rowY + (max - height) / 2 + (max - height) % 2;
        int imageY = rowY + (max - imageHeight) / 2 + (max - imageHeight) % 2;
        getFieldWidth();
        for (int i = 0; i < choiceLabels.length; i++) {
            int itemHeight = 2 + choiceRowHeight(choiceOptionLines[i].length);
            int rowTop = rowY - 1;
            int rowSize = itemHeight - 1;
            choiceBounds[i][0] = rowTop + g.getTranslateY();
            choiceBounds[i][1] = choiceBounds[i][0] + rowSize;
            // The highlighted option of a focused group gets an accent fill and border, and its
            // text uses the label colour.
            if (selectable && focused && selectedIndex == i) {
                g.setColor(ListScreen.accentColor);
                g.fillRect(2, rowTop, g.getClipWidth() - 1 - 4, rowSize);
                g.setColor(ListScreen.borderColor);
                g.drawRect(2, rowTop, g.getClipWidth() - 1 - 4, rowSize);
                g.setColor(ListScreen.highlightFill);
                if (choiceType == 2) {
                    g.setColor(ListScreen.iconBg);
                    g.drawImage(checkOff, 5, imageY, 20);
                } else {
                    g.setColor(ListScreen.iconBg);
                    g.drawImage(radioOff, 5, imageY, 20);
                }
                g.setColor(ListScreen.labelColor);
                int textX = imageWidth + 3 + 4;
                for (int line = 0; line < choiceOptionLines[i].length; line++) {
                    g.drawString(choiceOptionLines[i][line], textX, textY + line * height, 20);
                }
                g.setColor(ListScreen.black);
            } else {
                g.setColor(ListScreen.highlightFill);
                if (choiceType == 2) {
                    g.setColor(ListScreen.iconBg);
                    g.drawImage(checkOff, 5, imageY, 20);
                } else {
                    g.setColor(ListScreen.iconBg);
                    g.drawImage(radioOff, 5, imageY, 20);
                }
                int textX = imageWidth + 3 + 4;
                for (int line = 0; line < choiceOptionLines[i].length; line++) {
                    g.drawString(choiceOptionLines[i][line], textX, textY + line * height, 20);
                }
            }
            if (choiceSelected[i]) {
                if (choiceType == 2) {
                    g.drawImage(checkOn, 5, imageY, 20);
                } else {
                    g.drawImage(radioOn, 5, imageY, 20);
                }
            }
            rowY += itemHeight;
            imageY += itemHeight;
            textY += itemHeight;
        }
    }

    /**
     * Height of an option with the given number of text lines. A single line uses the taller of
     * icon and font; several lines take the larger of the offset text block and the centred icon.
     * Example: icon 20, font 15 and 2 lines give max(3 + 30, 20) = 33.
     */
    private int choiceRowHeight(int lines) {
        int imageHeight = 0;
        int height = textFont.getHeight();
        Image image = null;
        if (iconIds != null && iconIds.length > 0) {
            image = MailTextUtils.getIcon(iconIds[0]);
        }
        if (image != null) {
            imageHeight = image.getHeight();
        }
        int max = Math.max(imageHeight, height);
        if (lines == 1) {
            return max;
        }
        return Math.max((max - height) / 2 + (max - height) % 2 + lines * height,
                (max - imageHeight) / 2 + (max - imageHeight) % 2 + imageHeight);
    }

    /**
     * Paints an image item: focus frame over one frame of the image, the image (or its focused
     * variant), and the optional text placed by `textAlign`.
     */
    public final void paintImageItem(Graphics g, boolean focused) {
        int width = getPreferredWidth();
        int height = getLineHeight();
        if (focused) {
            int boxX = imageX;
            if (MailTextUtils.isNullOrEmpty((String) null)) {
                // One frame is the image width divided by `frameCount`; the focus box is aligned
                // the same way as the image.
                int frameWidth = MailTextUtils.getIcon(imageId).getWidth() / frameCount;
                if (imageAlign == 1) {
                    boxX = (g.getClipWidth() - frameWidth) / 2;
                } else if (imageAlign == 8) {
                    boxX = g.getClipWidth() - frameWidth - imageX;
                }
            }
            g.setColor(focusBgColor);
            g.fillRect(boxX, 0, width, height);
            g.setColor(ListScreen.borderColor);
            g.drawRect(boxX, 0, width, height);
        }
        if (MailTextUtils.isNullOrEmpty((String) null)) {
            if (focusedImageId != -2 && focused) {
                MailTextUtils.drawIcon(focusedImageId, g, frameCount, frameIndex, imageAlign, imageX);
            } else {
                MailTextUtils.drawIcon(imageId, g, frameCount, frameIndex, imageAlign, imageX);
            }
        } else {
            MailTextUtils.drawPlaceholder(null, g, frameCount, frameIndex, imageAlign, imageX);
        }
        if (text != null && text.length() > 0) {
            Font font = g.getFont();
            g.setFont(textFont);
            int textX = 3;
            int anchor = textAlign;
            int textY = (height - textFont.getHeight()) / 2;
            if (textAlign == 1) {
                textX = g.getClipWidth() / 2;
            } else if (textAlign == 8) {
                textX = g.getClipWidth() - 2;
            } else if (textAlign == 4) {
                Image image = MailTextUtils.getIcon(imageId);
                if (frameCount > 1) {
                    textX = image.getWidth() / frameCount;
                    textY = height - textFont.getHeight();
                } else {
                    textX = image.getWidth() + 2;
                }
            }
            if (highlightText) {
                g.setColor(ListScreen.selFg);
            } else {
                g.setColor(ListScreen.black);
            }
            g.setFont(textFont);
            // Adds Graphics.TOP (0x10) to the horizontal anchor.
            g.drawString(text.toString(), textX, textY, anchor | 0x10);
            g.setFont(font);
        }
    }

    /**
     * Paints a command item: the icon 4 px from the top, bold text centred on it, and a double
     * frame around the centred icon position while focused. Nothing is drawn if the icon is
     * missing.
     */
    private void paintIconLink(Graphics g, boolean focused) {
        Image image;
        if ((image = MailTextUtils.getIcon(imageId)) == null) {
            return;
        }
        int imageLeft = 0;
        if (imageAlign == 1) {
            imageLeft = (g.getClipWidth() - image.getWidth()) >> 1;
        } else if (imageAlign == 8) {
            imageLeft = g.getClipWidth() - image.getWidth();
        }
        g.drawImage(image, imageLeft, 4, 20);
        if (text != null) {
            int textX = 3;
            if (imageAlign == 1) {
                textX = g.getClipWidth() >> 1;
            } else if (imageAlign == 8) {
                textX = g.getClipWidth() - (image.getWidth() >> 1);
            }
            g.setFont(ListScreen.boldFont);
            int textY = (image.getHeight() - ListScreen.boldFont.getHeight()) >> 1;
            textY += 4;
            if (focused) {
                g.setColor(ListScreen.labelColor);
            }
            g.drawString(text.toString(), textX, textY, 17);
        }
        if (focused) {
            int frameX = (g.getClipWidth() - image.getWidth()) >> 1;
            g.setColor(ListScreen.borderColor);
            g.drawRect(frameX - 1, 3, image.getWidth() + 1, image.getHeight() + 1);
            g.drawRect(frameX - 2, 2, image.getWidth() + 3, image.getHeight() + 3);
        }
    }

    /**
     * Draws the gauge with 20 px margins on both sides, filled in proportion to `progress`, e.g.
     * clip 240 and progress 37 fill 74 of 200 px; the one or two caption lines are centred.
     */
    private void paintProgress(Graphics g) {
        if (progressHidden) {
            return;
        }
        int barWidth = g.getClipWidth() - 40;
        g.setColor(ListScreen.backgroundColor);
        g.fillRect(20, 2 + textFont.getHeight(), barWidth, gaugeHeight);
        g.setColor(ListScreen.black);
        g.drawRect(20, 2 + textFont.getHeight(), barWidth, gaugeHeight);
        g.fillRect(20, 2 + textFont.getHeight(), progress * barWidth / 100, gaugeHeight);
        if (!progressTextHidden) {
            int textY = 2 + gaugeHeight + 2;
            g.setFont(textFont);
            if (topText != null) {
                textY -= textFont.getHeight();
                if (bottomText != null) {
                    textY -= textFont.getHeight();
                }
                int textX = (g.getClipWidth() - textFont.stringWidth(topText)) / 2;
                g.drawString(topText, textX, textY, 20);
            }
            if (bottomText != null) {
                int lineY = textY + textFont.getHeight();
                int textX = (g.getClipWidth() - textFont.stringWidth(bottomText)) / 2;
                g.drawString(bottomText, textX, lineY, 20);
            }
        }
    }

    /**
     * Hides a row's hint lines again when it loses focus and re-measures its height.
     */
    protected final void onDeactivate() {
        if (hintsEnabled && hintLines != null) {
            switch (kind) {
                case 9:
                    hintsShown = false;
                    recalcSize();
                    owner.notifyItemChanged(this, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paints a row. A 5 px height means a separator line; otherwise the parts are laid out once,
     * then drawn left to right with focus or pressed styling and optional hint lines.
     */
    private void paintRow(Graphics g, boolean focused, boolean pressed) {
        int height;
        if ((height = getLineHeight()) == 5) {
            g.setColor(ListScreen.separatorColor);
            g.drawLine(3, 3, g.getClipWidth() - 6, 3);
            return;
        }
        g.setFont(rowFont);
        int width;
        if ((width = getPreferredWidth()) > g.getClipWidth()) {
            width = g.getClipWidth();
        }
        int x = 0;
        int shiftY = 0;
        if (fittedRowTexts == null) {
            // Fit the main text into the space left by the other parts
            int mainPart = -1;
            for (int i = 0; i < rowPartTypes.length; i++) {
                if (rowPartTypes[i] == 1) {
                    mainPart = i;
                } else if (rowPartTypes[i] == 0 && mainPart == -1) {
                    mainPart = i;
                }
            }
            int widthBefore = 0;
            int widthAfter = 0;
            int imagePart = 0;
            int textIndex = 0;
            int columnIndex = 0;
            int mainText = -1;
            int gap = 0;
            for (int i = 0; i < rowPartTypes.length; i++) {
                // Slots of other types count as images and add their width plus 2 px and the image
                // gap; they are only counted when the first image id is not -1.
                if (rowPartTypes[i] != 0 && rowPartTypes[i] != 1 && rowPartTypes[i] != 3) {
                    if (rowImageIds != null && rowImageIds[0] != -1) {
                        if (i > 0) {
                            gap = imageGap;
                        }
                        Image image = MailTextUtils.getIcon(rowImageIds[imagePart]);
                        int partWidth = image.getWidth() + 2 + gap;
                        if (i <= mainPart) {
                            widthBefore += partWidth;
                        } else if (i > mainPart) {
                            widthAfter += partWidth;
                        }
                        imagePart++;
                    }
                } else {
                    int partWidth = rowFont.stringWidth(rowTexts[textIndex].toString()) + 4;
                    if (rowPartTypes[i] == 3) {
                        int columnWidth;
                        // A fixed column is a percentage of the row width; a text that does not
                        // fit it is truncated in place in `rowTexts`.
                        if ((columnWidth = width * columnWidths[columnIndex] / 100) < partWidth + 4) {
                            partWidth = columnWidth;
                            rowTexts[textIndex] = new StringBuffer(
                                    ListScreen.truncateText(rowFont, rowTexts[textIndex].toString(), columnWidth - 4));
                        }
                        columnIndex++;
                    }
                    if (i < mainPart) {
                        widthBefore += partWidth;
                    } else if (i > mainPart) {
                        widthAfter += partWidth;
                    }
                    if (i == mainPart) {
                        mainText = textIndex;
                    }
                    textIndex++;
                }
            }
            fittedRowTexts = new StringBuffer[rowTexts.length];
            for (int i = 0; i < rowTexts.length; i++) {
                if (i == mainText) {
                    int available;
                    // The main text gets what the other parts leave, e.g. width 240, an 18 px
                    // image before and 44 px of text after leave 178 px; with no space left it
                    // becomes empty.
                    if ((available = width - widthBefore - widthAfter) > 0) {
                        fittedRowTexts[i] = new StringBuffer(
                                ListScreen.truncateText(rowFont, rowTexts[i].toString(), available));
                    } else {
                        fittedRowTexts[i] = new StringBuffer("");
                    }
                } else {
                    fittedRowTexts[i] = rowTexts[i];
                }
            }
        }
        int border = ListScreen.borderColor;
        int fill = ListScreen.accentColor;
        if (pressed) {
            fill = ListScreen.pressedFill;
            border = ListScreen.pressedBorder;
        }
        if (focused) {
            // In full-screen mode the focus is a bordered fill; otherwise a 1 px offset shadow,
            // which swaps sides while pressed and shifts the contents 1 px right and down.
            if (ListScreen.isFullScreen()) {
                g.setColor(border);
                g.fillRect(0, 0, width, height);
                g.setColor(fill);
                g.fillRect(1, 1, width - 1 - 1, height - 1 - 1);
            } else {
                int innerWidth = width - 1;
                int innerHeight = height - 1;
                if (!pressed) {
                    g.setColor(border);
                    g.fillRect(1, 1, innerWidth, innerHeight);
                    g.setColor(fill);
                    g.fillRect(0, 0, innerWidth, innerHeight);
                } else {
                    g.setColor(border);
                    g.fillRect(0, 0, innerWidth, innerHeight);
                    g.setColor(fill);
                    g.fillRect(1, 1, innerWidth, innerHeight);
                    x++;
                    shiftY++;
                }
            }
            if (selectedColor >= 0) {
                g.setColor(selectedColor);
            } else {
                g.setColor(ListScreen.labelColor);
            }
        } else if (textColorOverride >= 0) {
            g.setColor(textColorOverride);
        } else {
            g.setColor(ListScreen.black);
        }
        x += 2;
        // Centres the text in `rowHeight`, rounding up, plus the pressed shift.
        int textY = ((rowHeight - g.getFont().getHeight()) >> 1) + (rowHeight - g.getFont().getHeight()) % 2 + shiftY;
        int firstTextX = -1;
        int imagePart = 0;
        int textIndex = 0;
        int columnIndex = 0;
        for (int i = 0; i < rowPartTypes.length; i++) {
            if (rowPartTypes[i] == 2) {
                if (rowImageIds != null && rowImageIds[imagePart] != -1) {
                    Image image = MailTextUtils.getIcon(rowImageIds[imagePart]);
                    int imageY = ((rowHeight - image.getHeight()) >> 1) + (rowHeight - image.getHeight()) % 2
                            + shiftY;
                    // The image anchor is in the high byte: 0x800 right-aligns at the clip edge,
                    // 0x100 uses a centre anchor, anything else places it at the running x after
                    // the gap.
                    if (((alignment & 0xff00) ^ 0x800) == 0) {
                        int right = g.getClipWidth() - 2 - 1;
                        x = right - imageGap;
                        g.drawImage(image, x, imageY, 24);
                    } else if (((alignment & 0xff00) ^ 0x100) == 0) {
                        x += g.getClipWidth() - x;
                        g.drawImage(image, x, imageY, 17);
                    } else {
                        if (i > 0) {
                            x += imageGap;
                        }
                        g.drawImage(image, x, imageY, 20);
                    }
                    x += image.getWidth() + 2;
                    imagePart++;
                }
            } else if (rowPartTypes[i] == 0 || rowPartTypes[i] == 1 || rowPartTypes[i] == 3) {
                // The text anchor is in the low byte: 8 right-aligns, 1 centres, otherwise left. A
                // focused marquee row draws its full text from the marquee offset.
                if (((alignment ^ 8) & 0xff) == 0) {
                    x = g.getClipWidth();
                    g.drawString(fittedRowTexts[textIndex].toString(), x, textY, 24);
                } else if (((alignment ^ 1) & 0xff) == 0) {
                    x = g.getClipWidth() / 2;
                    g.drawString(fittedRowTexts[textIndex].toString(), x, textY, 17);
                } else if (focused && marquee) {
                    g.drawString(rowTexts[textIndex].toString().substring(marqueeOffset), x, textY, 20);
                    if (firstTextX == -1) {
                        firstTextX = x;
                    }
                } else {
                    g.drawString(fittedRowTexts[textIndex].toString(), x, textY, 20);
                    if (firstTextX == -1) {
                        firstTextX = x;
                    }
                }
                if (rowPartTypes[i] == 3) {
                    // A fixed column advances by its percentage width; other texts by their fitted
                    // width.
                    x += width * columnWidths[columnIndex] / 100;
                    columnIndex++;
                } else {
                    x += g.getFont().stringWidth(fittedRowTexts[textIndex].toString());
                }
                textIndex++;
            }
        }
        int hintHeight = hintFont.getHeight();
        int hintY = textY + rowFont.getHeight() + 2;
        // Hints are drawn under the first text column, one line per entry, cut to the width left
        // from there.
        if (hintsShown && hintsEnabled && hintLines != null || hintsForced) {
            g.setFont(hintFont);
            String[] lines = wrapHintLines(hintLines, g.getClipWidth() - firstTextX);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], firstTextX, hintY, 20);
                hintY += hintHeight + 2;
            }
        }
    }

    private String[] wrapHintLines(String[] lines, int availableWidth) {
        // Truncated hint lines are cached by width and rebuilt only when the available width
        // changes or new lines are set.
        if (hintWrapWidth != availableWidth) {
            String[] wrapped = new String[lines.length];
            for (int i = 0; i < lines.length; i++) {
                wrapped[i] = ListScreen.truncateText(hintFont, lines[i], availableWidth);
            }
            wrappedHintLines = wrapped;
            hintWrapWidth = availableWidth;
            return wrapped;
        }
        return wrappedHintLines;
    }

    public final void setHintsShown(boolean shown) {
        hintsShown = shown;
    }

    /**
     * Width for option text: the owner's width without the scroll indicator, less 6 px, the first
     * icon's width and 4 px.
     */
    private int getFieldWidth() {
        Image image = MailTextUtils.getIcon(iconIds[0]);
        int width = owner.getWidthWithoutScrollIndicator();
        return width - (6 + image.getWidth() + 4);
    }

    /**
     * Both timestamps start at creation, so the multi-tap window counts as open for the first
     * second.
     */
    private FormItem(ListScreen owner) {
        this.owner = owner;
        lastInputTime = lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Measures the item for its kind; the width defaults to 320 unless a kind overrides it.
     */
    private void recalcSize() {
        cachedWidth = 320;
        switch (kind) {
            case 1:
                if (textStyle == 2) {
                    cachedHeight = 32;
                    return;
                }
                cachedHeight = textFont.getHeight() + 4;
                return;
            case 2:
            case 3:
                if (!hasFlag(8388608) && !MailTextUtils.isNullOrEmpty(title)) {
                    // A labelled field adds the label row (or the taller icon) above the box, e.g.
                    // font 16 and label 14 give 4 + 16 + 6 + 14 = 40.
                    cachedHeight = 4 + textFont.getHeight() + 6;
                    if (imageId != -2) {
                        cachedHeight += Math.max(MailTextUtils.getIcon(imageId).getHeight(), labelFont.getHeight());
                        return;
                    }
                    cachedHeight += labelFont.getHeight();
                    return;
                }
                // Without a label row the field is box only: 4 + font height + 8.
                cachedHeight = 4 + textFont.getHeight() + 8;
                return;
            case 5:
                // A choice group adds the wrapped title and each option row with 2 px spacing.
                cachedHeight = 2;
                if (!MailTextUtils.isNullOrEmpty(title)) {
                    cachedHeight += labelFont.getHeight() * titleLines.length + 2;
                }
                for (int i = 0; i < choiceOptionLines.length; i++) {
                    cachedHeight += choiceRowHeight(choiceOptionLines[i].length) + 2;
                }
                break;
            case 6: {
                Image image;
                if (MailTextUtils.isNullOrEmpty((String) null)) {
                    image = MailTextUtils.getIcon(imageId);
                } else {
                    image = MailTextUtils.getEmptyIcon();
                }
                if (image != null) {
                    cachedHeight = image.getHeight();
                    if (!fullWidth) {
                        cachedWidth = image.getWidth() / frameCount;
                    }
                    // Garbage collection is requested after measuring an image larger than 100 ×
                    // 100.
                    if (image.getWidth() > 100 && image.getHeight() > 100) {
                        System.gc();
                    }
                }
                if (text != null && text.length() > 0) {
                    cachedWidth += textFont.stringWidth(text.toString());
                    return;
                }
                break;
            }
            case 7: {
                Image image;
                if ((image = MailTextUtils.getIcon(imageId)) != null) {
                    cachedHeight = image.getHeight() + 4;
                    if (!fullWidth) {
                        cachedWidth = image.getWidth() / frameCount;
                        return;
                    }
                }
                break;
            }
            case 8:
                // Room for the gauge and two caption lines.
                cachedHeight = 2 + gaugeHeight + 2 + 2 * textFont.getHeight();
                return;
            case 9:
                // A row is the font height plus 2 px above and below, or its tallest image plus 1
                // when that is taller.
                rowHeight = 2 + rowFont.getHeight() + 2;
                cachedHeight = rowHeight;
                if (rowImageIds != null) {
                    int maxImageHeight = 0;
                    for (int i = 0; i < rowImageIds.length; i++) {
                        Image image;
                        if (rowImageIds[i] != -1 && (image = MailTextUtils.getIcon(rowImageIds[i])) != null
                                && image.getHeight() > maxImageHeight) {
                            maxImageHeight = image.getHeight();
                        }
                    }
                    if (maxImageHeight + 1 >= rowHeight) {
                        rowHeight = maxImageHeight;
                        cachedHeight = maxImageHeight + 1;
                    }
                }
                // Shown or forced hints extend the row below the text, one hint font line plus 2
                // px each.
                if (selectable && hintsEnabled && hintLines != null && hintsShown || hintsForced) {
                    int spare;
                    int top = ((spare = rowHeight - rowFont.getHeight()) >> 1) + spare % 2;
                    int hintsHeight = hintLines.length * (hintFont.getHeight() + 2);
                    int total = top + rowFont.getHeight() + hintsHeight + 2;
                    cachedHeight = Math.max(cachedHeight, total);
                }
                // A non-selectable row (such as "-") becomes a 5 px separator.
                if (!selectable) {
                    cachedWidth = 320;
                    cachedHeight = 5;
                    return;
                }
                break;
            case 16:
                // The editor height covers the label, the visible lines at font height plus 2
                // each, and the box padding.
                cachedHeight = 4 + labelFont.getHeight() + (textFont.getHeight() + 2) * visibleRows + 4 + 4;
                return;
            case 17: {
                Image image;
                if ((image = MailTextUtils.getIcon(selectedIconId)) != null) {
                    cachedHeight = image.getHeight();
                }
                cachedWidth = 320;
                return;
            }
            // Spacers keep the size their factory preset.
            case 18:
            case 22:
                return;
            default:
                cachedHeight = textFont.getHeight() + 2;
                cachedWidth = textFont.stringWidth(text.toString());
                break;
        }
    }

    /**
     * Merges the extra symbol sets into key 1's cycle. Because key 1's letter-mode list is null,
     * meaning the whole array, appended symbols join the cycle. A second call finds every symbol
     * present and changes nothing.
     */
    public static final void initCharTables() {
        Object[] merged = unionKeySets(extraSymbols, extraSymbolSets, symbolsB, symbolSetsB);
        extraSymbols = (char[]) merged[0];
        extraSymbolSets = (int[][]) merged[1];
        Object[] mergedA = unionKeySets(keySymbolTable[1], keyModeTable[1], symbolsA, symbolSetsA);
        keySymbolTable[1] = (char[]) mergedA[0];
        keyModeTable[1] = (int[][]) mergedA[1];
        Object[] mergedExtra = unionKeySets(keySymbolTable[1], keyModeTable[1], extraSymbols, extraSymbolSets);
        keySymbolTable[1] = (char[]) mergedExtra[0];
        keyModeTable[1] = (int[][]) mergedExtra[1];
    }

    // Appends the symbols not yet present in keys, together with their mode memberships
    private static final Object[] unionKeySets(char[] keys, int[][] keySets, char[] newSymbols, int[][] symbolSets) {
        // The two set arrays must have the same count (three here); otherwise a message is printed
        // and a NullPointerException is thrown.
        int noOfKeys = keys.length;
        int noOfKeySets = symbolSets.length;
        if (keySets.length != noOfKeySets) {
            System.out.println("OZUI_ItemMisc.unionKeysSets: Integrity check failed");
            throw new NullPointerException("Integrity check failed");
        }
        char[] uniqueSymbols = new char[newSymbols.length];
        int symbolsAdded = 0;
        boolean[][] keysToAppend = new boolean[noOfKeySets][];
        for (int i = 0; i < noOfKeySets; i++) {
            keysToAppend[i] = new boolean[uniqueSymbols.length];
        }
        // A symbol already in `keys` is skipped; each new one remembers which sets listed its
        // index.
        for (int i = 0; i < newSymbols.length; i++) {
            char currentSymbol = newSymbols[i];
            boolean unique = true;
            for (int k = 0; k < noOfKeys; k++) {
                if (currentSymbol == keys[k]) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                uniqueSymbols[symbolsAdded] = currentSymbol;
                for (int k = 0; k < noOfKeySets; k++) {
                    if (containsInt(symbolSets[k], i)) {
                        keysToAppend[k][symbolsAdded] = true;
                    }
                }
                symbolsAdded++;
            }
        }
        if (symbolsAdded > 0) {
            char[] mergedKeys = new char[noOfKeys + symbolsAdded];
            for (int i = 0; i < noOfKeys; i++) {
                mergedKeys[i] = keys[i];
            }
            int[][] mergedKeySets = new int[noOfKeySets][];
            for (int i = 0; i < noOfKeySets; i++) {
                mergedKeySets[i] = keySets[i];
            }
            // New symbols take indices after the existing ones, e.g. 29 keys plus 5 new symbols
            // use 29 to 33, and those indices are appended to the sets that listed them.
            for (int i = 0; i < symbolsAdded; i++) {
                int idx = noOfKeys + i;
                mergedKeys[idx] = uniqueSymbols[i];
                for (int k = 0; k < noOfKeySets; k++) {
                    if (keysToAppend[k][i]) {
                        mergedKeySets[k] = appendInt(mergedKeySets[k], idx);
                    }
                }
            }
            return new Object[]{mergedKeys, mergedKeySets};
        }
        // With nothing new, the original arrays are returned unchanged.
        return new Object[]{keys, keySets};
    }

    /**
     * A null array contains nothing.
     */
    private static final boolean containsInt(int[] array, int value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a new array one longer; a null array gives a one-element array.
     */
    private static final int[] appendInt(int[] array, int value) {
        if (array == null) {
            return new int[]{value};
        }
        int[] newArray = new int[array.length + 1];
        for (int i = 0; i < array.length; i++) {
            newArray[i] = array[i];
        }
        newArray[array.length] = value;
        return newArray;
    }

    /**
     * Builds link pieces in the default font at the owner's usable width.
     */
    public static Widget[] createLinks(ListScreen owner, String text, boolean focusableLink, boolean endsLine,
            int color, boolean bold, int indent, boolean withIcon) {
        return createLinkArray(owner, text, ListScreen.defaultFont, false, color, endsLine, bold, false,
                owner.getUsableWidth(), false);
    }

    public static Widget[] createLinksWithWidth(ListScreen owner, String text, boolean focusableLink,
            boolean endsLine, int color, boolean bold, int indent, boolean withIcon) {
        return createLinkArray(owner, text, ListScreen.defaultFont, false, color, endsLine, bold, false,
                owner.getUsableWidth(), false);
    }

    /**
     * Builds link pieces in the given font at the owner's usable width.
     */
    public static Widget[] createLinksWithFont(ListScreen owner, String text, Font font, boolean focusableLink,
            boolean endsLine, int color, boolean bold, boolean withIcon, boolean keepOnLine) {
        return createLinkArray(owner, text, font, false, -1, false, false, false, owner.getUsableWidth(), false);
    }

    /**
     * Splits text into paragraphs at '\n' and words at ' ', and fits each word into pieces with
     * `addWord`. The last word of each paragraph ends its line except in the final paragraph,
     * whose last piece gets `endsLine`; null is returned when nothing was produced.
     */
    private static Widget[] createLinkArray(ListScreen owner, String text, Font font, boolean focusableLink,
            int color, boolean endsLine, boolean bold, boolean withIcon, int width, boolean keepOnLine) {
        Vector items = new Vector();
        Vector lineItems = new Vector();
        String[] paragraphs;
        if ((paragraphs = MailTextUtils.splitString(text, '\n', false)) != null) {
            for (int p = 0; p < paragraphs.length; p++) {
                // Each paragraph collects into its own vector, so line measurement in `addWord`
                // only sees pieces of the current paragraph.
                lineItems.removeAllElements();
                String[] words;
                if ((words = MailTextUtils.splitString(paragraphs[p], ' ', true)) != null) {
                    for (int k = 0; k < words.length; k++) {
                        addWord(owner, lineItems, font, words[k], focusableLink, color,
                                k == words.length - 1 && (endsLine || p != paragraphs.length - 1), bold, withIcon, 0,
                                false, width, '\0', keepOnLine);
                    }
                }
                for (int k = 0; k < lineItems.size(); k++) {
                    items.addElement(lineItems.elementAt(k));
                }
            }
            if (items.size() > 0) {
                LinkField[] links = new LinkField[items.size()];
                items.copyInto(links);
                links[links.length - 1].lineBreak = endsLine;
                return links;
            }
        }
        return null;
    }

    /**
     * Same as the full form with no indent, measuring previous items including their icon offsets.
     */
    public static int addWord(ListScreen owner, Vector items, Font font, String word, boolean focusableLink,
            int color, boolean endsLine, boolean bold, boolean withIcon, int indent, boolean startNew, int width,
            char marker, boolean keepOnLine) {
        return addWord(owner, items, font, word, focusableLink, color, endsLine, bold, withIcon, 0, startNew, width,
                marker, keepOnLine, false);
    }

    // Splits a word into link items that fit the remaining line width
    public static int addWord(ListScreen owner, Vector items, Font font, String word, boolean focusableLink,
            int color, boolean endsLine, boolean bold, boolean withIcon, int indent, boolean startNew, int width,
            char marker, boolean keepOnLine, boolean textOnly) {
        String rest = word;
        String linkTarget = "";
        int linkKind = 0;
        int count = 0;
        int lineWidth = 0;
        Widget previous = null;
        Font wordFont;
        if (bold) {
            wordFont = Font.getFont(font.getFace(), font.getStyle() | 1, font.getSize());
        } else {
            wordFont = font;
        }
        // Three marker characters turn the word into link pieces of kinds 12, 10 and 11. For kind
        // 10 the part before '$' becomes the target and the rest the shown text, e.g. "a$b" links
        // to "a" and shows "b".
        if (marker == '\ue001' || marker == '\ue002' || marker == '\ue005') {
            linkTarget = word;
            switch (marker) {
                case '\ue001':
                    linkKind = 12;
                    break;
                case '\ue002': {
                    linkKind = 10;
                    int delimiter;
                    if ((delimiter = rest.indexOf("$")) != -1) {
                        linkTarget = rest.substring(0, delimiter);
                        rest = rest.substring(delimiter + "$".length());
                    }
                    break;
                }
                case '\ue005':
                    linkKind = 11;
                    break;
                default:
                    break;
            }
        }
        // One pixel is kept free at the right, and the indent reduces the first line.
        width--;
        int available = width - indent;
        if (items != null && items.size() > 0) {
            previous = (Widget) items.elementAt(items.size() - 1);
            // Measures what the current line already holds, so the word continues after it.
            lineWidth = 0 + measureLast(previous, items, textOnly);
        }
        int wordWidth = wordFont.stringWidth(rest) + (withIcon ? 19 : 0);
        // While the rest does not fit in the space left, a line break is placed before it when it
        // would fit on a new line, and a piece that fills the space is cut off.
        for (; !MailTextUtils.isNullOrEmpty(rest) && wordWidth > available - lineWidth; available = width,
                wordWidth = wordFont.stringWidth(rest) + (withIcon ? 19 : 0)) {
            if (wordWidth < available && previous != null && !keepOnLine) {
                previous.setLineBreak(true);
            } else if (wordWidth >= available && previous != null && !previous.isLineBreak()
                    && !previous.isFullWidth() || keepOnLine) {
                available -= lineWidth;
            }
            keepOnLine = false;
            String part = rest;
            int partWidth = wordFont.stringWidth(part) + (withIcon ? 19 : 0);
            // Estimates how much fits, then shortens one character at a time. Example: 300 px text
            // in 200 px gives 67%, so 30 characters start at min(24, 29) = 24 and are trimmed
            // until they fit.
            int percentFit = 100 - (partWidth - available) * 100 / partWidth;
            int chars;
            if ((chars = Math.min(part.length() * percentFit / 100 + 4, part.length() - 1)) > 0) {
                do {
                    int end = chars;
                    chars = end - 1;
                    part = part.substring(0, end);
                } while (chars > 0 && wordFont.stringWidth(part) + (withIcon ? 19 : 0) > available);
            }
            rest = rest.substring(part.length(), rest.length());
            if (!MailTextUtils.isNullOrEmpty(part)) {
                Widget created;
                if (linkKind != 0) {
                    created = createLinkWithType(owner, part, linkKind, true, false, color, bold, withIcon);
                    created.setTag(linkTarget);
                    // Consecutive pieces of the same link kind and target are chained through
                    // `nextPiece` and `prevPiece`.
                    if (previous != null && previous.kind == linkKind && previous.getTag().equals(linkTarget)) {
                        previous.nextPiece = created;
                        created.prevPiece = previous;
                    }
                } else {
                    created = createLinkStyled(owner, part, focusableLink, false, color, bold, withIcon);
                }
                items.addElement(created);
                previous = created;
                // A line within 8 px of full is closed when text remains.
                if ((lineWidth = measureLast(created, items, false)) >= width - 8
                        && !MailTextUtils.isNullOrEmpty(rest)) {
                    previous.setLineBreak(true);
                    lineWidth = 0;
                }
            } else {
                // When nothing fits, the line is closed and the loop retries on a fresh line.
                previous.setLineBreak(true);
                lineWidth = 0;
            }
            startNew = false;
            count++;
        }
        if (!MailTextUtils.isNullOrEmpty(rest)) {
            // A remainder that fits joins the previous piece on the same line if both are plain
            // text, or both belong to the same link; otherwise it becomes a new piece.
            if (previous != null && !previous.lineBreak && !startNew && items.size() > 0
                    && (previous.kind == 0 && previous.kind == linkKind
                            || previous.kind == linkKind && previous.getTag().equals(linkTarget))) {
                LinkField link = (LinkField) previous;
                link.text = link.text + rest;
                if (endsLine) {
                    previous.setLineBreak(endsLine);
                }
            } else {
                Widget created;
                if (linkKind != 0) {
                    created = createLinkWithType(owner, rest, linkKind, true, false, color, bold, withIcon);
                    created.setTag(linkTarget);
                    if (previous != null && previous.kind == linkKind && previous.getTag().equals(linkTarget)) {
                        previous.nextPiece = created;
                        created.prevPiece = previous;
                    }
                } else {
                    created = createLinkStyled(owner, rest, focusableLink, endsLine, color, bold, withIcon);
                }
                count++;
                // A newline inside the remainder forces a line break after the new piece.
                for (int i = 0; i < rest.length(); i++) {
                    if (rest.charAt(i) == '\n') {
                        created.setLineBreak(true);
                    }
                }
                items.addElement(created);
            }
        }
        // Counts the pieces created; text merged into an earlier piece is not counted.
        return count;
    }

    /**
     * Line width including icon offsets.
     */
    public static int measureLastWidth(Widget item, Vector items) {
        return measureLast(item, items, false);
    }

    // Width of the current line up to and including the given item
    private static int measureLast(Widget item, Vector items, boolean textOnly) {
        if (item == null) {
            return 0;
        }
        int width;
        // Images count with their content width; text pieces with their font width plus icon
        // offset, unless `textOnly` is set.
        if (item.kind == 6) {
            width = 0 + item.getContentWidth();
        } else if (textOnly) {
            width = 0 + ((LinkField) item).font.stringWidth(((LinkField) item).text.toString());
        } else {
            width = 0 + (((LinkField) item).font.stringWidth(((LinkField) item).text.toString())
                    + ((LinkField) item).offset);
        }
        Widget current = item;
        Widget before = null;
        // Walks back through the vector, or else through the `previousItem` chain of text and
        // image pieces, until an item that ends a line. Example: "Hello " of 30 px and "world" of
        // 28 px give 58.
        if (items != null && items.size() > 1) {
            before = (Widget) items.elementAt(items.size() - 2);
        } else if (current.previousItem != null
                && (current.previousItem.kind == 0 || current.previousItem.kind == 10
                        || current.previousItem.kind == 12 || current.previousItem.kind == 11
                        || current.previousItem.kind == 6)) {
            before = current.previousItem;
        }
        int index = 0;
        if (items != null) {
            index = items.size() - 2;
        }
        while (before != null && !before.lineBreak) {
            if (before.kind == 6) {
                // With `textOnly`, images before the given item add no width.
                if (!textOnly) {
                    width += before.getContentWidth();
                }
            } else if (textOnly) {
                width += ((LinkField) before).font.stringWidth(((LinkField) before).text.toString());
            } else {
                width += ((LinkField) before).font.stringWidth(((LinkField) before).text.toString())
                        + ((LinkField) before).offset;
            }
            Widget visited = before;
            if (items != null && items.size() > 0) {
                if (--index >= 0) {
                    before = (Widget) items.elementAt(index);
                    continue;
                }
                before = null;
                continue;
            }
            if (visited.previousItem != null
                    && (visited.previousItem.kind == 0 || visited.previousItem.kind == 10
                            || visited.previousItem.kind == 12 || visited.previousItem.kind == 11
                            || visited.previousItem.kind == 6)) {
                before = visited.previousItem;
                continue;
            }
            before = null;
        }
        return width;
    }

    public final void enableHints(boolean enabled) {
        hintsEnabled = enabled;
    }

    public final boolean isHintsForced() {
        return hintsForced;
    }

    /**
     * New lines reset the cached width so the next paint rebuilds them.
     */
    public final void setHintLines(String[] lines) {
        hintLines = lines;
        hintWrapWidth = -1;
    }

    public final String[] getHintLines() {
        return hintLines;
    }

    /**
     * Forcing only takes effect when hint lines exist; `relayout` re-measures the row, marks the
     * owner changed and refocuses the item.
     */
    public final void setHintsForced(boolean force, boolean relayout) {
        if (force && hintLines != null) {
            hintsForced = true;
        } else {
            hintsForced = false;
        }
        if (relayout) {
            recalcSize();
            owner.markChanged();
            owner.notifyItemChanged(this, true);
            owner.focusItem(this);
        }
    }

    /**
     * A black block of the given size; the preset cache keeps that size.
     */
    public static FormItem createFill(ListScreen owner, int height, int width, boolean focusable) {
        FormItem item = new FormItem(owner);
        item.selectable = false;
        item.armed = false;
        item.kind = 20;
        item.scrollsWithBody = focusable;
        item.cachedHeight = height;
        item.cachedWidth = width;
        return item;
    }

    private void paintFill(Graphics g) {
        g.setColor(ListScreen.black);
        g.fillRect(0, 0, cachedWidth, cachedHeight);
    }

    /**
     * Hides or shows the mode indicator of the kind 2 field.
     */
    public final void hideModeIndicator(boolean hide) {
        showModeIndicator = !hide;
    }
}

package emailapp.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TextWrap 
{
    static 
    {
        int[] widths = { 34, 34, 34, 34, 42 };
        int[] counts = { 1, 1, 1, 1, 1 };
        int[] durations = { 500, 500, 500, 500, 500 };
    }
    
    private static void addLine(final Vector lines, String line) 
    {
        // Lines after the first that start with '>' or '<' get a leading space, which keeps them
        // from being drawn flush left like the first line.
        if (lines.size() > 0 && line.length() > 0 && (line.charAt(0) == '>' || line.charAt(0) == '<')) 
        {
            line = new StringBuffer().append(" ").append(line).toString();
        }
        lines.addElement(line);
    }
    
    public static final String[] wrap(final String text, final Font font, final int threshold) 
    {
        String[] lines = null;
        final Vector<String> lineList = new Vector<String>();
        String candidate = null;
        final StringBuffer word = new StringBuffer();
        int position = nextWord(text, word, 0);
        final StringBuffer lineBuffer = new StringBuffer();
        String joined;
        String fittingLine = null;
        while (word.length() > 0) 
        {
            if (lineBuffer.length() > 0) 
            {
                lineBuffer.append(' ');
            }
            lineBuffer.append(word);
            candidate = (joined = lineBuffer.toString());
            // Greedy fill: words join the current line while the joined text still fits the
            // threshold width; a lone character too wide for it makes a line of its own.
            if (font.stringWidth(joined) <= threshold || joined.length() == 1) 
            {
                fittingLine = joined;
                word.setLength(0);
                position = nextWord(text, word, position);
            } 
            else if (fittingLine != null && fittingLine.length() > 0) 
            {
                // The current word stays in word and is tried again as the start of a fresh line.
                addLine(lineList, fittingLine.trim());
                fittingLine = null;
                lineBuffer.delete(0, lineBuffer.length());
            } 
            else 
            {
                // A single word is too wide: cut it down until the prefix fits
                boolean searching = true;
                int length = word.length();
                String piece = null;
                while (searching) 
                {
                    // Drops one character per pass until the prefix fits or is one character;
                    // the remainder stays in word for the next line.
                    piece = word.toString().substring(0, --length);
                    if (length == 1 || font.stringWidth(piece) <= threshold) 
                    {
                        searching = false;
                    }
                }
                addLine(lineList, piece);
                word.delete(0, length);
                lineBuffer.setLength(0);
            }
        }
        // Emits the last partial line; this is skipped for empty or null input, where no word was
        // ever joined.
        if (candidate != null && candidate.length() > 0) 
        {
            addLine(lineList, candidate);
        }
        if (lineList.size() > 0) 
        {
            lines = new String[lineList.size()];
            lineList.copyInto(lines);
        } 
        else 
        {
            // Empty or null input yields an empty array, never null.
            lines = new String[0];
        }
        return lines;
    }
    
    private static final int nextWord(final String text, final StringBuffer word, final int start) 
    {
        if (text == null) 
        {
            return -1;
        }
        int pos = start;
        int spaceIndex = text.indexOf(32, pos);
        if (pos == -1) 
        {
            return -1;
        }
        // Skips runs of consecutive spaces so empty words are never produced.
        while (spaceIndex == pos) 
        {
            pos++;
            spaceIndex = text.indexOf(32, pos);
        }
        if (spaceIndex > -1) 
        {
            word.append(text.substring(pos, spaceIndex));
            pos = spaceIndex + 1;
        } 
        else 
        {
            word.append(text.substring(pos));
            // A return value of -1 marks the end of the text.
            pos = -1;
        }
        return pos;
    }
    
    public static final Image extractRegion(final Image image, final int x, final int y, final int width, final int height) 
    {
        final int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        return Image.createRGBImage(pixels, width, height, true);
    }
}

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
    
    private static void addLine(final Vector vector, String line) 
    {
        // Lines after the first that start with '>' or '<' get a leading space, which keeps them
        // from being drawn flush left like the first line.
        if (vector.size() > 0 && line.length() > 0 && (line.charAt(0) == '>' || line.charAt(0) == '<')) 
        {
            line = new StringBuffer().append(" ").append(line).toString();
        }
        vector.addElement(line);
    }
    
    public static final String[] wrap(final String s, final Font font, final int threshold) 
    {
        String[] lines = null;
        final Vector<String> vector = new Vector<String>();
        String candidate = null;
        final StringBuffer sb = new StringBuffer();
        int nextWord = nextWord(s, sb, 0);
        final StringBuffer sb2 = new StringBuffer();
        String joined;
        String fittingLine = null;
        while (sb.length() > 0) 
        {
            if (sb2.length() > 0) 
            {
                sb2.append(' ');
            }
            sb2.append(sb);
            candidate = (joined = sb2.toString());
            // Greedy fill: words join the current line while the joined text still fits the
            // threshold width; a lone character too wide for it makes a line of its own.
            if (font.stringWidth(joined) <= threshold || joined.length() == 1) 
            {
                fittingLine = joined;
                sb.setLength(0);
                nextWord = nextWord(s, sb, nextWord);
            } 
            else if (fittingLine != null && fittingLine.length() > 0) 
            {
                // The current word stays in sb and is tried again as the start of a fresh line.
                addLine(vector, fittingLine.trim());
                fittingLine = null;
                sb2.delete(0, sb2.length());
            } 
            else 
            {
                // A single word is too wide: cut it down until the prefix fits
                boolean searching = true;
                int length = sb.length();
                String piece = null;
                while (searching) 
                {
                    // Drops one character per pass until the prefix fits or is one character;
                    // the remainder stays in sb for the next line.
                    piece = sb.toString().substring(0, --length);
                    if (length == 1 || font.stringWidth(piece) <= threshold) 
                    {
                        searching = false;
                    }
                }
                addLine(vector, piece);
                sb.delete(0, length);
                sb2.setLength(0);
            }
        }
        // Emits the last partial line; this is skipped for empty or null input, where no word was
        // ever joined.
        if (candidate != null && candidate.length() > 0) 
        {
            addLine(vector, candidate);
        }
        if (vector.size() > 0) 
        {
            lines = new String[vector.size()];
            vector.copyInto(lines);
        } 
        else 
        {
            // Empty or null input yields an empty array, never null.
            lines = new String[0];
        }
        return lines;
    }
    
    private static final int nextWord(final String s, final StringBuffer sb, final int start) 
    {
        if (s == null) 
        {
            return -1;
        }
        int pos = start;
        int spaceIndex = s.indexOf(32, pos);
        if (pos == -1) 
        {
            return -1;
        }
        // Skips runs of consecutive spaces so empty words are never produced.
        while (spaceIndex == pos) 
        {
            pos++;
            spaceIndex = s.indexOf(32, pos);
        }
        if (spaceIndex > -1) 
        {
            sb.append(s.substring(pos, spaceIndex));
            pos = spaceIndex + 1;
        } 
        else 
        {
            sb.append(s.substring(pos));
            // A return value of -1 marks the end of the text.
            pos = -1;
        }
        return pos;
    }
    
    public static final Image extractRegion(final Image image, final int x, final int y, final int width, final int height) 
    {
        final int[] array = new int[width * height];
        image.getRGB(array, 0, width, x, y, width, height);
        return Image.createRGBImage(array, width, height, true);
    }
}

package emailapp.text;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.InEmulator;

@RunWith(InEmulator.class)
public class TextWrapTest {

    @Test(timeout = 10000)
    public void aWidthNarrowerThanOneGlyphGivesOneCharacterALine() {
        assertArrayEquals(new String[] { "a", "b", "c", "d" }, TextWrap.wrap("ab cd", Font.getDefaultFont(), 1));
    }

    @Test
    public void extractRegionReadsTheRowsAtItsOffset() {
        int[] rows = { 0xff112233, 0xff112233, 0xff445566, 0xff445566 }; // 2x2: top row, bottom row
        int[] got = new int[2];
        TextWrap.extractRegion(Image.createRGBImage(rows, 2, 2, true), 0, 1, 2, 1).getRGB(got, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] { 0xff445566, 0xff445566 }, got);
    }
}

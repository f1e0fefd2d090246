package emailapp.util;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.InEmulator;

@RunWith(InEmulator.class)
public class MailTextUtilsTest {

    @Test
    public void placeholderIsDrawnWhole() {
        // x, y as FormItem passes them (frame count, frame index): a count of 0, a two-frame icon's second
        // frame; the 10x10 white placeholder is drawn whole at the margin (0), left aligned
        for (int[] frames : new int[][] { { 0, 0 }, { 2, 1 } }) {
            Image target = Image.createImage(20, 20);
            Graphics g = target.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 20, 20);
            MailTextUtils.drawPlaceholder(null, g, frames[0], frames[1], Graphics.LEFT, 0);
            int[] px = new int[10];
            target.getRGB(px, 0, 10, 0, 5, 10, 1);
            for (int p : px) assertEquals(0xffffff, p & 0xffffff);
        }
    }
}

/*
 * Text widget on a ListScreen that draws one string, optionally indented, and highlights it when
 * selected. For link kinds 10, 11 and 12 it offers ListScreen.cmdOpen, which passes the tag and
 * kind to AppController.openUrl: kind 10 becomes an http address, kind 11 loses separators and
 * gains a tel: prefix, and kind 12 goes unchanged.
 */
package emailapp.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import emailapp.boot.AppController;

public final class LinkField extends Widget {
    protected String text;
    protected int color;
    protected int offset = 0;
    protected Font font = ListScreen.defaultFont;
    protected boolean underlined = false;

    protected LinkField(ListScreen screen, String text, boolean selectable, boolean endsLine) {
        screen.syncColors();
        // Colors are synced first so the screen's current text color is picked up.
        this.color = screen.foregroundColorBox.value;
        this.text = text;
        this.scrollsWithBody = true;
        this.fullWidth = false;
        // With kind 0, getCommands returns null and no link opens until kind changes.
        this.kind = 0;
        this.armed = false;
        this.lineBreak = endsLine;
        this.selectable = selectable;
    }

    protected final void paint(Graphics g, boolean highlight, boolean active) {
        // Empty text paints nothing, not even the highlight.
        if (this.text.length() > 0) {
            int x = 0;
            boolean indent = false;
            if (this.align == 1) {
                // With align 1 the text is indented by LEFT_TEXT_MARGIN plus the offset.
                x = ListScreen.LEFT_TEXT_MARGIN + this.offset;
                indent = true;
            }

            if (this.selectable && highlight) {
                g.setColor(ListScreen.highlightBgColor);
                // The highlight spans the text plus a pixel on either side from y 2; when
                // indented, x already holds the offset, so it is taken off the width.
                int width = this.getContentWidth() + 2;
                int height = this.font.getHeight() + 1;
                if (indent) {
                    width -= this.offset;
                }

                g.fillRect(x - 1, 2, width, height);
                g.setColor(ListScreen.highlightFgColor);
            } else {
                g.setColor(this.color);
            }

            g.setFont(this.font);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString(this.text, x, 2, 20);
        }
    }

    protected final Command[] getCommands() {
        return this.kind == 10 || this.kind == 11 || this.kind == 12 ? new Command[]{ListScreen.cmdOpen} : null;
    }

    protected final boolean handleCommand(Command cmd) {
        boolean handled = false;
        // Acts only on link kinds and only for the link command.
        if ((this.kind == 11 || this.kind == 10 || this.kind == 12) && cmd == ListScreen.cmdOpen) {
            String url = this.getTag();
            String separators;
            if (this.kind == 10) {
                if (url.startsWith("HTTP")) {
                    url = url.toLowerCase();
                }

                if (!url.toLowerCase().startsWith("http")) {
                    url = (new StringBuffer()).append("http://").append(url).toString();
                }
            } else if (this.kind == 11) {
                // strip separators, keeping a leading '+' and the last character
                separators = ".-()+ ";
                byte[] separatorBytes = separators.getBytes();

                // --i retries the same separator after each removal; a first match at the last
                // index, or a '+' at index 0, is kept, which leaves later '+' signs too: "+1 (2)"
                // becomes "+12)".
                for(int i = 0; i < separatorBytes.length; ++i) {
                    int index = -1;
                    if ((index = url.indexOf((char)separatorBytes[i])) != -1 && ((char)separatorBytes[i] != '+' || index != 0) && index < url.length() - 1) {
                        url = (new StringBuffer()).append(url.substring(0, index)).append(url.substring(index + 1)).toString();
                        --i;
                    }
                }

                url = "tel:".concat(url);
            }

            AppController.instance.openUrl(url, this.kind);
            handled = true;
        }

        return handled;
    }

    public final String getLabel() {
        return this.text;
    }

    protected final void onTimer(boolean hasFocus) {
    }

    /**
     * The offset counts as content width, so an indent widens the field.
     */
    public final int getContentWidth() {
        return this.offset + this.font.stringWidth(this.text);
    }

    public final int getContentHeight() {
        // Each call with underlined set swaps in the underlined font; the extra 2 matches the
        // text's y of 2.
        if (this.underlined) {
            this.font = Font.getFont(this.font.getFace(), this.font.getStyle() | Font.STYLE_UNDERLINED, this.font.getSize());
        }

        return this.font.getHeight() + 2;
    }

    public final int getLineHeight() {
        if (this.underlined) {
            this.font = Font.getFont(this.font.getFace(), this.font.getStyle() | Font.STYLE_UNDERLINED, this.font.getSize());
        }

        return this.font.getHeight() + 2;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }
}

/*
 * A selectable list row that cycles through a small set of label images each time its select
 * command is issued. create fills the fields that paint and handleCommand read, including state 1,
 * the only state in which anything is drawn. paint outlines and fills a box, then draws a fixed
 * icon and the label image chosen from the selected index, the highlight, the current provider and
 * the locale. The select command is offered, and advances the index, in states 1, 3 or 4.
 */
package emailapp.ui2;

import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.mailbox.AccountConfig;
import emailapp.util.MailTextUtils;
import emailapp.lang.Localizer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CycleOption extends Widget 
{
    private static short cycleSpan = 12;
    private static int step = 4;
    private int textOffset = 0;
    private int stepCount = 1;
    private int rowHeight;
    private Command selectCommand;
    private int selectedIndex = 0;
    private Image icon;
    private short state;

    private CycleOption(final ListScreen owner) 
    {
        this.owner = owner;
    }

    public static CycleOption create(final ListScreen listScreen) 
    {
        final CycleOption cycleOption = new CycleOption(listScreen);
        cycleOption.state = 1;
        cycleOption.icon = MailTextUtils.getIcon(1117968);
        // The row is the base label image's height plus 10, leaving room for the 2-pixel margin,
        // the border and the inset fill drawn around the centred label.
        cycleOption.rowHeight = MailTextUtils.getIcon(AccountConfig.backgroundColor).getHeight() + 10;
        cycleOption.stepCount = CycleOption.step;
        // For any locale other than 0, textOffset becomes 12 / 4 = 3, so every label image id is
        // shifted by 3.
        if (Localizer.getCurrentLocale() != 0) 
        {
            cycleOption.textOffset += CycleOption.cycleSpan / CycleOption.step;
        }
        cycleOption.selectable = true;
        cycleOption.scrollsWithBody = true;
        cycleOption.selectCommand = listScreen.addLabeledCommand(Localizer.getString(228));
        return cycleOption;
    }

    @Override
    protected final void paint(final Graphics g, final boolean highlighted, final boolean fullRepaint) 
    {
        // Only state 1 paints; in any other state the row is left undrawn.
        if (this.state == 1) 
        {
            int backgroundColor = ListScreen.idleFill;
            int borderColor;
            if (highlighted) 
            {
                backgroundColor = (borderColor = ListScreen.focusColor);
            } 
            else 
            {
                borderColor = ListScreen.idleBorder;
            }
            final int currentProvider = AccountConfig.getCurrentProvider();
            // Providers 2, 1 and 3 use the shifted label image even while highlighted
            boolean shiftLabel = false;
            if (currentProvider != -1) 
            {
                final short provider = (short)currentProvider;
                if (provider == 7) 
                {
                    shiftLabel = false;
                }
                if (provider == 2) 
                {
                    shiftLabel = true;
                } 
                else if (provider == 1) 
                {
                    shiftLabel = true;
                } 
                else if (provider == 3) 
                {
                    shiftLabel = true;
                }
            }
            g.setColor(borderColor);
            // The border sits 2 pixels in from the clip edges, and the fill is inset 2 more pixels
            // inside it; anchor 20 is TOP | LEFT.
            g.drawRect(2, 2, g.getClipWidth() - 4 - 1, this.rowHeight - 4 - 1);
            g.setColor(backgroundColor);
            g.fillRect(2 + 2, 2 + 2, g.getClipWidth() - 4 - 4, this.rowHeight - 4 - 4);
            g.drawImage(this.icon, 8, 4, 20);
            // Example: base id B, selectedIndex 2, not highlighted, non-zero locale gives B + 2 +
            // 6 + 3 = B + 11; the same row highlighted under a provider not in the shifted set
            // gives B + 5.
            int imageId = AccountConfig.backgroundColor + this.selectedIndex;
            if (!highlighted || (shiftLabel && highlighted)) 
            {
                imageId += CycleOption.cycleSpan / 2;
            }
            final Image labelImage = MailTextUtils.getIcon(imageId + this.textOffset);
            // Placed right of the icon with a 2-pixel gap and centred vertically within rowHeight.
            g.drawImage(labelImage, 8 + this.icon.getWidth() + 2, (this.rowHeight - labelImage.getHeight()) / 2, 20);
        }
    }

    @Override
    protected final Command[] getCommands() 
    {
        // Returning null gives the row no commands outside states 1, 3 and 4, so handleCommand
        // never sees the select command there.
        if (this.state != 1 && this.state != 3 && this.state != 4) 
        {
            return null;
        }
        return new Command[] { this.selectCommand };
    }

    public final int getLineHeight() 
    {
        return this.rowHeight;
    }

    @Override
    public final int getContentHeight() 
    {
        return this.rowHeight;
    }

    public final int getContentWidth() 
    {
        return -1;
    }

    @Override
    protected final boolean handleKey(final int keyCode) 
    {
        return super.handleKey(keyCode);
    }

    @Override
    protected final boolean handleCommand(final Command command) 
    {
        boolean handled = false;
        if ((this.state == 1 || this.state == 3 || this.state == 4) && command == this.selectCommand) 
        {
            // With cycleSpan 12 and stepCount 4 there are 3 choices, so the index runs 0, 1, 2, 0
            // and wraps.
            this.selectedIndex = (this.selectedIndex + 1) % (CycleOption.cycleSpan / this.stepCount);
            this.owner.repaint();
            handled = true;
        }
        return handled;
    }

    @Override
    protected final void onTimer(final boolean focused) 
    {
    }
}

/*
 * Fills a rectangle with a linear two-colour ARGB gradient drawn one line at a time, optionally
 * mirrored about the middle, with bevelled ends and a border on chosen sides. render picks the
 * line direction from orientation, builds or reuses the colour table for the current length, then
 * calls the half-drawing helpers in order. The helpers share curX and curY and each line advances
 * them by one pixel, so the second half starts where the first stopped. The table is cached by
 * length, so repeated renders of the same size reuse it.
 */
package emailapp.ui;

import javax.microedition.lcdui.Graphics;

public final class GradientRenderer {
    private final int startPercent;
    private final int endPercent;
    private final boolean usePercent;
    private int startOffset;
    private int endOffset;
    private boolean symmetric;
    private int curX;
    private int curY;
    /**
     * tableStart and tableEnd are the line range covered by colors; lines outside it keep the
     * helper's starting colour or the last table colour reached.
     */
    private int tableStart;
    private int tableEnd;
    /**
     * Orientation 0 draws horizontal lines stacked downward; any other value draws vertical lines
     * stepping right.
     */
    private int orientation;
    /**
     * length is the number of lines, height or width by orientation, and half is length / 2
     * rounded down.
     */
    private int length;
    private int half;
    /**
     * dx and dy reach from a line's start to its end; stepX and stepY are 1 on the axis along
     * which bevel insets shorten a line.
     */
    private int dx;
    private int dy;
    private int startColor;
    private int endColor;
    private final int strokeWidth;
    /**
     * One interpolated colour per table line; tableLength records the length it was built for.
     */
    private int[] colors;
    private int tableLength;
    private boolean beveled;
    private int bevelMode;
    private int bevelSize;
    private int borderInset;
    private int stepX;
    private int stepY;
    boolean hasBorder;
    /**
     * borderMask bits pick sides by coordinates: 1 top, 2 bottom, 4 left, 8 right.
     */
    int borderMask;
    int borderColor;

    public GradientRenderer(int startColor, int endColor, int borderMask, boolean beveled, boolean symmetric, int orientation) {
        this(startColor, endColor, 0, 0, 0, false, beveled, symmetric, orientation);
        this.borderMask = borderMask;
        // The border is drawn only for a non-zero mask.
        this.hasBorder = borderMask != 0;
    }

    private GradientRenderer(int startColor, int endColor, int strokeWidth, int colorFrom, int colorTo, boolean useArgb, boolean beveled, boolean symmetric, int orientation) {
        // bevelMode 2 bevels both ends; bevelSize 4 shortens the outermost five lines by 4 down to
        // 0 pixels at each end.
        this.bevelMode = 2;
        this.bevelSize = 4;
        this.hasBorder = false;
        this.startColor = startColor;
        this.endColor = endColor;
        this.strokeWidth = strokeWidth;
        this.startPercent = 0;
        this.endPercent = 0;
        this.usePercent = false;
        this.beveled = beveled;
        this.symmetric = symmetric;
        this.orientation = orientation;
    }

    public final void render(int x, int y, int width, int height, Graphics graphics) {
        this.curX = x;
        this.curY = y;
        if (this.beveled) {
            this.borderInset = this.bevelSize;
        } else {
            this.borderInset = 0;
        }

        // For a 100x20 rectangle with orientation 0, length is 20, half is 10 and each line runs
        // from curX to curX + 99.
        if (this.orientation == 0) {
            this.length = height;
            this.dx = width - 1;
            this.stepX = 1;
            this.dy = 0;
            this.stepY = 0;
        } else {
            this.length = width;
            this.dx = 0;
            this.stepX = 0;
            this.dy = height - 1;
            this.stepY = 1;
        }

        this.half = this.length / 2;
        graphics.setStrokeStyle(this.strokeWidth);
        // Restored from the offsets kept at the last build, so a cached table keeps its range.
        this.tableStart = this.startOffset;
        this.tableEnd = this.endOffset;
        // The color table is built on the first render and again whenever the length changes.
        if (this.colors == null || this.tableLength != this.length) {
            this.tableLength = this.length;
            // One colour per line, or per line of the first half when mirrored.
            int count = this.symmetric ? this.half : this.length;
            if (this.startPercent != this.endPercent) {
                count = this.endPercent - this.startPercent;
                if (this.usePercent) {
                    this.startOffset = this.startPercent * this.half / 100;
                    this.endOffset = this.endPercent * this.half / 100;
                    count = this.endOffset - this.startOffset;
                } else {
                    this.startOffset = this.startPercent;
                    this.endOffset = this.endPercent;
                }

                this.tableStart = this.startOffset;
                this.tableEnd = this.endOffset;
            } else if (this.symmetric) {
                this.endOffset = this.half;
                this.tableEnd = this.half;
            } else {
                this.endOffset = this.length;
                this.tableEnd = this.length;
            }

            // interpolate each ARGB channel in 8.8 fixed point
            int[] gradient = new int[count];
            int steps;
            if ((steps = gradient.length) != 0) {
                // A single line just gets startColor, which also avoids dividing by steps - 1 = 0.
                if (steps == 1) {
                    gradient[0] = this.startColor;
                } else {
                    int fromAlpha = this.startColor >>> 24;
                    int fromRed = this.startColor >>> 16 & 0xff;
                    int fromGreen = this.startColor >>> 8 & 0xff;
                    int fromBlue = this.startColor & 0xff;
                    int toAlpha = this.endColor >>> 24;
                    int toRed = this.endColor >>> 16 & 0xff;
                    int toGreen = this.endColor >>> 8 & 0xff;
                    int toBlue = this.endColor & 0xff;
                    // Per-line increment in 8.8 fixed point: blue 0 to 255 over 3 lines steps by
                    // 32640, giving 0, 127 and 255 after the shift; truncation can stop one short,
                    // so 0 to 100 over 4 lines ends at 99.
                    int alphaStep = (toAlpha - fromAlpha << 8) / (steps - 1);
                    int redStep = (toRed - fromRed << 8) / (steps - 1);
                    int greenStep = (toGreen - fromGreen << 8) / (steps - 1);
                    int blueStep = (toBlue - fromBlue << 8) / (steps - 1);
                    int alpha = fromAlpha << 8;
                    int red = fromRed << 8;
                    int green = fromGreen << 8;
                    int blue = fromBlue << 8;
                    gradient[0] = this.startColor;

                    for (int index = 1; index < steps; index++) {
                        alpha += alphaStep;
                        red += redStep;
                        green += greenStep;
                        blue += blueStep;
                        // alpha << 16 moves alpha's integer bits to 24-31, red << 8 to 16-23,
                        // green already sits at 8-15 and blue >>> 8 drops its fraction.
                        gradient[index] = alpha << 16 & ~0xffffff | red << 8 & 0xff0000 | green & 0xff00 | blue >>> 8;
                    }
                }
            }

            this.colors = gradient;
        }

        graphics.setColor(this.startColor);
        if (!this.symmetric) {
            if (this.beveled) {
                // bevelMode 0 bevels only the near end, 1 only the far end, and any other value
                // both.
                switch(this.bevelMode) {
                    case 0:
                        this.drawFirstHalfBeveled(graphics);
                        this.drawSecondHalf(graphics);
                        break;
                    case 1:
                        this.drawFirstHalf(graphics);
                        this.drawSecondHalfBeveled(graphics);
                        break;
                    default:
                        this.drawFirstHalfBeveled(graphics);
                        this.drawSecondHalfBeveled(graphics);
                }
            } else {
                this.drawFirstHalf(graphics);
                this.drawSecondHalf(graphics);
            }
        } else {
            if (this.beveled) {
                // When mirrored only the first half comes from the table; bevelMode 1 leaves its
                // start square.
                switch(this.bevelMode) {
                    case 1:
                        this.drawFirstHalf(graphics);
                        break;
                    default:
                        this.drawFirstHalfBeveled(graphics);
                }
            } else {
                this.drawFirstHalf(graphics);
            }

            // mirror the first half back over the second half
            int color = this.endColor;
            // Rows run from half down to 1, reading the table backwards; row half lies outside the
            // table and keeps endColor, and 2 * half lines are drawn in all, one fewer than length
            // when it is odd.
            for (int row = this.half; row > 0; row--) {
                if (row >= this.tableStart && row < this.tableEnd) {
                    color = this.colors[row - this.tableStart];
                }

                // Bevel mode 0 leaves the closing end square.
                if (row < this.bevelSize + 1 && this.beveled && this.bevelMode != 0) {
                    graphics.setColor(color);
                    // With bevelSize 4, rows 4 down to 1 inset the line by 0 to 3 pixels at each
                    // end.
                    graphics.drawLine(this.curX + this.stepX * (this.bevelSize - row), this.curY + this.stepY * (this.bevelSize - row), this.curX + this.dx - this.stepX * (this.bevelSize - row), this.curY + this.dy - this.stepY * (this.bevelSize - row));
                } else {
                    graphics.setColor(color);
                    graphics.drawLine(this.curX, this.curY, this.curX + this.dx, this.curY + this.dy);
                }

                this.advance();
            }
        }

        // Border lines are shortened by bevelSize at both ends when bevelled, so they stop short
        // of the cut corners.
        if (this.hasBorder) {
            graphics.setColor(this.borderColor);
            if ((this.borderMask & 1) > 0) {
                graphics.drawLine(x + this.borderInset, y, x - this.borderInset + width - 1, y);
            }

            if ((this.borderMask & 2) > 0) {
                graphics.drawLine(x + this.borderInset, y + height - 1, x - this.borderInset + width - 1, y + height - 1);
            }

            if ((this.borderMask & 4) > 0) {
                graphics.drawLine(x, y + this.borderInset, x, y - this.borderInset + height - 1);
            }

            if ((this.borderMask & 8) > 0) {
                graphics.drawLine(width + x - 1, y + this.borderInset, width + x - 1, y - this.borderInset + height - 1);
            }
        }

        // Stroke style 0 is Graphics.SOLID, restored for later drawing.
        graphics.setStrokeStyle(0);
    }

    /**
     * Draws rows 0 to half - 1; with bevelSize 4, row 0 is inset 4 pixels at each end and row 4
     * not at all.
     */
    private void drawFirstHalfBeveled(Graphics graphics) {
        int color = this.startColor;

        for(int row = 0; row < this.half; this.advance()) {
            if (row >= this.tableStart && row < this.tableEnd) {
                color = this.colors[row - this.tableStart];
            }

            // The first bevelSize plus one lines are shortened more near the edge, beveling the
            // corners.
            if (row < this.bevelSize + 1 && this.beveled) {
                graphics.setColor(color);
                graphics.drawLine(this.curX + this.stepX * (this.bevelSize - row), this.curY + this.stepY * (this.bevelSize - row), this.curX + this.dx - this.stepX * (this.bevelSize - row), this.curY + this.dy - this.stepY * (this.bevelSize - row));
            } else {
                graphics.setColor(color);
                graphics.drawLine(this.curX, this.curY, this.curX + this.dx, this.curY + this.dy);
            }

            ++row;
        }

    }

    /**
     * With length 20 and bevelSize 4, rows 15 to 19 are inset 0 to 4 pixels, mirroring the near
     * end.
     */
    private void drawSecondHalfBeveled(Graphics graphics) {
        int color = this.endColor;

        for(int row = this.half; row < this.length; this.advance()) {
            if (row >= this.tableStart && row < this.tableEnd) {
                color = this.colors[row - this.tableStart];
            }

            // The last bevelSize plus one lines mirror the bevel at the far end.
            if (this.beveled && this.bevelSize + 1 >= this.length - row) {
                graphics.setColor(color);
                graphics.drawLine(this.curX + this.stepX * (this.bevelSize + row - this.length + 1), this.curY + this.stepY * (this.bevelSize + row - this.length + 1), this.curX + this.dx - this.stepX * (this.bevelSize + row - this.length + 1), this.curY + this.dy - this.stepY * (this.bevelSize + row - this.length + 1));
            } else {
                graphics.setColor(color);
                graphics.drawLine(this.curX, this.curY, this.curX + this.dx, this.curY + this.dy);
            }

            ++row;
        }

    }

    /**
     * Rows half to length - 1 at full length, starting from endColor.
     */
    private void drawSecondHalf(Graphics graphics) {
        int color = this.endColor;

        for(int row = this.half; row < this.length; this.advance()) {
            if (row >= this.tableStart && row < this.tableEnd) {
                color = this.colors[row - this.tableStart];
            }

            graphics.setColor(color);
            graphics.drawLine(this.curX, this.curY, this.curX + this.dx, this.curY + this.dy);
            ++row;
        }

    }

    private void drawFirstHalf(Graphics graphics) {
        int color = this.startColor;

        for(int row = 0; row < this.half; this.advance()) {
            if (row >= this.tableStart && row < this.tableEnd) {
                color = this.colors[row - this.tableStart];
            }

            graphics.setColor(color);
            graphics.drawLine(this.curX, this.curY, this.curX + this.dx, this.curY + this.dy);
            ++row;
        }

    }

    /**
     * Moves to the next line, down for orientation 0 and right otherwise; every drawing loop calls
     * it once per line.
     */
    private void advance() {
        if (this.orientation == 0) {
            ++this.curY;
        } else {
            ++this.curX;
        }

    }
}

/*
 * Loads a bitmap font from a binary `.hf` resource and a matching `.png` glyph atlas, then lays
 * out and draws text with a Graphics clip. The constructor fills the glyph tables through loadFont
 * and readFontData. toGlyphCodes turns a String into one byte per character after four free bytes,
 * and drawString or drawEncoded pass those codes to layoutAndDraw. layoutAndDraw handles
 * anchoring, scrolling and per-line alignment, drawing glyphs one at a time through drawGlyph.
 * Every clip operation relies on the clip fields that saveClip fills, so saveClip must run before
 * intersectClip or restoreClip.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
    private Image fontImage;
    private int asciiCount;
    /**
     * Count of glyphs above ASCII; their byte codes run from 128 upward, and composite codes
     * follow straight after them.
     */
    private int extendedCount;
    private int totalCount;
    /**
     * Per-glyph widths without advanceOffset, indexed by glyph number; the last pairCount slots
     * hold composite widths.
     */
    private byte[] widths;
    /**
     * Width lookup by unsigned byte code, including advanceOffset, used when measuring lines for
     * right or centred alignment.
     */
    private byte[] charWidths;
    private byte[] glyphHeights;
    private byte[] glyphTops;
    /**
     * Position of each glyph's cell in the atlas image, read as unsigned bytes.
     */
    private byte[] glyphAtlasX;
    private byte[] glyphAtlasY;
    /**
     * Pairs of chars: even slots hold a character's two-byte UTF-8 form, and odd slots pack its
     * two component codes, first in the high byte.
     */
    private char[] compositeChars = null;
    private int lineHeight;
    /**
     * Added to every stored width to get a glyph's advance.
     */
    private int advanceOffset;
    private int pairCount;
    private int charSpacing;
    private int lineGap;
    private int defaultColor = 16777215;
    private static DataInputStream stream = null;
    private static int seq = 0;
    private Hashtable glyphCache = new Hashtable();
    private static long[] crcTable = new long[256];
    private int lastX = 0;
    private int lastY = 0;
    private Image[] pages = null;
    int color = 16777215;
    int style = -1;
    /**
     * Copy of the last clip saved by saveClip; clipRight and clipBottom are derived from it so
     * intersectClip can compare edges directly.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int clipRight;
    private int clipBottom;

    // Standard CRC-32 lookup table.
    static
    {
        for (int index = 0; index < 256; ++index)
        {
            long crc = index;

            for (int bit = 0; bit < 8; ++bit)
            {
                crc = (crc & 1L) != 0L ? 3988292384L ^ crc >> 1 : crc >> 1;
            }

            crcTable[index] = crc;
        }
    }

    /**
     * Reads the glyph tables first, then the atlas image; a failure in either is caught and
     * logged, so the font may be left only partly set up.
     */
    public BitmapFont(String name)
    {
        this.loadFont(name);

        try
        {
            this.fontImage = Image.createImage(name + ".png");
        }
        catch (Exception e)
        {
            log("createImage " + name + " Exception " + e);
        }

        log("Loading Font: " + name);
    }

    /**
     * Header bytes in order: two skipped bytes, a style byte, advanceOffset, lineHeight,
     * asciiCount, extendedCount and pairCount, followed by four bytes per composite and then five
     * arrays of totalCount bytes each.
     */
    private void readFontData(InputStream in) throws IOException
    {
        in.read();
        log("HFONT - readBin1");
        in.read();
        // Only the top three bits of the byte are kept as style, so it ends up in the range 0 to
        // 7.
        this.style = in.read() & 255;
        this.style >>= 5;
        this.advanceOffset = in.read();
        this.lineHeight = in.read();
        this.asciiCount = in.read();
        this.extendedCount = in.read();
        this.totalCount = this.asciiCount + this.extendedCount;
        this.pairCount = in.read();
        this.compositeChars = new char[this.pairCount << 1];
        log("HFONT - readBin2");
        byte[] pairData = new byte[this.pairCount << 2];
        in.read(pairData);
        log("HFONT - readBin3");
        this.glyphAtlasX = new byte[this.totalCount];
        in.read(this.glyphAtlasX, 0, this.totalCount);
        this.glyphAtlasY = new byte[this.totalCount];
        in.read(this.glyphAtlasY, 0, this.totalCount);
        this.glyphHeights = new byte[this.totalCount];
        in.read(this.glyphHeights, 0, this.totalCount);
        // Composite widths are computed below rather than read, so only the first totalCount slots
        // are filled from the stream.
        this.widths = new byte[this.totalCount + this.pairCount];
        in.read(this.widths, 0, this.totalCount);
        this.glyphTops = new byte[this.totalCount];
        in.read(this.glyphTops, 0, this.totalCount);
        log("HFONT - readBin4");
        log("HFONT - readBin5");
        int charIndex = 0;
        int widthIndex = this.totalCount;
        int dataIndex = 0;

        // Each composite entry is a UTF-8 encoded character followed by the two glyph codes it is drawn from.
        while (charIndex < this.pairCount << 1)
        {
            char sourceChar = (char)(((pairData[dataIndex++] & 255) << 8 | pairData[dataIndex++] & 255) & '\uffff');
            byte firstPart = pairData[dataIndex++];
            byte secondPart = pairData[dataIndex++];
            // Composite width is the wider of its two parts, stored without advanceOffset like the
            // other widths; this relies on the single-glyph widths having been read already.
            this.widths[widthIndex++] = (byte)(Math.max(byteWidth(firstPart), byteWidth(secondPart)) - this.advanceOffset & 255);
            this.compositeChars[charIndex++] = sourceChar;
            this.compositeChars[charIndex++] = (char)(((firstPart & 255) << 8 | secondPart & 255) & '\uffff');
        }

        log("HFONT - readBin6");
        log("HFONT - readBin7");
        this.charWidths = new byte[256];

        // Covers ASCII, extended and composite codes; the byte cast maps codes of 128 and above to
        // the negative values that byteWidth expects.
        for (int code = 32; code < 128 + this.extendedCount + this.pairCount; ++code)
        {
            this.charWidths[code] = (byte)(byteWidth((byte)code) & 255);
        }
    }

    private static void log(String message)
    {
    }

    private void loadFont(String name)
    {
        InputStream in = null;

        try
        {
            in = "".getClass().getResourceAsStream(name + ".hf");
            // If the resource is missing, the stream is null and the first read throws, which the
            // catch below absorbs, leaving the tables unset.
            this.readFontData(in);
        }
        catch (Exception e)
        {
            log("!" + e.toString());
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ignored)
            {
                ;
            }

            in = null;
        }
    }

    // Glyph codes start at index 4; the first four bytes are left free.
    public byte[] toGlyphCodes(String text)
    {
        int length = text.length();
        char[] chars = new char[length];
        // Unmapped characters keep code 0, which the layout skips without drawing or advancing.
        byte[] codes = new byte[length + 4];

        if (text == null)
        {
            return null;
        }
        else
        {
            text.getChars(0, length, chars, 0);
            int index = 0;

            while (true)
            {
                if (index < length)
                {
                    if (chars[index] < 128)
                    {
                        // Characters past the font's ASCII range are skipped, while control
                        // characters below 32, such as 10 and 13, pass through so the layout can
                        // break lines.
                        if (chars[index] >= 32 + this.asciiCount)
                        {
                            ++index;
                            continue;
                        }

                        codes[index + 4] = (byte)(chars[index] & 127);
                    }
                    else
                    {
                        // Two-byte UTF-8 form, as stored in the font's composite table.
                        char encoded = (char)(49280 | (chars[index] << 2 & 7936 | chars[index] & 63));
                        // Shifting by 2 and masking moves bits 6 to 10 into bits 8 to 12, while
                        // the low six bits stay in place; for example, char 233 becomes 49280 |
                        // 768 | 41 = 50089.
                        for (int pairIndex = 0; pairIndex < this.pairCount << 1; pairIndex += 2)
                        {
                            if (encoded == this.compositeChars[pairIndex])
                            {
                                // Composite codes follow the extended glyphs: with extendedCount
                                // 5, pairIndex 4 gives (byte)-121, which is unsigned 135.
                                codes[index + 4] = (byte)(-128 + (pairIndex >> 1) + this.extendedCount);
                                break;
                            }
                        }
                    }

                    ++index;
                    continue;
                }

                return codes;
            }
        }
    }

    /**
     * Returns the advance for one code: 0 for codes 0 to 31 and for ASCII codes with no glyph;
     * otherwise widths plus advanceOffset.
     */
    int byteWidth(byte code)
    {
        if (0 <= code && code < 32)
        {
            return 0;
        }
        else
        {
            // For a negative byte, XOR with -128 gives its offset above 128; for example,
            // (byte)0x81 reads widths[asciiCount + 1]. Composite codes land on the widths slots
            // from totalCount upward.
            return (code & -128) == 0 ? (code - 32 >= this.asciiCount ? 0 : this.widths[code - 32] + this.advanceOffset) : this.widths[(code ^ -128) + this.asciiCount] + this.advanceOffset;
        }
    }

    /**
     * Maps one character to the same byte code that toGlyphCodes would produce, returning 0 when
     * no glyph matches.
     */
    byte encodeChar(char ch)
    {
        byte code = 0;

        if (ch >= 128)
        {
            char encoded = (char)(49280 | (ch << 2 & 7936 | ch & 63));
            for (int pairIndex = 0; pairIndex < this.pairCount << 1; pairIndex += 2)
            {
                if (encoded == this.compositeChars[pairIndex])
                {
                    code = (byte)(-128 + (pairIndex >> 1) + this.extendedCount);
                    return code;
                }
            }
        }
        else if (ch < 32 + this.asciiCount)
        {
            // Control characters below 32 also land here and return themselves, and byteWidth
            // gives them width 0.
            code = (byte)(ch & 127);
        }

        return code;
    }

    /**
     * Includes advanceOffset through byteWidth, plus the current extra character spacing.
     */
    int charAdvance(char ch)
    {
        return this.byteWidth(this.encodeChar(ch)) + this.charSpacing;
    }

    public int getLineHeight()
    {
        return this.lineHeight + this.lineGap;
    }

    /**
     * Counts lines by the codes 10 and 13 after the four free bytes, so a 13 followed by 10 counts
     * as two breaks. With lineHeight 10 and lineGap 2, one break gives 12 + 12 - 2 = 22.
     */
    public int getTextHeight(byte[] codes)
    {
        int height = this.lineHeight + this.lineGap;
        int length = codes.length;
        int index = 4;

        if (index >= length)
        {
            return 0;
        }
        else
        {
            for (; index < length; ++index)
            {
                if (codes[index] == 10 || codes[index] == 13)
                {
                    height += this.lineHeight + this.lineGap;
                }
            }

            return height - this.lineGap;
        }
    }

    public void setCharSpacing(int spacing)
    {
        this.charSpacing = spacing;
    }

    /**
     * Draws with no box and no scroll, then returns only the width field, bits 10 to 20 of the
     * packed result.
     */
    public int drawString(Graphics graphics, String text, int x, int y, int anchor)
    {
        return this.drawEncoded(graphics, this.toGlyphCodes(text), x, y, -1, -1, 0, anchor) >> 10 & 2047;
    }

    /**
     * boxWidth or boxHeight of zero or less means no limit on that side, and scrollY moves the
     * text up inside the box.
     */
    public int drawEncoded(Graphics graphics, byte[] codes, int x, int y, int boxWidth, int boxHeight, int scrollY, int anchor)
    {
        int callerX = graphics.getClipX();
        int callerY = graphics.getClipY();
        int callerWidth = graphics.getClipWidth();
        int callerHeight = graphics.getClipHeight();
        int result = this.layoutAndDraw(graphics, codes, x, y, boxWidth, boxHeight, scrollY, anchor, false);
        // layoutAndDraw leaves the text box's clip set; the caller's clip is put back.
        graphics.setClip(callerX, callerY, callerWidth, callerHeight);
        return result;
    }

    // Result: height in the low bits, width shifted left by 10,
    // 0x200000 when lines were skipped above the box and 0x400000 when text was cut off below it.
    private final int layoutAndDraw(Graphics graphics, byte[] codes, int x, int y, int boxWidth, int boxHeight, int scrollY, int anchor, boolean unusedFlag)
    {
        int index = 4;
        int length = codes.length;
        int originX = x;
        int flags = 0;
        int lineStep = this.lineHeight + this.lineGap;
        int maxWidth = 0;

        if (index >= length)
        {
            return 0;
        }
        else
        {
            if (anchor == 0)
            {
                anchor = Graphics.LEFT | Graphics.TOP;
            }

            if ((anchor & Graphics.BASELINE) != 0)
            {
                // BASELINE raises the text by three quarters of its height; a height of 20 gives 5
                // + 10 = 15.
                y -= (this.getTextHeight(codes) >> 2) + (this.getTextHeight(codes) >> 1);
            }
            else if ((anchor & Graphics.BOTTOM) != 0)
            {
                y -= this.getTextHeight(codes);
            }
            else if ((anchor & Graphics.VCENTER) != 0)
            {
                y -= this.getTextHeight(codes) >> 1;
            }

            // top keeps the unscrolled position and serves as the box's top edge, while y carries
            // the scroll offset.
            int top = y;
            y -= scrollY;
            this.saveClip(graphics);
            int clipLeft;

            // The box's left edge is found from the anchor so that the clip covers the region the
            // text is aligned into.
            if (boxWidth > 0)
            {
                if ((anchor & Graphics.RIGHT) != 0)
                {
                    clipLeft = x - boxWidth;
                }
                else if ((anchor & Graphics.HCENTER) != 0)
                {
                    clipLeft = x - (boxWidth >> 1);
                }
                else
                {
                    clipLeft = x;
                }

                if (boxHeight > 0)
                {
                    this.intersectClip(graphics, clipLeft, top, boxWidth, boxHeight);
                }
                else
                {
                    // With no box height, the box runs from top for the full height of the
                    // caller's clip.
                    this.intersectClip(graphics, clipLeft, top, boxWidth, this.clipHeight);
                }
            }
            else
            {
                if ((anchor & Graphics.RIGHT) != 0)
                {
                    clipLeft = x - this.clipWidth;
                }
                else if ((anchor & Graphics.HCENTER) != 0)
                {
                    clipLeft = x - (this.clipWidth >> 1);
                }
                else
                {
                    clipLeft = x;
                }

                if (boxHeight > 0)
                {
                    this.intersectClip(graphics, clipLeft, top, this.clipWidth, boxHeight);
                }
            }

            // The narrowed clip becomes the one every glyph restores to.
            this.saveClip(graphics);

            if (boxHeight > 0)
            {
                // If scrolling pushes the first line so low that it cannot fit fully in the box,
                // nothing is drawn and only the skipped flag is returned.
                if (y >= top + boxHeight - (lineStep - this.lineGap))
                {
                    return 2097152;
                }

                // Skip whole lines scrolled above the box.
                for (; y <= top - lineStep; y += lineStep)
                {
                    // Each pass consumes codes up to and including the next 10 or 13; running out
                    // of codes means the whole text is above the box.
                    flags |= 2097152;
                    int skipped;

                    do
                    {
                        skipped = codes[index++] & 255;
                    }
                    while (index < length && skipped != 13 && skipped != 10);

                    if (index >= length)
                    {
                        return 2097152;
                    }
                }

                // A line that is partly above the box still counts as skipped, even though it is
                // drawn clipped.
                if (y < top)
                {
                    flags |= 2097152;
                }
            }

            // For RIGHT and HCENTER the first pass only measures the first line
            // and places x; it then continues without advancing index, so the same code is
            // processed again.
            boolean alignPending = (anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0;

            while (index < length)
            {
                int code = codes[index] & 255;

                if (!alignPending && code >= 32)
                {
                    if (code == 32)
                    {
                        // The space glyph is index 0 and is never drawn, only advanced over.
                        x += this.widths[0] + (this.advanceOffset + this.charSpacing);
                    }
                    else if (code < 128)
                    {
                        x += this.drawGlyph(graphics, code - 32, x, y) + (this.advanceOffset + this.charSpacing);
                    }
                    else
                    {
                        code -= 128;

                        if (code < this.extendedCount)
                        {
                            x += this.drawGlyph(graphics, code + this.asciiCount, x, y) + (this.advanceOffset + this.charSpacing);
                        }
                        else
                        {
                            // Composite character: draw both component glyphs centred on the composite width.
                            code -= this.extendedCount;
                            int shift = 8;

                            while (shift >= 0)
                            {
                                int part = this.compositeChars[(code << 1) + 1] >> shift & 255;

                                if (part >= 32)
                                {
                                    if (part < 128)
                                    {
                                        part -= 32;
                                    }
                                    else
                                    {
                                        // Component bytes of 128 and above are extended glyphs, so
                                        // they map to index part - 128 + asciiCount.
                                        part -= 128 - this.asciiCount;
                                    }

                                    if (part < this.totalCount)
                                    {
                                        // Each part is offset by half the difference between
                                        // widths: a composite width of 8 and a part width of 6
                                        // shift the part right by 1.
                                        this.drawGlyph(graphics, part, x + (this.widths[this.totalCount + code] - this.widths[part] >> 1), y);
                                    }
                                }

                                shift -= 8;
                            }

                            x += this.widths[this.totalCount + code] + (this.advanceOffset + this.charSpacing);
                        }
                    }
                }
                else if (alignPending || code == 10 || code == 13)
                {
                    // For any anchor without LEFT, the rest of the line is measured from this
                    // point, so x can be placed before the line's glyphs are drawn.
                    if ((anchor & Graphics.LEFT) == 0)
                    {
                        int scan = index;
                        int lineWidth;

                        // When called on a line break, the break itself adds no width and the scan
                        // measures the line that follows it.
                        if (code < 32)
                        {
                            lineWidth = 0;
                        }
                        else
                        {
                            lineWidth = this.charWidths[codes[scan] & 255] + this.charSpacing;
                        }

                        while (++scan < length && codes[scan] != 10 && codes[scan] != 13)
                        {
                            lineWidth += this.charWidths[codes[scan] & 255] + this.charSpacing;
                        }

                        // The last character's advanceOffset and spacing are removed, so the width
                        // ends at the edge of the last glyph.
                        int visibleWidth = lineWidth - (this.advanceOffset + this.charSpacing);

                        if (visibleWidth > maxWidth)
                        {
                            maxWidth = visibleWidth;
                        }

                        if ((anchor & Graphics.RIGHT) != 0)
                        {
                            x = originX - visibleWidth;
                        }
                        else if ((anchor & Graphics.HCENTER) != 0)
                        {
                            x = originX - (visibleWidth >> 1);
                        }
                        else
                        {
                            x = originX;
                        }
                    }
                    else
                    {
                        // For LEFT-anchored text, the width is known only after drawing, so it is
                        // taken from how far x has moved.
                        int drawnWidth = x - originX;

                        if (drawnWidth > maxWidth)
                        {
                            maxWidth = drawnWidth;
                        }

                        x = originX;
                    }

                    // The first measurement for alignment ends here without advancing index or y,
                    // so the first code is then drawn normally.
                    if (alignPending)
                    {
                        alignPending = false;
                        continue;
                    }

                    y += lineStep;

                    if (boxHeight > 0 && y >= top + boxHeight)
                    {
                        // The text ran past the box bottom, so the result reports the box size and
                        // sets the cut-off flag.
                        return flags | 4194304 | boxHeight | boxWidth << 10;
                    }
                }

                ++index;
            }

            if ((anchor & Graphics.LEFT) != 0)
            {
                int drawnWidth = x - originX;

                if (drawnWidth > maxWidth)
                {
                    maxWidth = drawnWidth;
                }
            }

            // A last line that does not fully fit in the box is reported with the cut-off flag and
            // the box height.
            if (boxHeight > 0 && y + lineStep > top + boxHeight)
            {
                return flags | 4194304 | boxHeight | maxWidth << 10;
            }

            // Height is measured to the bottom of the last line; two unscrolled lines with
            // lineStep 12 and maxWidth 50 give 24 | 51200.
            return flags | y + lineStep - top | maxWidth << 10;
        }
    }

    /**
     * Clips to the glyph's cell, draws the atlas, then restores the saved clip, returning the
     * stored width without advanceOffset.
     */
    private int drawGlyph(Graphics graphics, int glyph, int x, int y)
    {
        byte width = this.widths[glyph];
        byte height = this.glyphHeights[glyph];
        int left = x;
        // glyphTops shifts each glyph down from the line top, so glyphs of different heights share
        // one line.
        int top = y + this.glyphTops[glyph];
        int offsetX = this.glyphAtlasX[glyph] & 255;
        int offsetY = this.glyphAtlasY[glyph] & 255;

        if (this.intersectClip(graphics, left, top, width, height))
        {
            // The whole font image is drawn so that the glyph's atlas position, given by the
            // unsigned glyphAtlasX and glyphAtlasY bytes, lands at left and top; the clip set just above limits the
            // drawing to that one glyph cell.
            graphics.drawImage(this.fontImage, left - offsetX, top - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        // Runs even when the glyph was fully clipped, so the next glyph always starts from the
        // saved clip.
        this.restoreClip(graphics);
        return width;
    }

    /**
     * Reads the current Graphics clip into the fields that intersectClip and restoreClip use.
     */
    private void saveClip(Graphics graphics)
    {
        this.clipX = graphics.getClipX();
        this.clipY = graphics.getClipY();
        this.clipWidth = graphics.getClipWidth();
        this.clipHeight = graphics.getClipHeight();
        this.clipRight = this.clipX + this.clipWidth;
        this.clipBottom = this.clipY + this.clipHeight;
    }

    private void restoreClip(Graphics graphics)
    {
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }

    /**
     * Intersects the rectangle with the saved clip and sets the result on graphics only when it is
     * not empty; the return value tells the caller whether anything can be drawn.
     */
    private boolean intersectClip(Graphics graphics, int x, int y, int width, int height)
    {
        int left = x;
        int right = x + width;

        if (left < this.clipX)
        {
            left = this.clipX;
        }

        if (right > this.clipRight)
        {
            right = this.clipRight;
        }

        // An empty or inverted horizontal span leaves the current clip untouched.
        if (right <= left)
        {
            return false;
        }
        else
        {
            int top = y;
            int bottom = y + height;

            if (top < this.clipY)
            {
                top = this.clipY;
            }

            if (bottom > this.clipBottom)
            {
                bottom = this.clipBottom;
            }

            if (bottom <= top)
            {
                return false;
            }
            else
            {
                graphics.setClip(left, top, right - left, bottom - top);
                return true;
            }
        }
    }
}

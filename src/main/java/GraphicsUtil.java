/*
 * Static drawing helpers for a Nokia MIDP canvas: sprite-sheet cells with Sprite transform codes,
 * per-pixel tint and alpha fades, outlined and bitmap-digit text, wrapped text, translucent
 * rectangles, random numbers and stream reading. Pixel effects read a region through getPixelsOf,
 * change the ARGB values, then hand them to drawRotatedPixels, which applies the transform in
 * software and calls drawRGB. Most drawing methods set a clip for their target and end by
 * resetting it to the full GameCanvas screen, so a caller's own clip is lost.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GraphicsUtil
{
    public static int defaultMode=3;
    public static int anchor = Graphics.LEFT | Graphics.TOP;

    /**
     * Shared DirectGraphics wrapper; drawTransformedImage sets it and clears it again before
     * returning.
     */
    public static DirectGraphics dg;

    public static int instanceCount=0;

    public static Random random=new Random(System.currentTimeMillis());

    /**
     * ARGB value a blank mutable image reads back as; getPixelsOf leaves uncovered pixels in this
     * colour, so the tint and alpha routines zero pixels that match it.
     */
    public static int transparentColor;

    static
    {
        /* determine transparentColor */
        GraphicsUtil.initTransparentColor();
    }

    public static void initTransparentColor()
    {
        Image img = Image.createImage(1,1);
        int[] colors = GraphicsUtil.getPixelsOf(img, 0, 0, 1, 1);
        GraphicsUtil.transparentColor = colors[0];
    }

    /**
     * Draws the w-by-h cell at (offX, offY) of img at (x, y), flipping or rotating the whole image
     * with DirectGraphics and clipping to the cell. Flipping moves the cell inside the image, so
     * the origin shifts by its new position: for ROT180 with a 64-wide image, 16-wide cell and
     * offX 16, the cell lands at 64-16-16 = 32 and the image is drawn at x-32.
     */
    public static void drawTransformedImage(Graphics g,Image img,int offX, int offY, int w, int h, int mode,
                                            int x, int y)
    {
        // restrict drawing to the destination cell
        if (mode < 4)
        {
            // Sprite codes below 4 keep the cell's shape; from 4 upward width and height swap, so
            // the clip is h wide and w tall.
            g.setClip(x, y, w, h);
            g.clipRect(x,y,w,h);
        }
        else
        {
            g.setClip(x, y, h, w);
            g.clipRect(x,y,h,w);
        }
        dg= DirectUtils.getDirectGraphics(g);

        switch(mode)
        {
        // A mirror plus a half turn is a vertical flip, so only the vertical offset moves.
        case Sprite.TRANS_MIRROR_ROT180:
            dg.drawImage(img, x - offX, y - (img.getHeight() - h - offY),
                     Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
            break;
        case Sprite.TRANS_MIRROR:
            dg.drawImage(img, x - (img.getWidth() - w - offX), y - offY,
                     Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            break;
        case Sprite.TRANS_ROT180:
            dg.drawImage(img, x - (img.getWidth() - w - offX), y - (img.getHeight() -h - offY),
                     Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
            break;
        // Sprite quarter turns are clockwise while DirectGraphics rotations run counter-clockwise,
        // so TRANS_ROT90 pairs with ROTATE_270 and TRANS_ROT270 with ROTATE_90.
        case Sprite.TRANS_ROT90:
            dg.drawImage(img, x - (img.getHeight() - h - offY), y - offX,
                     Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
            break;
        case Sprite.TRANS_ROT270:
            dg.drawImage(img, x - offY, y - (img.getWidth() - w -offX),
                  Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
            break;
        case Sprite.TRANS_NONE:
        default:
            dg.drawImage(img, x -offX, y -offY, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_0);
            break;
        }

        dg=null;
        g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }

    /**
     * Cells are numbered row by row: a 64-wide sheet with 16-wide cells has 4 columns, so cell 6
     * is row 1, column 2, at source (32, cellhs).
     */
    public static void drawImageCell(Graphics g, Image img, int cell, int cellws, int cellhs, int transform, int x, int y)
    {
        int cols = img.getWidth()/cellws;
        int srcY=(cell/cols)*cellhs;
        int srcX=(cell%cols)*cellws;

        drawTransformedImage(g, img, srcX, srcY, cellws, cellhs, transform, x, y);
    }

    // min is inclusive, max is exclusive
    public static int randomInRange(int min, int max)
    {
        // An empty or inverted range returns -1, which cannot be told apart from a real result
        // when -1 lies inside the range.
        if (max <= min)
        {
            return -1;
        }
        int range = max - min;
        // Example: min 3, max 7 gives range 4; the remainder 0 to 3 is shifted to 3 to 6.
        int val = Math.abs(random.nextInt());
        val = val % range;
        val += min;
        return val;
    }

    /**
     * Wraps by character, not by word: each '\n' ends a line and is dropped, and a line also ends
     * just before the first character that would make its measured width reach width. Consecutive
     * newlines give empty lines; empty text gives one empty line.
     */
    public static String[] wrapText(String text, int width, Font font)
    {
        int beginIdx=0,finalIdx=0;
        Vector list = new Vector();

        /* extended string, so that the loop accepts the last line as valid */
        String sExt = text + '\n';

        /* wrap the text to the given width */
        for(int i=0; i < sExt.length(); i++)
        {
            boolean lineTerminator = false;

            /* is the line finished? */
            if(sExt.charAt(i) == '\n')
                lineTerminator = true;

            /* is the width achieved? */
            else if(font.substringWidth(sExt, beginIdx, i-beginIdx+1) >= width)
                lineTerminator = true;

            if(lineTerminator)
            {
                // The character at i is left out; after a width break it starts the next line,
                // since beginIdx becomes i.
                String line = sExt.substring(beginIdx, i);
                finalIdx = i;

                list.addElement(line);

                /* eat the '\n' */
                if(sExt.charAt(i) == '\n') finalIdx++;

                beginIdx = finalIdx;
            }
        }

        /* create 'lines' */
        String[] strings = new String[list.size()];
        list.copyInto(strings);

        return strings;
    }

    /**
     * A negative outlineColor skips the outline; otherwise the string is drawn at all eight
     * one-pixel neighbours in that colour, then in color on top.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y,
                                          int color, int outlineColor)
    {
        if(outlineColor >= 0)
        {
            g.setColor(outlineColor);
            g.drawString( s, x+1, y-1,anchor );
            g.drawString( s, x-1, y+1,anchor );
            g.drawString( s, x-1, y-1,anchor );
            g.drawString( s, x+1, y+1,anchor );
            g.drawString( s, x, y-1, anchor );
            g.drawString( s, x, y+1, anchor );
            g.drawString( s, x-1, y, anchor );
            g.drawString( s, x+1, y, anchor );
        }

        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * im is a strip of ten equal glyphs for 0 to 9, and s must hold only those digits or parseInt
     * throws. The digits are centred in a field width glyphs wide: with 8-pixel glyphs, width 5
     * and "42", they shift right by (5-2)*8/2 = 12.
     */
    public static void drawDigits(Graphics g, Image im, String s, int x, int y, int width)
    {
        int digitX;
        int digitWidth;
        String digit=null;

        for(int i=0;i<s.length();i++)
        {
            digit= s.substring(i,i+1);
            digitWidth= im.getWidth()/10 ;
            digitX=(i*digitWidth) + x + (((width - s.length())*digitWidth)/2);

            g.setClip(digitX,y, digitWidth,im.getHeight());
            // Shifting the strip left by digit*digitWidth puts that glyph inside the one-cell clip.
            g.drawImage(im, digitX - Integer.parseInt(digit)*digitWidth, y, anchor);
        }
        g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }

    /**
     * color is ARGB: alpha 0 draws nothing, 255 uses a plain fillRect, and values between go
     * through fillPolygon, which blends by the colour's alpha.
     */
    public static void fillAlphaRect(Graphics g, int color, int x, int y, int w, int h)
    {
        // restrict drawing to the rectangle
        g.setClip(x,y,w,h);
        int alpha = color >>>24;
        if(alpha==0)
        {
            g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
            return;
        }
        if(alpha==255)
        {
            g.setColor(color&0x00ffffff);
            g.fillRect(x,y,w,h);
            g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
            return;
        }
        DirectUtils.getDirectGraphics(g).fillPolygon(
            new int[] { x, x+w, x+w, x },
            0,
            new int[] { y, y, y+h, y+h},
            0, 4, color);
        g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }

    public static void printError(Exception e)
    {
        e.printStackTrace();
    }

    /**
     * Reads to end of stream in 64-byte chunks; the input stream is not closed here.
     */
    public static byte[] readFully(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = 0;
        int total = 0;
        byte[] tmp = new byte[64];
        while( ( len = in.read( tmp ) ) != -1 )
        {
            total += len;
            out.write( tmp, 0, len );
        }
        byte[] data = out.toByteArray();
        out.close();
        return data;
    }

    /**
     * Returns the w-by-h region at (x, y) as row-major ARGB ints. Drawing im at (-x, -y) on a
     * scratch mutable image puts the region at its origin for getPixels; pixels im leaves
     * transparent keep the blank colour, which is transparentColor.
     */
    public static int[] getPixelsOf(Image im, int x, int y, int w, int h)
    {
        int[] buf = new int[w*h];
        // create a temporary image, copy the image to the new image,
        // then get the pixels from that image instead.
        Image scratch=Image.createImage(w,h);
        Graphics g=scratch.getGraphics();
        g.drawImage(im,-x,-y,anchor);
        DirectGraphics dg=DirectUtils.getDirectGraphics(g);
        dg.getPixels(buf,0,w, 0, 0, w, h, DirectGraphics.TYPE_INT_8888_ARGB);
        scratch=null;
        return buf;
    }

    /**
     * Blends visible pixels toward tintColor's RGB by its alpha, forcing them opaque: red 200 with
     * tint red 100 at alpha 128 gives 200*127/255 + 100*128/255 = 99 + 50 = 149.
     */
    public static void drawTintedImage(Graphics g, Image im, int x, int y, int w, int h, int mode,
                                       int destx, int desty, int tintColor)
    {
        // computing each pixel is slow, so computed colours are cached.

        int cellSize=w*h;
        int buf[] = getPixelsOf(im,x,y,w,h);

        // tint parts
        int alpha = tintColor >>> 24;
        int red = tintColor >>> 16 &0xff;
        int green = tintColor >>> 8 &0xff;
        int blue = tintColor &0xff;

        int r,g2,b;
        // Maps each source colour, as a decimal string, to its tinted value so repeated colours
        // are blended once per call.
        Hashtable cache = new Hashtable();
        for(int i=0;i<cellSize;i++)
        {
            if(buf[i]==GraphicsUtil.transparentColor)
            {
                buf[i]=0;
            }
            else if(buf[i]>>>24 != 0) // not fully transparent
            {
                String colorKey=Integer.toString(buf[i]);
                if(cache.containsKey(colorKey))
                {
                    buf[i]=Integer.parseInt((String)cache.get(colorKey));
                }
                else
                {
                    r = (buf[i] >>> 16 & 0xff) ;
                    g2 = (buf[i] >>> 8 & 0xff) ;
                    b = (buf[i] & 0xff) ;

                    r = ((r*(255-alpha)/255 + ((red*alpha)/255)));
                    g2 = ((g2*(255-alpha)/255 + ((green*alpha)/255)));
                    b = ((b*(255-alpha)/255 + ((blue*alpha)/255)));

                    buf[i]= (r << 16 | g2 << 8 | b) |0xff000000;
                    cache.put(colorKey,Integer.toString(buf[i]));
                }
            }
        }
        GraphicsUtil.drawRotatedPixels(g, buf, destx, desty, w, h, mode, true);
    }

    public static void drawImageTinted(Graphics g,Image im, int destx, int desty, int mode, int tintColor)
    {
        drawTintedImage(g,im,0,0,im.getWidth(),im.getHeight(),mode,destx,desty,tintColor);
    }

    /**
     * Replaces, not scales, the alpha of visible pixels: 0 or less draws nothing, 255 or more
     * takes the plain transformed draw, and 128 puts 0x80 in each pixel's top byte.
     */
    public static void drawImageAlpha(Graphics g, Image im, int x, int y, int w, int h, int mode,
                                      int destx, int desty, int alpha)
    {
        if(alpha <= 0) return;
        if(alpha >= 255)
        {
            drawTransformedImage(g,im,x,y,w,h,mode,destx,desty);
            return;
        }
        alpha=alpha<<24;

        int cellSize=w*h;
        int buf[] = getPixelsOf(im,x,y,w,h);

        for(int i=0;i<cellSize;i++)
        {
            if(buf[i]==GraphicsUtil.transparentColor)
            {
                buf[i]=0;
            }
            else if(buf[i]>>>24 != 0) // not fully transparent
            {
                buf[i]=(buf[i] & 0x00ffffff) |alpha ;
            }
        }
        GraphicsUtil.drawRotatedPixels(g, buf, destx, desty, w, h, mode, true);
    }

    /**
     * For quarter turns the drawn block is imheight wide and imwidth tall.
     */
    public static void drawRotatedPixels(Graphics g,int buf[], int destx, int desty, int imwidth, int imheight, int rotation, boolean processAlpha )
    {
        int[] rotated;

        // restrict drawing to the destination area
        if(rotation<4)
        {
            g.setClip(destx,desty,imwidth,imheight);
        }
        else
        {
            g.setClip(destx,desty,imheight,imwidth);
        }

        int cellSize = imwidth*imheight;
        switch(rotation)
        {
        case Sprite.TRANS_MIRROR_ROT180:
            rotated = new int[cellSize];
            for(int j=0;j<imheight;j++)
            {
                // Copying row j to row imheight-j-1 reverses the rows, a vertical flip.
                System.arraycopy(buf, j*imwidth, rotated, (imheight-j-1)*imwidth,imwidth);
            }
            g.drawRGB(rotated, 0, imwidth, destx, desty, imwidth, imheight, processAlpha);
            break;
        case Sprite.TRANS_MIRROR:
            rotated = new int[cellSize];
            for(int j=0;j<imheight;j++)
            {
                for(int k=0;k<imwidth;k++)
                {
                    rotated[j*imwidth+k] = buf[j*imwidth +imwidth-k-1];
                }
            }
            g.drawRGB(rotated, 0, imwidth, destx, desty, imwidth, imheight, processAlpha);
            break;
        case Sprite.TRANS_ROT180:
            rotated = new int[cellSize];
            for(int j=0;j<imheight;j++)
            {
                for(int k=0;k<imwidth;k++)
                {
                    rotated[j*imwidth+k] = buf[(imheight-j-1)*imwidth +imwidth-k-1];
                }
            }
            g.drawRGB(rotated, 0, imwidth, destx, desty, imwidth, imheight, processAlpha);
            break;
        case Sprite.TRANS_ROT90:
            rotated = new int[cellSize];
            for(int j=0;j<imwidth;j++)
            {
                for(int k=0;k<imheight;k++)
                {
                    // Output row j is source column j read bottom to top, a clockwise quarter
                    // turn; with a 3-tall source, output (j, 0) comes from source row 2.
                    rotated[j*imheight+k] = buf[(imheight-k-1) * imwidth +j];
                }
            }
            g.drawRGB(rotated, 0, imheight, destx, desty, imheight, imwidth, processAlpha);
            break;
        case Sprite.TRANS_ROT270:
            rotated = new int[cellSize];
            for(int j=0;j<imwidth;j++)
            {
                for(int k=0;k<imheight;k++)
                {
                    // Output row j is source column imwidth-j-1 read top to bottom, a
                    // counter-clockwise quarter turn.
                    rotated[j*imheight+k] = buf[k * imwidth + imwidth-j-1];
                }
            }
            g.drawRGB(rotated, 0, imheight, destx, desty, imheight, imwidth, processAlpha);
            break;
        case Sprite.TRANS_NONE:
        default:
            g.drawRGB(buf, 0, imwidth, destx, desty, imwidth, imheight, processAlpha);
            break;
        }
        g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
    }
}

/*
 * Holds text wrapped to a box and draws its visible lines centred, moving them upward on each
 * scroll call when they overflow the box.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollingText
{
    public String[] lines;
    public int width,height,lineHeight,offsetY,speed;
    public boolean scrolling;
    public Font font;

    public ScrollingText(String text, int width, int height, int lineHeight, int scrollSpeed, Font f)
    {
        if(text==null)return;
        this.width=width;
        this.height=height;
        this.lineHeight=lineHeight;
        this.speed=scrollSpeed;
        this.font=f;

        lines=GraphicsUtil.wrapText(text, this.width-5, font);
        offsetY=0;
        // When the lines overflow, scrolling starts with the first line one lineHeight below the
        // top.
        if(this.lineHeight*lines.length>this.height)
        {
            scrolling=true;
            offsetY=this.lineHeight;
        }
    }

    public void scroll()
    {
        if(scrolling)
        {
            offsetY-=speed;
            // Once the last line has passed above the top, the text restarts at the bottom edge.
            if(offsetY <= -lineHeight*lines.length)
            {
                offsetY = this.height;
            }
        }
    }

    public void paint(Graphics g,int x, int y, int color, int outlineColor)
    {
        g.setClip(x, y, width, height);
        g.setFont(font);
        int startIdx, endIdx;

        startIdx=(-offsetY)/lineHeight;
        if(startIdx < 0) startIdx=0;
        endIdx=(height-offsetY)/lineHeight +1;
        if(endIdx > lines.length-1) endIdx = lines.length-1;

        for(int i=startIdx;i<=endIdx;i++)
        {
            GraphicsUtil.drawOutlinedString(g, lines[i],
                                            x + (width-font.stringWidth(lines[i]))/2, y + lineHeight*i + offsetY,
                                            color, outlineColor);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}

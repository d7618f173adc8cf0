import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text list or icon grid menu. Only the focused menu (the last one built or focused) takes keys,
 * and only while highlightOn. A confirm key (5, 6, 53) reports tag 0 and a cursor move tag 1 to
 * GameCanvas.onMenuAction, which ignores the menus it does not know; those are polled with
 * getSelectedIndex instead.
 */
public class MenuView
{
    /**
     * Inset on every side of a framed menu; pad() is 0 when showFrame is off, so unframed cells
     * start at posX/posY.
     */
    private static final int PAD = 6;
    /**
     * At most one menu has inFocus set at a time: focus() clears it on the previous holder.
     */
    private static MenuView focused;

    public boolean showFrame = true;
    public boolean highlightOn = true;
    public boolean inFocus;
    /** Cleared while a battle target is picked. */
    public boolean visible = true;
    public boolean leftAlign;
    /** Left/right arrows beside the selected cell (equipment slots cycle with those keys). */
    public boolean showArrows;
    /** "Press a key" arrow of a dialog that waits for a key. */
    public boolean showMoreArrow;
    /** All items in one horizontal row (battle commands). */
    public boolean singleRow;
    /**
     * cellHeight has a default of 17, while cellWidth is set by the list constructor only; a grid
     * menu must set it before it is laid out or painted.
     */
    public int posX, posY, cellWidth, cellHeight = 17;
    /** Text colour: -1 success, 1 failure, 2 set bonus, else white. */
    public byte colorMode;
    public Image iconSheet;
    public String[] items;
    /** Item id per grid cell, -1 empty; it is also the icon number in iconSheet. */
    public byte[] itemIds;
    /** Held count per item id, drawn on the grid cells. */
    public int[] counts;

    private int rows, cols, sheetCols, sheetRows, selected, top;
    private int[][] cellOffsets;

    public MenuView(Image icons, String[] items, int x, int y, int rows, int cols, int width)
    {
        iconSheet = icons;
        this.items = items;
        posX = x;
        posY = y;
        this.rows = rows;
        this.cols = cols;
        // Dialog lines are wrapped at screenWidth - 40, wider than the width they pass.
        cellWidth = width;
        // The cell widens to the widest item plus 8 pixels: a width of 60 with a 70-pixel item
        // gives 78.
        for (int i = 0; i < items.length; i++)
            cellWidth = Math.max(cellWidth, GameCanvas.smallFont.stringWidth(items[i]) + 8);
        // Building a menu takes the keys from whichever menu had them.
        focus();
    }

    /** iconSheet is a grid of sheetCols x sheetRows icons (arm.png: 8 x 9). */
    public MenuView(Image iconSheet, byte[] ids, int sheetCols, int sheetRows, int x, int y, int rows, int cols)
    {
        this.iconSheet = iconSheet;
        itemIds = ids;
        this.sheetCols = sheetCols;
        this.sheetRows = sheetRows;
        posX = x;
        posY = y;
        this.rows = rows;
        this.cols = cols;
        focus();
    }

    public void focus()
    {
        if (focused != null)
            focused.inFocus = false;
        focused = this;
        inFocus = true;
    }

    public int getSelectedIndex()
    {
        return selected;
    }

    private int count()
    {
        // A grid always has rows * cols cells, however long itemIds is; a list has one cell per
        // item.
        return items == null ? rows * cols : items.length;
    }

    private int perRow()
    {
        // With singleRow, up and down move by the whole count and wrap back to the same index, so
        // they neither move nor report.
        return singleRow ? count() : cols;
    }

    private int pad()
    {
        return showFrame ? PAD : 0;
    }

    public int getPixelHeight()
    {
        // Only the visible rows count, not all items, so a scrolling list keeps its size.
        return rows * cellHeight + 2 * pad();
    }

    private int getPixelWidth()
    {
        return perRow() * cellWidth + 2 * pad();
    }

    public void centerHorizontally()
    {
        // Width 100 on a 240-pixel screen gives posX 70.
        posX = (GameCanvas.screenWidth - getPixelWidth()) / 2;
    }

    public void centerVertically()
    {
        posY = (GameCanvas.screenHeight - getPixelHeight()) / 2;
    }

    /** Cell i is drawn at origin + cellOffsets[i] instead of on the grid. */
    public void setLayout(int[][] cellOffsets, int[] origin)
    {
        this.cellOffsets = cellOffsets;
        posX = origin[0];
        posY = origin[1];
    }

    /** Nothing to do: paint places the cells from posX/posY/cellWidth/cellHeight every frame. */
    public void layout()
    {
    }

    public void handleKey(int key)
    {
        // A menu without the highlight or without focus ignores every key, including confirm.
        if (!highlightOn || !inFocus)
            return;
        // Confirm reports the current index and never moves the cursor.
        if (key == 5 || key == 6 || key == 53)
        {
            Midlet.gameCanvas.onMenuAction(this, 0, selected);
            return;
        }
        int n = count(), step = perRow(), old = selected;
        if (key == 1 || key == 50)
            selected -= step;
        else if (key == 2 || key == 56)
            selected += step;
        else if (step > 1 && (key == 3 || key == 52))
            selected--;
        else if (step > 1 && (key == 4 || key == 54))
            selected++;
        else
            return;
        // Wraps both ways: with 6 cells, -1 becomes 5 and 7 becomes 1.
        selected = (selected + n) % n;
        // Lists with fewer rows than items scroll to keep the cursor shown.
        if (selected < top)
            top = selected;
        // The window shows rows * step cells from top: with 4 rows of 1, selecting 6 sets top to
        // 3.
        if (selected >= top + rows * step)
            top = selected - rows * step + 1;
        // A key that wraps back to the same index reports nothing.
        if (selected != old)
            Midlet.gameCanvas.onMenuAction(this, 1, selected);
    }

    public void paint(Graphics g)
    {
        // A hidden menu, or one with neither text nor icons, draws nothing, frame included.
        if (!visible || items == null && iconSheet == null)
            return;
        Font f = GameCanvas.smallFont;
        g.setFont(f);
        int w = getPixelWidth(), h = getPixelHeight(), step = perRow();
        if (showFrame)
            GameCanvas.drawFramedBox(g, GameCanvas.background, posX, posY, w, h);
        // Grid highlights cover the icon, list highlights the whole cell.
        int hw = items == null ? iconSheet.getWidth() / sheetCols : cellWidth;
        // Icon size is the sheet split evenly: a 128-pixel-wide sheet of 8 columns gives 16-pixel
        // icons.
        int hh = items == null ? iconSheet.getHeight() / sheetRows : cellHeight;
        // Draws only the scroll window, cut short at the last cell.
        int end = Math.min(count(), top + rows * step);
        for (int i = top; i < end; i++)
        {
            // Cells are placed relative to top, so the first visible cell sits at the top left.
            int cx = posX + pad() + (i - top) % step * cellWidth;
            int cy = posY + pad() + (i - top) / step * cellHeight;
            if (cellOffsets != null)
            {
                // Offsets are indexed by the absolute cell and taken from posX/posY without the
                // frame inset.
                cx = posX + cellOffsets[i][0];
                cy = posY + cellOffsets[i][1];
            }
            if (i == selected && highlightOn && inFocus)
                GraphicsUtil.fillAlphaRect(g, 0x88FFE37B, cx, cy, hw, hh);
            if (items != null)
            {
                int color = colorMode == 1 ? 0xFF0000 : colorMode == 2 ? 0xFFFF00 : colorMode == -1 ? 0x00FF00 : 0xFFFFFF;
                int tx = leftAlign ? cx + 4 : cx + (cellWidth - f.stringWidth(items[i])) / 2;
                GraphicsUtil.drawOutlinedString(g, items[i], tx, cy + (cellHeight - f.getHeight()) / 2, color, 0);
                // List cells end here: arrows and icons are drawn for grid cells only.
                continue;
            }
            // Cells past the end of itemIds are drawn as empty.
            int id = itemIds != null && i < itemIds.length ? itemIds[i] : -1;
            if (id >= 0)
            {
                GraphicsUtil.drawImageCell(g, iconSheet, id, hw, hh, 0, cx, cy);
                if (counts != null)
                {
                    // counts is indexed by item id, not by cell.
                    String s = "" + counts[id];
                    GraphicsUtil.drawOutlinedString(g, s, cx + hw - f.stringWidth(s), cy + hh - f.getHeight(), 0xFFFFFF, 0);
                }
            }
            // Arrows follow the selection even when the menu has lost focus or the highlight is
            // off.
            if (i == selected && showArrows)
            {
                g.setColor(0xFFFFFF);
                g.fillTriangle(cx - 7, cy + hh / 2, cx - 3, cy + hh / 2 - 4, cx - 3, cy + hh / 2 + 4);
                // The left arrow's tip is 7 pixels left of the cell; the right one's is 6 pixels
                // past the icon.
                g.fillTriangle(cx + hw + 6, cy + hh / 2, cx + hw + 2, cy + hh / 2 - 4, cx + hw + 2, cy + hh / 2 + 4);
            }
        }
        if (showMoreArrow)
        {
            g.setColor(0xFFFFFF);
            // Drawn as a small downward triangle inside the bottom right corner of the box.
            g.fillTriangle(posX + w - 14, posY + h - 10, posX + w - 6, posY + h - 10, posX + w - 10, posY + h - 5);
        }
    }
}

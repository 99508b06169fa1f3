/*
 * Builds, sizes, lays out and paints a table box from cell records that carry grid positions and
 * spans. A builder sequence (startRow, addCell, addBox and optionally setCaptionAlign) fills the
 * records, and finishRows then sizes the per-column and per-row arrays. calcSize derives minimum
 * and preferred column widths and caches them. layout chooses the actual column widths for the
 * available width, lays out each cell, derives row heights and turns both into offsets, which
 * setLocation, paint and the mouse handling then read. Selection, search, anchor lookup, text
 * collection and the active calls are forwarded to the cell under the point, or to every cell and
 * then the caption.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Cells are kept in the order they were added, and drag selection and search step through them in
 * that order; the caption is a separate record outside that list.
 */
class BoxTable extends Box implements ActiveBox
{

    /**
     * A tableWidth above zero is a fixed width in pixels, below zero a percentage of the available
     * width, and zero leaves the width to the content. row starts at -1 so the first startRow
     * lands on row 0, and -1 in dragOrigin and activeCell means no drag is under way.
     */
    BoxTable(DocContainer doccontainer, int tableWidth, int borderSize, Color background)
    {
        super(doccontainer);
        dragOrigin = -1;
        activeCell = -1;
        rowAlign = 1;
        // Vertical alignment 2 is the value that layout treats as centred.
        rowVAlign = 2;
        cellSpacing = 3;
        cellPadding = 1;
        targetWidth = tableWidth;
        border = borderSize;
        row = -1;
        col = 0;
        colCount = 0;
        rowCount = 0;
        cell = null;
        cellColor = null;
        cells = new Vector();
        sizeCache = null;
        caption = null;
        captionY = 0;
        captionHeight = 0;
        tableBackground = background;
    }

    void setRowAlign(int align)
    {
        rowAlign = align;
    }

    /**
     * Clearing cell makes the next addBox open a fresh 1x1 cell; the row's alignment and colour go
     * back to their defaults, with the colour falling back to the table background.
     */
    void startRow()
    {
        row++;
        col = 0;
        cell = null;
        cellColor = null;
        rowAlign = 1;
        rowVAlign = 2;
        rowColor = tableBackground;
    }

    int getDefaultAlign()
    {
        return rowAlign;
    }

    void setRowVAlign(int vAlign)
    {
        rowVAlign = vAlign;
    }

    void setRowColor(Color color)
    {
        rowColor = color;
    }

    /**
     * Changes only the most recently added cell record, and only while a cell is current; addCell
     * calls it right after appending, so each new cell takes the row's vertical alignment.
     */
    void setCellVAlign(int vAlign)
    {
        if(cell != null)
        {
            int last = cells.size() - 1;
            CellInfo cellinfo = (CellInfo)cells.elementAt(last);
            cellinfo.vAlign = vAlign;
        }
    }

    /**
     * Besides the record's background, which paint fills, cellColor is kept so that boxes added to
     * this cell later get the same back colour in addBox.
     */
    void colorLastCell(Color color)
    {
        if(cell != null)
        {
            int last = cells.size() - 1;
            CellInfo cellinfo = (CellInfo)cells.elementAt(last);
            cellinfo.background = color;
            cellColor = color;
        }
    }

    void setCellSpacing(int spacing)
    {
        cellSpacing = spacing;
    }

    void setCellPadding(int padding)
    {
        cellPadding = padding;
    }

    /**
     * Places a new cell at the cursor (row, col), first moving col past any earlier cell that
     * spans down into this row and overlaps the requested columns, then advances col by colSpan. A
     * width or height above zero is an explicit size; zero means none.
     */
    void addCell(int colSpan, int rowSpan, int width, int height)
    {
        // A cell added before any startRow goes into row 0.
        if(row < 0)
            row = 0;
        int cellCount = cells.size();
        int skippedColumn = -1;
        // Example: a row-0 cell at column 0 with rowSpan 2 and colSpan 1, and a new 1x1 cell
        // requested in row 1 at col 0: 0<1, 0+2>1, 0>=0 and 0+1>0 all hold, so the new cell moves
        // to column 1.
        for(int i = 0; i < cellCount; i++)
        {
            CellInfo cellinfo = (CellInfo)cells.elementAt(i);
            if((cellinfo.row < row) && (cellinfo.row + cellinfo.rowSpan > row) && (cellinfo.column >= col) && (col + colSpan > cellinfo.column) && (skippedColumn < cellinfo.column))
            {
                col = cellinfo.column + cellinfo.colSpan;
                skippedColumn = cellinfo.column;
                // Restarting the scan lets the moved col be checked against cells already passed;
                // skippedColumn only rises, so the same spanning cell cannot move col again.
                i = 0;
            }
        }

        cell = new BoxTableCell();
        CellInfo newInfo = new CellInfo(cell, row, col, rowSpan, colSpan, width, height);
        cells.addElement(newInfo);
        setCellVAlign(rowVAlign);
        if(rowColor != null)
            colorLastCell(rowColor);
        // colCount counts the columns where some cell starts. A cell at column 2 with colSpan 3
        // raises colCount only to 3, and calcSize and layout clip its span to the columns that
        // exist.
        rowCount = row + 1;
        if(col + 1 > colCount)
            colCount = col + 1;
        col += colSpan;
    }

    /**
     * Starts the caption: it becomes the current cell, so the following addBox calls fill it, and
     * it gets no cell colour. In layout, side 0 puts it above the rows and any other value below.
     */
    void setCaptionAlign(int side)
    {
        captionSide = side;
        cellColor = null;
        cell = new BoxTableCell();
        caption = new CellInfo(cell, 0, 0, 1, 1, -1, -1);
    }

    /**
     * Must run after the last addCell and before calcSize or layout, which index these arrays by
     * column and row; the counts are fixed here.
     */
    void finishRows()
    {
        colWidths = new int[colCount];
        rowHeights = new int[rowCount];
        colX = new int[colCount];
        rowY = new int[rowCount];
        minColWidths = new int[colCount];
        prefColWidths = new int[colCount];
    }

    void addBox(Box box)
    {
        // Content that arrives with no open cell gets an implicit 1x1 cell with no explicit size.
        if(cell == null)
            addCell(1, 1, 0, 0);
        cell.addBox(box);
        if(cellColor != null)
            box.setBackColor(cellColor);
    }

    // Width holds the minimum table width, height the preferred table width.
    Dimension calcSize()
    {
        // The result is computed once. The passes below adjust minColWidths and prefColWidths in
        // place, so running them again would build on values already adjusted.
        if(sizeCache != null)
            return sizeCache;
        int cellCount = cells.size();
        int j;
        int span;
        int cellPref;
        // First pass: single-column cells give each column the largest minimum and preferred width
        // among them. An explicit width replaces the preferred width but never goes below the
        // minimum: with min 40 and pref 120, width 80 gives pref 80 and width 30 gives pref 40.
        for(j = 0; j < cellCount; j++)
        {
            CellInfo cellinfo = (CellInfo)cells.elementAt(j);
            span = cellinfo.colSpan;
            if(cellinfo.column + span > colCount)
                span = colCount - cellinfo.column;
            if(span <= 1)
            {
                cellinfo.cell.calcSize();
                int cellMin = cellinfo.cell.minWidth;
                cellPref = cellinfo.cell.prefWidth;
                if(cellinfo.width > 0)
                    if(cellinfo.width >= cellMin)
                        cellPref = cellinfo.width;
                    else
                        cellPref = cellMin;
                if(minColWidths[cellinfo.column] < cellMin)
                    minColWidths[cellinfo.column] = cellMin;
                if(prefColWidths[cellinfo.column] < cellPref)
                    prefColWidths[cellinfo.column] = cellPref;
            }
        }

        // The second pass runs only once all single-column widths are known, so a spanning cell
        // widens its columns only by what they still lack.
        for(j = 0; j < cellCount; j++)
        {
            CellInfo cellinfo = (CellInfo)cells.elementAt(j);
            span = cellinfo.colSpan;
            if(cellinfo.column + span > colCount)
                span = colCount - cellinfo.column;
            if(span > 1)
            {
                cellinfo.cell.calcSize();
                int cellMin = cellinfo.cell.minWidth;
                cellPref = cellinfo.cell.prefWidth;
                if(cellinfo.width > 0)
                    if(cellinfo.width >= cellMin)
                        cellPref = cellinfo.width;
                    else
                        cellPref = cellMin;
                int spanMin = 0;
                int spanPref = 0;
                for(int c = 0; c < span; c++)
                {
                    spanMin += minColWidths[cellinfo.column + c];
                    spanPref += prefColWidths[cellinfo.column + c];
                }

                // When the spanned minimums fall short of the cell's minimum and their preferred
                // widths can cover it, the shortfall is shared in proportion to each column's
                // pref-min slack. Running totals pass rounding on to later columns. Example: mins
                // 20 and 30, prefs 60 and 50, cellMin 70: missing 20, slack 60; the first column
                // gets 40*20/60=13 and becomes 33, leaving missing 7 and slack 20; the second gets
                // 20*7/20=7 and becomes 37, for a total of 70.
                if(spanMin < cellMin)
                    if(spanMin > 0)
                    {
                        if(spanPref >= cellMin)
                        {
                            int missing = cellMin - spanMin;
                            int slack = spanPref - spanMin;
                            for(int c = 0; c < span; c++)
                            {
                                int colMin = minColWidths[cellinfo.column + c];
                                int colPref = prefColWidths[cellinfo.column + c];
                                if(slack > 0)
                                    minColWidths[cellinfo.column + c] += ((colPref - colMin) * missing) / slack;
                                slack += -colPref + colMin;
                                missing += -minColWidths[cellinfo.column + c] + colMin;
                            }

                        } else
                        {
                            // Otherwise each minimum is replaced by its preferred width scaled so
                            // that the sum approaches cellMin.
                            for(int c = 0; c < span; c++)
                                minColWidths[cellinfo.column + c] = (prefColWidths[cellinfo.column + c] * cellMin) / spanPref;

                        }
                    } else
                    {
                        // No spanned column has any minimum yet, so the span's minimum is split
                        // evenly; integer division may leave up to span-1 pixels short.
                        int share = cellMin / span;
                        // The span is spread evenly over its columns.
                        for(int c = 0; c < span; c++)
                            minColWidths[cellinfo.column + c] = share;

                    }
                // A shortfall in preferred width is spread in proportion to each column's current
                // preferred width: prefs 60 and 40 under a cell preferring 150 grow by 30 and 20,
                // to 90 and 60.
                if(spanPref < cellPref)
                    if(spanPref > 0)
                    {
                        for(int c = 0; c < span; c++)
                            prefColWidths[cellinfo.column + c] += ((cellPref - spanPref) * prefColWidths[cellinfo.column + c]) / spanPref;

                    } else
                    {
                        // When no spanned column has a preferred width, the cell's preference is
                        // split evenly.
                        int share = cellPref / span;
                        for(int c = 0; c < span; c++)
                            prefColWidths[cellinfo.column + c] = share;

                    }
            }
        }

        // The fixed overhead is both borders, a spacing gap on each side of every column, padding
        // on both sides of each column, and one separator pixel between columns when there is a
        // border. With border 1, spacing 3, padding 1 and three columns that is 2+12+6+2=22.
        // Adding the column minimums and preferences gives the table's minimum width (j) and
        // preferred width.
        j = border * 2 + cellSpacing * (colCount + 1) + cellPadding * 2 * colCount + (border <= 0 ? 0 : colCount - 1);
        int prefWidth = j;
        int i1 = 0;
        for(int i2 = 0; i2 < colCount; i2++)
        {
            j += minColWidths[i2];
            prefWidth += prefColWidths[i2];
        }

        // A fixed width is honoured only when the minimum fits inside it. Both reported widths
        // then become targetWidth, and the column arrays are rewritten to fill it.
        if(targetWidth > 0 && j <= targetWidth)
        {
            if(targetWidth >= prefWidth)
            {
                int overhead = border * 2 + cellSpacing * (colCount + 1) + cellPadding * 2 * colCount + (border <= 0 ? 0 : colCount - 1);
                int room = targetWidth - overhead;
                int prefLeft = prefWidth - overhead;
                // The preferred widths are scaled up to fill the room left after the overhead.
                // room and prefLeft shrink as columns are assigned, so rounding leftovers pass to
                // later columns, and each minimum is set equal to the new width.
                for(i1 = 0; i1 < colCount; i1++)
                {
                    int colPref = prefColWidths[i1];
                    if(prefLeft > 0)
                    {
                        prefColWidths[i1] = (colPref * room) / prefLeft;
                        minColWidths[i1] = prefColWidths[i1];
                    }
                    room -= prefColWidths[i1];
                    prefLeft -= colPref;
                }

            } else
            {
                // The target lies between the minimum and the preferred width. Each column gets
                // its minimum plus a share of the extra width in proportion to its pref-min slack,
                // and both its min and its pref are set to the result.
                int extra = targetWidth - j;
                int slack = prefWidth - j;
                for(int j6 = 0; j6 < colCount; j6++)
                {
                    int colMin = minColWidths[j6];
                    int colPref = prefColWidths[j6];
                    if(slack > 0)
                    {
                        minColWidths[j6] += ((colPref - colMin) * extra) / slack;
                        prefColWidths[j6] = minColWidths[j6];
                    }
                    slack += -colPref + colMin;
                    extra += -prefColWidths[j6] + colMin;
                }

            }
            j = prefWidth = targetWidth;
        }
        sizeCache = new Dimension(j, prefWidth);
        return sizeCache;
    }

    /**
     * Layout for the available width availWidth. With lineStart set nothing is done.
     */
    void layout(int availWidth, boolean lineStart)
    {
        if(lineStart)
            return;
        // layout needs the column minimums and preferences, so they are computed on first use.
        if(sizeCache == null)
            calcSize();
        int j;
        int l1;
        // Widths, heights and offsets are rebuilt from zero on every call because the later loops
        // add to them.
        for(j = 0; j < colCount; j++)
        {
            colWidths[j] = 0;
            colX[j] = 0;
        }

        for(j = 0; j < rowCount; j++)
        {
            rowHeights[j] = 0;
            rowY[j] = 0;
        }

        // A negative targetWidth is a percentage: 600 available with -50 gives (600*50)/100 = 300.
        // A positive one replaces availWidth outright.
        if(targetWidth < 0)
            availWidth = (-availWidth * targetWidth) / 100;
        else
        if(targetWidth > 0)
            availWidth = targetWidth;
        // There is room for the preferred widths; with a fixed or percentage width they are
        // stretched to fill availWidth.
        if(availWidth >= sizeCache.height)
        {
            if(targetWidth != 0 && availWidth != sizeCache.height)
            {
                // The overhead is taken off first so that only content widths are scaled. Once
                // prefLeft reaches zero, the remaining columns keep their preferred widths.
                j = border * 2 + cellSpacing * (colCount + 1) + cellPadding * 2 * colCount + (border <= 0 ? 0 : colCount - 1);
                int room = availWidth - j;
                int prefLeft = sizeCache.height - j;
                for(int l2 = 0; l2 < colCount; l2++)
                {
                    if(prefLeft <= 0)
                        colWidths[l2] = prefColWidths[l2];
                    else
                        colWidths[l2] = (prefColWidths[l2] * room) / prefLeft;
                    room -= colWidths[l2];
                    prefLeft -= prefColWidths[l2];
                }

            } else
            {
                // With an automatic width, or exactly the preferred width available, the columns
                // take their preferred widths and any extra space is left over.
                for(int k1 = 0; k1 < colCount; k1++)
                    colWidths[k1] = prefColWidths[k1];

            }
        } else
        if(availWidth <= sizeCache.width)
        {
            // Below the minimum the columns stay at their minimums, and the table comes out wider
            // than availWidth.
            for(int i1 = 0; i1 < colCount; i1++)
                colWidths[i1] = minColWidths[i1];

        } else
        {
            // In between, each column gets its minimum plus a share of the extra in proportion to
            // its pref-min slack. Example: minimum 200, preferred 400 and 300 available give extra
            // 100 and slack 200, so a column with min 50 and pref 150 gets 50 + 100*100/200 = 100.
            int extra = availWidth - sizeCache.width;
            l1 = sizeCache.height - sizeCache.width;
            for(int i3 = 0; i3 < colCount; i3++)
            {
                int colMin = minColWidths[i3];
                int colPref = prefColWidths[i3];
                if(l1 > 0)
                    colWidths[i3] = colMin + ((colPref - colMin) * extra) / l1;
                else
                    colWidths[i3] = minColWidths[i3];
                l1 += -colPref + colMin;
                extra += -colWidths[i3] + colMin;
            }

        }
        l1 = cells.size();
        // Each cell is laid out to the summed content width of its spanned columns. At this point
        // colWidths still hold content widths only; the gaps are added further down.
        for(int j2 = 0; j2 < l1; j2++)
        {
            CellInfo cellinfo = (CellInfo)cells.elementAt(j2);
            int span = cellinfo.colSpan;
            if(cellinfo.column + span > colCount)
                span = colCount - cellinfo.column;
            int spanWidth = 0;
            for(int j3 = 0; j3 < span; j3++)
                spanWidth += colWidths[cellinfo.column + j3];

            cellinfo.cell.layout(spanWidth, spanWidth);
        }

        // Row heights come from single-row cells first: each row takes its tallest cell, and an
        // explicit height raises a cell that is shorter.
        for(int k2 = 0; k2 < l1; k2++)
        {
            CellInfo cellinfo = (CellInfo)cells.elementAt(k2);
            int span = cellinfo.rowSpan;
            if(cellinfo.row + span > rowCount)
                span = rowCount - cellinfo.row;
            if(span <= 1)
            {
                int cellHeight = cellinfo.cell.getSize().height;
                if(cellinfo.height > cellHeight)
                    cellHeight = cellinfo.height;
                if(cellHeight > rowHeights[cellinfo.row])
                    rowHeights[cellinfo.row] = cellHeight;
            }
        }

        // Cells that span rows then grow those rows by the missing height, in proportion to the
        // current row heights or evenly when those rows are all empty.
        for(int l3 = 0; l3 < l1; l3++)
        {
            CellInfo cellinfo = (CellInfo)cells.elementAt(l3);
            int span = cellinfo.rowSpan;
            if(cellinfo.row + span > rowCount)
                span = rowCount - cellinfo.row;
            if(span > 1)
            {
                int cellHeight = cellinfo.cell.getSize().height;
                if(cellinfo.height > cellHeight)
                    cellHeight = cellinfo.height;
                int spanHeight = 0;
                for(int l5 = 0; l5 < span; l5++)
                    spanHeight += rowHeights[cellinfo.row + l5];

                if(spanHeight < cellHeight)
                    if(spanHeight > 0)
                    {
                        for(int l6 = 0; l6 < span; l6++)
                            rowHeights[cellinfo.row + l6] += ((cellHeight - spanHeight) * rowHeights[cellinfo.row + l6]) / spanHeight;

                    } else
                    {
                        int share = cellHeight / span;
                        for(int i7 = 0; i7 < span; i7++)
                            rowHeights[cellinfo.row + i7] += share;

                    }
            }
        }

        // Columns become offsets from the table's left edge. From here on each colWidths entry
        // includes its spacing gap, both paddings and, with a border, a separator pixel, which
        // paint subtracts again.
        int x = border + cellSpacing;
        for(int i4 = 0; i4 < colCount; i4++)
        {
            colX[i4] = x;
            colWidths[i4] += cellSpacing + cellPadding * 2 + (border <= 0 ? 0 : 1);
            x += colWidths[i4];
        }

        // The right edge adds the border minus the separator pixel already counted after the last
        // column, which gives the table width.
        x += border - (border <= 0 ? 0 : 1);
        captionHeight = 0;
        if(caption != null)
        {
            // The caption is laid out across the whole table width less its padding; its stored
            // height adds one spacing gap and both paddings.
            caption.cell.layout(x - cellPadding * 2, x - cellPadding * 2);
            captionHeight = caption.cell.getSize().height + cellSpacing + cellPadding * 2;
        }
        j = border + cellSpacing;
        // captionSide 0 puts the caption at the top and pushes all rows down by its height; any
        // other value puts it below the last row.
        if(captionSide == 0)
        {
            captionY = 0;
            j += captionHeight;
        }
        for(int l3 = 0; l3 < rowCount; l3++)
        {
            rowY[l3] = j;
            // As with the columns, each row height now includes its gap, its paddings and the
            // separator pixel.
            rowHeights[l3] += cellSpacing + cellPadding * 2 + (border <= 0 ? 0 : 1);
            j += rowHeights[l3];
        }

        j += border - (border <= 0 ? 0 : 1);
        if(captionSide != 0)
        {
            captionY = j;
            j += captionHeight;
        }
        // Sets the size of the whole table, caption included.
        resize(x, j);
        for(int j6 = 0; j6 < l1; j6++)
        {
            CellInfo cellinfo = (CellInfo)cells.elementAt(j6);
            // innerHeight starts one gap below zero, so summing the spanned rows, each of which
            // includes a gap, leaves the content height available for alignment. The loop stops at
            // rowCount, so spans past the last row are clipped.
            int innerHeight = -cellSpacing - cellPadding * 2 - (border <= 0 ? 0 : 1);
            for(int i8 = 0; i8 < cellinfo.rowSpan && cellinfo.row + i8 < rowCount; i8++)
                innerHeight += rowHeights[cellinfo.row + i8];

            int contentHeight = cellinfo.cell.getSize().height;
            // vAlign 2 centres the content vertically and 1 puts it at the bottom; any other value
            // puts it at the top.
            if(cellinfo.vAlign == 2)
                cellinfo.yOffset = (innerHeight - contentHeight) / 2;
            else
            if(cellinfo.vAlign == 1)
                cellinfo.yOffset = innerHeight - contentHeight;
            else
                cellinfo.yOffset = 0;
        }

    }

    /**
     * Moves the table and places every cell and the caption in absolute coordinates; layout must have
     * run first so colX, rowY and yOffset are set.
     */
    void setLocation(int x, int y)
    {
        super.setLocation(x, y);
        int cellCount = cells.size();
        for(int l = 0; l < cellCount; l++)
        {
            CellInfo cellinfo = (CellInfo)cells.elementAt(l);
            int cellX = colX[cellinfo.column] + x + cellPadding;
            int cellY = rowY[cellinfo.row] + y + cellPadding;
            // The vertical alignment offset from layout moves only the cell's origin, not its row
            // position.
            cellinfo.cell.setOrigin(cellX, cellY + cellinfo.yOffset);
        }

        if(caption != null)
            caption.cell.setOrigin(x + cellPadding, y + cellPadding + captionY);
    }

    void paint(Graphics g)
    {
        // The clip rectangle lets cells outside the area being repainted be skipped.
        Rectangle rectangle = g.getClipBounds();
        int i = cells.size();
        g.setColor(color);
        // The outer frame is drawn as one nested raised rectangle per pixel of border. With a top
        // caption it starts below captionHeight, and with a bottom caption it stops above it, so
        // the caption lies outside the frame.
        if(captionSide == 0)
        {
            for(int i1 = 0; i1 < border; i1++)
                g.draw3DRect(i1, captionHeight + i1, width - i1 * 2 - 1, height - captionHeight - i1 * 2 - 1, true);

        } else
        {
            for(int j = 0; j < border; j++)
                g.draw3DRect(j, j, width - j * 2 - 1, height - captionHeight - j * 2 - 1, true);

        }
        for(int k = 0; k < i; k++)
        {
            CellInfo cellinfo = (CellInfo)cells.elementAt(k);
            // Empty cells get neither background nor outline.
            if(cellinfo.cell.isEmpty())
                continue;
            int cellX = colX[cellinfo.column];
            int cellY = rowY[cellinfo.row];
            // Starting from minus one gap and separator makes the sum over the spanned columns,
            // which include both, give the visible cell box; spans are clipped at the edge of the
            // grid.
            int cellWidth = -cellSpacing - (border <= 0 ? 0 : 1);
            int cellHeight = -cellSpacing - (border <= 0 ? 0 : 1);
            for(int i2 = 0; i2 < cellinfo.colSpan && cellinfo.column + i2 < colCount; i2++)
                cellWidth += colWidths[cellinfo.column + i2];

            for(int j2 = 0; j2 < cellinfo.rowSpan && cellinfo.row + j2 < rowCount; j2++)
                cellHeight += rowHeights[cellinfo.row + j2];

            // Cells whose box lies entirely outside the clip are skipped.
            if(rectangle.x > cellX + cellWidth || rectangle.y > cellY + cellHeight || cellX > rectangle.x + rectangle.width || cellY > rectangle.y + rectangle.height)
                continue;
            if(cellinfo.background != null)
            {
                g.setColor(cellinfo.background);
                g.fillRect(cellX, cellY, cellWidth, cellHeight);
            }
            g.setColor(color);
            // The outline is a sunken 3D rectangle one pixel outside the cell box, drawn only when
            // the table has a border.
            if(border > 0)
                g.draw3DRect(cellX - 1, cellY - 1, cellWidth + 1, cellHeight + 1, false);
            int contentX = cellX + cellPadding;
            int contentY = cellY + cellPadding;
            // The graphics origin moves to the cell's content, shifted by its alignment offset, so
            // the cell paints in its own coordinates. It moves back afterwards so the next cell
            // starts from the table's origin.
            g.translate(contentX, contentY + cellinfo.yOffset);
            cellinfo.cell.paint(g);
            g.translate(-contentX, -contentY - cellinfo.yOffset);
        }

        if(caption != null)
        {
            CellInfo cellinfo = caption;
            int x = 0;
            int y = captionY;
            int w = cellinfo.cell.getSize().width;
            int h = cellinfo.cell.getSize().height;
            // The caption is painted last, so returning here when it lies outside the clip simply
            // ends the paint.
            if(rectangle.x > x + w || rectangle.y > y + h || x > rectangle.x + rectangle.width || y > rectangle.y + rectangle.height)
                return;
            int contentX = x + cellPadding;
            int contentY = y + cellPadding;
            g.translate(contentX, contentY + cellinfo.yOffset);
            cellinfo.cell.paint(g);
            g.translate(-contentX, -contentY - cellinfo.yOffset);
        }
    }

    Box mouseClicked(int x, int y)
    {
        return handleMouse(x, y, 0);
    }

    Box mouseMoved(int x, int y)
    {
        return handleMouse(x, y, 1);
    }

    void mouseDragged(int x, int y)
    {
        handleMouse(x, y, 2);
    }

    // action: 0 = click, 1 = move, 2 = drag (extends the selection across cells)
    private Box handleMouse(int x, int y, int action)
    {
        int l = cells.size();
        // Any click or move ends a drag, so the next drag starts a new selection from the cell it
        // lands on.
        if(action != 2)
            dragOrigin = -1;
        // Index l stands for the caption, which is checked after every cell and reached only when
        // no cell contains the point.
        for(int j1 = 0; j1 <= l; j1++)
        {
            int cellX;
            int cellY;
            CellInfo cellinfo;
            if(j1 < l)
            {
                cellinfo = (CellInfo)cells.elementAt(j1);
                cellX = colX[cellinfo.column] + cellPadding;
                cellY = rowY[cellinfo.row] + cellPadding + cellinfo.yOffset;
            } else
            {
                if(caption == null)
                    return null;
                cellinfo = caption;
                cellX = cellPadding;
                cellY = captionY + cellPadding;
            }
            int cellWidth = cellinfo.cell.getSize().width;
            int cellHeight = cellinfo.cell.getSize().height;
            // Hits are tested against the content's laid-out size, so points in padding or spacing
            // hit no cell and the loop goes on.
            if(x < cellX || x >= cellX + cellWidth || y < cellY || y >= cellY + cellHeight)
                continue;
            // Clicks and moves are passed on in cell-local coordinates and their result is
            // returned.
            if(action == 0)
                return cellinfo.cell.mouseClicked(x - cellX, y - cellY);
            if(action == 1)
            {
                return cellinfo.cell.mouseMoved(x - cellX, y - cellY);
            } else
            {
                // Dragging never involves the caption.
                if(j1 == l)
                    return null;
                // dragOrigin is the cell where the drag began and activeCell the cell it was over
                // last. Cells are compared by list index, that is, in the order they were added.
                if(dragOrigin < 0)
                {
                    activeCell = dragOrigin = j1;
                    cellinfo.cell.mouseDragged(x - cellX, y - cellY);
                    return null;
                }
                if(activeCell == j1)
                {
                    cellinfo.cell.mouseDragged(x - cellX, y - cellY);
                    return null;
                }
                // The pointer is at or after the origin now and was at or after it before, so the
                // selection runs forward from the origin.
                if((dragOrigin < j1 && dragOrigin <= activeCell) || (dragOrigin <= j1 && dragOrigin < activeCell))
                {
                    // Moving further forward: if the drag had stayed in the origin until now, that
                    // cell is dragged to its bottom-right corner so its selection runs to its end.
                    // Every cell from there up to the new one is selected whole, and the new cell
                    // is anchored and dragged within.
                    if(activeCell < j1)
                    {
                        if(activeCell == dragOrigin)
                        {
                            ((CellInfo)cells.elementAt(activeCell)).cell.mouseDragged(((CellInfo)cells.elementAt(activeCell)).cell.getSize().width - 1, ((CellInfo)cells.elementAt(activeCell)).cell.getSize().height - 1);
                            activeCell++;
                        }
                        for(int l2 = activeCell; l2 < j1; l2++)
                            ((CellInfo)cells.elementAt(l2)).cell.setSelected(true);

                        cellinfo.cell.setAnchor(true);
                        cellinfo.cell.mouseDragged(x - cellX, y - cellY);
                    } else
                    if(dragOrigin == j1)
                    {
                        ((CellInfo)cells.elementAt(activeCell)).cell.setSelected(false);
                        // Back onto the origin from after it: every cell after the origin that was
                        // selected is cleared, and the origin is dragged within.
                        for(int i3 = j1 + 1; i3 < activeCell; i3++)
                            ((CellInfo)cells.elementAt(i3)).cell.setSelected(false);

                        cellinfo.cell.mouseDragged(x - cellX, y - cellY);
                    } else
                    if(dragOrigin < j1)
                    {
                        ((CellInfo)cells.elementAt(activeCell)).cell.setSelected(false);
                        // Back toward the origin but still after it: the cells from the new one up
                        // to the previous one are cleared, then the new cell is anchored again and
                        // dragged within, which rebuilds its partial selection.
                        for(int j3 = j1; j3 < activeCell; j3++)
                            ((CellInfo)cells.elementAt(j3)).cell.setSelected(false);

                        cellinfo.cell.setAnchor(true);
                        cellinfo.cell.mouseDragged(x - cellX, y - cellY);
                    }
                } else
                if((dragOrigin > j1 && dragOrigin >= activeCell) || (dragOrigin >= j1 && dragOrigin > activeCell))
                {
                    // Mirror of the forward case: moving further backward, the origin is dragged
                    // to its top-left corner and the cells passed over are selected whole.
                    if(activeCell > j1)
                    {
                        if(activeCell == dragOrigin)
                        {
                            ((CellInfo)cells.elementAt(activeCell)).cell.mouseDragged(0, 0);
                            activeCell--;
                        }
                        for(int k3 = activeCell; k3 > j1; k3--)
                            ((CellInfo)cells.elementAt(k3)).cell.setSelected(true);

                        cellinfo.cell.setAnchor(false);
                        cellinfo.cell.mouseDragged(x - cellX, y - cellY);
                    } else
                    if(dragOrigin == j1)
                    {
                        // Back onto the origin from before it: the cells from the previous one up
                        // to the origin are cleared.
                        for(int l3 = activeCell; l3 < j1; l3++)
                            ((CellInfo)cells.elementAt(l3)).cell.setSelected(false);

                        cellinfo.cell.mouseDragged(x - cellX, y - cellY);
                    } else
                    if(dragOrigin > j1)
                    {
                        // Back toward the origin but still before it: the cells from the previous
                        // one through the new one are cleared before the new one is anchored
                        // again.
                        for(int i4 = activeCell; i4 <= j1; i4++)
                            ((CellInfo)cells.elementAt(i4)).cell.setSelected(false);

                        cellinfo.cell.setAnchor(false);
                        cellinfo.cell.mouseDragged(x - cellX, y - cellY);
                    }
                } else
                if(dragOrigin > activeCell && dragOrigin < j1)
                {
                    // The pointer jumped across the origin from before it to after it: the earlier
                    // side is cleared, the origin is dragged to its bottom-right corner, and the
                    // cells between the origin and the pointer are selected.
                    for(int j4 = activeCell; j4 < dragOrigin; j4++)
                        ((CellInfo)cells.elementAt(j4)).cell.setSelected(false);

                    ((CellInfo)cells.elementAt(dragOrigin)).cell.mouseDragged(((CellInfo)cells.elementAt(dragOrigin)).cell.getSize().width - 1, ((CellInfo)cells.elementAt(dragOrigin)).cell.getSize().height - 1);
                    for(int k4 = dragOrigin + 1; k4 < j1; k4++)
                        ((CellInfo)cells.elementAt(k4)).cell.setSelected(true);

                    cellinfo.cell.setAnchor(true);
                    cellinfo.cell.mouseDragged(x - cellX, y - cellY);
                } else
                if(dragOrigin < activeCell && dragOrigin > j1)
                {
                    // The reverse jump, from after the origin to before it.
                    for(int l4 = activeCell; l4 > dragOrigin; l4--)
                        ((CellInfo)cells.elementAt(l4)).cell.setSelected(false);

                    ((CellInfo)cells.elementAt(dragOrigin)).cell.mouseDragged(0, 0);
                    for(int i5 = j1 + 1; i5 < dragOrigin; i5++)
                        ((CellInfo)cells.elementAt(i5)).cell.setSelected(true);

                    cellinfo.cell.setAnchor(false);
                    cellinfo.cell.mouseDragged(x - cellX, y - cellY);
                }
                // Recording the cell lets the next drag event tell which way the selection moved.
                activeCell = j1;
                return null;
            }
        }

        return null;
    }

    /**
     * Drags to the bottom-right of the last cell when atEnd is true, or to the top-left of the
     * first cell otherwise.
     */
    void setSelecting(boolean atEnd)
    {
        CellInfo cellinfo;
        if(atEnd)
            cellinfo = (CellInfo)cells.elementAt(cells.size() - 1);
        else
            cellinfo = (CellInfo)cells.elementAt(0);
        int x = colX[cellinfo.column] + cellPadding;
        int y = rowY[cellinfo.row] + cellPadding + cellinfo.yOffset;
        int w = cellinfo.cell.getSize().width;
        int h = cellinfo.cell.getSize().height;
        // Because this goes through handleMouse as a drag, a drag already under way is extended to
        // this cell; with none under way, this cell becomes the drag origin.
        if(atEnd)
            handleMouse(x + w - 1, y + h - 1, 2);
        else
            handleMouse(x, y, 2);
    }

    /**
     * Applies setSelected to every cell and the caption, and resets each cell's hover state by moving the
     * pointer to (-1, -1). The drag origin is cleared as well.
     */
    void setSelected(boolean on)
    {
        super.setSelected(on);
        int i = cells.size();
        for(int j = 0; j < i; j++)
        {
            CellInfo cellinfo = (CellInfo)cells.elementAt(j);
            cellinfo.cell.setSelected(on);
            cellinfo.cell.mouseMoved(-1, -1);
        }

        if(caption != null)
            caption.cell.setSelected(on);
        dragOrigin = -1;
    }

    public void activeShow()
    {
        // Forwards to every cell and then the caption; activeHide and activeInterrupt below do the
        // same for their calls.
        int i = cells.size();
        for(int j = 0; j < i; j++)
            ((CellInfo)cells.elementAt(j)).cell.activeShow();

        if(caption != null)
            caption.cell.activeShow();
    }

    public void activeHide()
    {
        int i = cells.size();
        for(int j = 0; j < i; j++)
            ((CellInfo)cells.elementAt(j)).cell.activeHide();

        if(caption != null)
            caption.cell.activeHide();
    }

    public void activeInterrupt()
    {
        int i = cells.size();
        for(int j = 0; j < i; j++)
            ((CellInfo)cells.elementAt(j)).cell.activeInterrupt();

        if(caption != null)
            caption.cell.activeInterrupt();
    }

    String getSelectedText()
    {
        StringBuffer stringbuffer = new StringBuffer();
        int i = cells.size();
        for(int j = 0; j < i; j++)
        {
            String s = DocContainer.collectText(((CellInfo)cells.elementAt(j)).cell.getFirstBox());
            // A cell's text is kept only when it is longer than one character, and each kept piece
            // ends with a newline; the caption's text comes last.
            if(s.length() > 1)
                stringbuffer.append(s + "\n");
        }

        if(caption != null)
        {
            String s1 = DocContainer.collectText(caption.cell.getFirstBox());
            if(s1.length() > 1)
                stringbuffer.append(s1 + "\n");
        }
        return stringbuffer.toString();
    }

    void setColor(Color color)
    {
        // White is replaced by two darker() steps of itself, and black by white. The white test
        // runs first and its darkened result is not black, so at most one replacement applies.
        if(color.equals(Color.white))
            color = color.darker().darker();
        if(color.equals(Color.black))
            color = Color.white;
        super.setColor(color);
    }

    Box findAnchor(String name)
    {
        // The table's own lookup wins. Otherwise the cells are tried in order and the caption
        // last, stopping at the first match.
        Box box = super.findAnchor(name);
        if(box != null)
            return box;
        int i = cells.size();
        for(int j = 0; j < i && box == null; j++)
            box = ((CellInfo)cells.elementAt(j)).cell.findAnchor(name);

        if(box == null && caption != null)
            box = caption.cell.findAnchor(name);
        return box;
    }

    Point getSearchPoint()
    {
        return searchPoint;
    }

    /**
     * Carries on from the last match of the same words; when the current cell has no more
     * matches, the search moves on to the next cell index. Other words start again at the first
     * cell.
     */
    boolean search(String words[])
    {
        Box box = null;
        // Arrays.equals compares the word lists element by element, so an equal list in a new
        // array continues the previous search instead of restarting it.
        if(!java.util.Arrays.equals(words, searchWords))
        {
            searchWords = words;
            searchBox = null;
        }
        if(searchBox != null)
        {
            Box box1 = searchBox;
            // Starting after a matched word keeps that word from matching again; any other kind of
            // match, such as a nested table, is searched again from itself.
            if(box1 instanceof BoxWord)
                box1 = box1.getNext();
            box = DocContainer.findMatch(box1, words);
            if(box == null)
            {
                // That cell has no further match, so the search moves on to the next cell.
                searchIndex++;
                searchBox = null;
            }
        } else
        {
            // A new search, or one that follows a failed search (which leaves searchBox null),
            // starts at cell 0.
            searchIndex = 0;
        }
        if(box == null)
        {
            int i = cells.size();
            for(int j = searchIndex; j < i; j++)
            {
                box = DocContainer.findMatch(((CellInfo)cells.elementAt(j)).cell.getFirstBox(), words);
                if(box != null)
                {
                    searchIndex = j;
                    break;
                }
            }

        }
        if(box != null)
        {
            // The match is kept as the starting point for the next call with the same words.
            searchBox = box;
            if(box instanceof BoxWord)
            {
                searchPoint = box.getLocation();
                // Highlights one word box per search term, following the getNext chain.
                for(int k = 0; k < words.length && box != null; k++)
                {
                    box.setSelected(true);
                    box = box.getNext();
                }

            } else
            if(box instanceof BoxTable)
                searchPoint = ((BoxTable)box).getSearchPoint();
            return true;
        } else
        {
            return false;
        }
    }

    // Top of the row containing the given y, or -1 for the first row or below the last one.
    int rowTopAt(int y)
    {
        int top = getLocation().y;
        int relY = y - top;
        int l;
        // Finds the first row whose bottom lies below relY. Example: rowY {4, 30}, heights {26,
        // 20} and relY 35: row 0 ends at 30 <= 35, row 1 ends at 50 > 35, so l is 1 and rowY[1]
        // plus the table top is returned.
        for(l = 0; l < rowCount && rowY[l] + rowHeights[l] <= relY; l++);
        if(l > 0 && l < rowCount)
            return rowY[l] + getLocation().y;
        else
            return -1;
    }

    /**
     * Index in cells where the current drag began, or -1 when no drag is under way.
     */
    private int dragOrigin;
    /**
     * Index of the cell the drag was over at the last drag event.
     */
    private int activeCell;
    /**
     * Last match; the next search with the same words continues from here.
     */
    private Box searchBox;
    private String searchWords[];
    /**
     * Index of the cell where the last match was found.
     */
    private int searchIndex;
    private Point searchPoint;
    /**
     * CellInfo records in the order addCell created them; the caption is not in this list.
     */
    private Vector cells;
    private CellInfo caption;
    /**
     * 0 places the caption above the rows; any other value places it below.
     */
    private int captionSide;
    private int captionY;
    private int captionHeight;
    /**
     * Builder cursor: the row and column where the next addCell places a cell.
     */
    private int row;
    private int col;
    private int rowCount;
    private int colCount;
    /**
     * The cell that addBox currently fills: the last added cell or the caption, and null after
     * startRow until a cell opens.
     */
    private BoxTableCell cell;
    /**
     * Background given to boxes added to the current cell.
     */
    private Color cellColor;
    private int rowAlign;
    private int rowVAlign;
    private Color rowColor;
    private Color tableBackground;
    /**
     * Above zero a fixed pixel width, below zero a percentage of the available width, zero
     * automatic.
     */
    private int targetWidth;
    private int border;
    private int cellSpacing;
    private int cellPadding;
    /**
     * Per-column minimum and preferred content widths from calcSize; a fixed table width rewrites
     * them.
     */
    private int minColWidths[];
    private int prefColWidths[];
    /**
     * Set by layout; after it, each entry includes the column's gap, paddings and separator pixel.
     */
    private int colWidths[];
    private int rowHeights[];
    /**
     * Result of calcSize, kept from its first call.
     */
    private Dimension sizeCache;
    /**
     * Column and row offsets from the table's top-left corner, set by layout.
     */
    private int colX[];
    private int rowY[];
}

package ice.htmlbrowser;

import java.awt.Color;

/**
 * Holds one table cell's grid position, row and column span, and pixel size.
 */
class CellInfo
{
  // Grid coordinates
  //
  int row;
  int column;

  // Extent of grid.
  //
  int rowSpan;
  int colSpan;

  // Width and height of this cell.
  //
  int width;
  int height;
  Color background;
  BoxTableCell cell;
  int vAlign;
  int yOffset;

  CellInfo(BoxTableCell cell, int row, int column, int rowSpan, int colSpan, int width, int height)
  {
    // vAlign defaults to 2; background and yOffset are left unset.
    vAlign = 2;

    this.row = row;
    this.column = column;
    this.colSpan = colSpan;
    this.rowSpan = rowSpan;
    this.cell = cell;
    this.width = width;
    this.height = height;
  }
}

package belleto.scanmanager.view.gui;

/**
 * The place of a component in a {@link TableLayout}: its first row and column, and the number of
 * columns and rows it spans.
 */
public class TableConstraints {

	final private int row;
	final private int column;
	final private int width;
	final private int height;

	public TableConstraints(int theRow, int theColumn, int theWidth, int theHeight) {
		row = theRow;
		column = theColumn;
		width = theWidth;
		height = theHeight;
	}

	final public int getRow() {
		return row;
	}

	final public int getColumn() {
		return column;
	}

	final public int getWidth() {
		return width;
	}

	final public int getHeight() {
		return height;
	}
}

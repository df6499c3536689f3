/*
 * Lays out chosen table rows as a grid of barcode labels across printable pages. barcodeList holds
 * table row numbers, and printPage walks one page's grid cell by cell: it points the table at a
 * row with setActualRow, then paints the shared template scaled to the label size. The template's
 * content therefore follows the table's current row. Page size, margins, label size, gaps and
 * counts are read and written through the string-keyed property methods. The inner list model
 * wraps the same list for a Swing list and fires the change events.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.Paper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

public class BarcodePage extends Group implements PrintPageSet, Serializable {
	static final long serialVersionUID = -1912321188L;

	/**
	 * Not serialized, so after deserialization setTemplate must be called before printPage uses
	 * it.
	 */
	private transient BaseObject template;
	/**
	 * Supplies the row data; printPage moves its current row, so the table is left on the last
	 * printed row.
	 */
	private DatabaseTable table;
	/**
	 * Lengths are in millimetres; getPaper converts the page size to points.
	 */
	private float leftMargin = 10;
	private float topMargin = 10;
	private float rightMargin = 10;
	private float bottomMargin = 10;
	private float labelWidth = 40;
	private float labelHeight = 30;
	private float gapX = 1;
	private float gapY = 1;
	/**
	 * Zero means "as many as fit"; see getRealCountX and getRealCountY.
	 */
	private int countX = 0;
	private int countY = 0;
	/**
	 * Holds table row numbers, not list positions; the same row may appear more than once and
	 * prints once per entry.
	 */
	private List<Integer> barcodeList = new ArrayList<Integer>();

	/**
	 * Always refuses, so a page is never cloned.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public BarcodePage(DatabaseTable table, BaseObject template) {
		// A default page of 210 by 297.5 millimetres.
		position = new Rectangle2D.Float(0, 0, 210f, 297.5f);
		this.template = template;
		this.table = table;
	}

	public BaseObject getObjectFromPosition(float x, float y) {
		return null;
	}

	// a count of 0 means as many labels as fit on the page
	private int getRealCountX() {
		int cntx = countX;
		if (countX == 0) {
			float pageWidth = position.width;
			// With the defaults, (210 - 10 - 10) / (40 + 1) = 4.63, which is truncated to 4
			// columns.
			cntx = (int) ((pageWidth - leftMargin - rightMargin) / (labelWidth + gapX));
		}
		return cntx;
	}

	private int getRealCountY() {
		int cnty = countY;
		if (countY == 0) {
			float pageHeight = position.height;
			// With the defaults, (297.5 - 20) / (30 + 1) = 8.95, which gives 8 rows, so 32 labels
			// fit on a page.
			cnty = (int) ((pageHeight - topMargin - bottomMargin) / (labelHeight + gapY));
		}
		return cnty;
	}

	public void setTemplate(BaseObject obj) {
		template = obj;
	}

	public void paint(Graphics2D gr) {
	}

	public void getPropertiesNames(ObjectProperties names) {
		names.add("pagewidth", Float.class);
		names.add("pageheight", Float.class);
		names.add("leftmargin", Float.class);
		names.add("topmargin", Float.class);
		names.add("rightmargin", Float.class);
		names.add("bottommargin", Float.class);
		names.add("labelwidth", Float.class);
		names.add("labelheight", Float.class);
		names.add("gapx", Float.class);
		names.add("gapy", Float.class);
		names.add("verticalcount", Integer.class);
		names.add("horizontalcount", Integer.class);
	}

	public Object getProperty(String name) {
		if (name.equals("pagewidth"))
			return position.width;
		if (name.equals("pageheight"))
			return position.height;
		if (name.equals("leftmargin"))
			return leftMargin;
		if (name.equals("topmargin"))
			return topMargin;
		if (name.equals("rightmargin"))
			return rightMargin;
		if (name.equals("bottommargin"))
			return bottomMargin;
		if (name.equals("labelwidth"))
			return labelWidth;
		if (name.equals("labelheight"))
			return labelHeight;
		if (name.equals("gapx"))
			return gapX;
		if (name.equals("gapy"))
			return gapY;
		if (name.equals("verticalcount"))
			return countY;
		if (name.equals("horizontalcount"))
			return countX;
		return null;
	}

	public void setProperty(String name, Object value) {
		if (name.equals("pagewidth"))
			position.width = (Float) value;
		if (name.equals("pageheight"))
			position.height = (Float) value;
		if (name.equals("leftmargin"))
			leftMargin = (Float) value;
		if (name.equals("topmargin"))
			topMargin = (Float) value;
		if (name.equals("rightmargin"))
			rightMargin = (Float) value;
		if (name.equals("bottommargin"))
			bottomMargin = (Float) value;
		if (name.equals("labelwidth"))
			labelWidth = (Float) value;
		if (name.equals("labelheight"))
			labelHeight = (Float) value;
		if (name.equals("gapx"))
			gapX = (Float) value;
		if (name.equals("gapy"))
			gapY = (Float) value;
		if (name.equals("verticalcount"))
			countY = (Integer) value;
		if (name.equals("horizontalcount"))
			countX = (Integer) value;
	}

	public void printPage(Graphics2D gr, int pageNum) {
		int cntx = getRealCountX();
		int cnty = getRealCountY();
		// Index of the first list entry on this page; with 4 by 8 labels, page 1 starts at entry
		// 32.
		int bgn = pageNum * cntx * cnty;
		Rectangle2D.Float pos = template.getPosition();
		// Stretches the template's own size to fill one label; the two axes are scaled
		// independently.
		float scalex = labelWidth / pos.width;
		float scaley = labelHeight / pos.height;
		for (int y = 0; y < cnty; y++)
			for (int x = 0; x < cntx; x++) {
				float lx = x * (labelWidth + gapX) + leftMargin;
				float ly = y * (labelHeight + gapY) + topMargin;
				// The transform is saved and restored for every cell, so each translate and scale
				// starts from the page origin.
				AffineTransform transform = gr.getTransform();
				gr.translate(lx, ly);
				gr.scale(scalex, scaley);
				// Fills the grid row by row; on page 1 of a 4 by 8 grid, cell x=1, y=2 gives
				// 2*4+1+32 = 41 and is drawn at (51, 72) mm.
				int idx = y * cntx + x + bgn;
				// Cells beyond the end of the list stay blank.
				if (idx < barcodeList.size()) {
					int row = barcodeList.get(idx);
					table.setActualRow(row);
					template.paint(gr);
				}
				gr.setTransform(transform);
			}
	}

	public int getNumberOfPages() {
		// Rounds up: 33 entries at 32 per page give (32 / 32) + 1 = 2 pages, and an empty list
		// gives 1 page unless only one label fits per page.
		return (barcodeList.size() - 1) / (getRealCountX() * getRealCountY()) + 1;
	}

	public List<Integer> getBarcodeList() {
		return barcodeList;
	}

	public Paper getPaper(int pageNum) {
		Paper paper = new Paper();
		// Millimetres to points at 72 per inch; 210 mm is about 595.3 points.
		double w = position.width * 72.0f / 25.4;
		double h = position.height * 72.0f / 25.4;
		paper.setSize(w, h);
		// The whole sheet is imageable, because the margins are applied by printPage instead.
		paper.setImageableArea(0, 0, w, h);
		return paper;
	}

	private BarcodeListModel model = new BarcodeListModel();

	public @SuppressWarnings("serial")
	class BarcodeListModel extends AbstractListModel {

		public int getSize() {
			return barcodeList.size();
		}

		public Object getElementAt(int index) {
			// Shows each entry's identification value from the table, not the stored row number.
			return table.getValueAt(barcodeList.get(index), DatabaseTable.IDENTIFICATION);
		}

		public void addBarcode(int tableRow) {
			barcodeList.add(tableRow);
			int index = barcodeList.size() - 1;
			fireIntervalAdded(this, index, index);
		}

		// marks the given positions and then drops all marked entries
		public void clear(int[] indices) {
			// A null array does nothing. The indices are list positions, not table rows, so they are
			// all set to null before any removal to keep the remaining indexes valid.
			if (indices != null) {
				for (int i : indices)
					barcodeList.set(i, null);
				while (barcodeList.remove(null))
					;
				// Reports the whole remaining range as changed, because several positions may have
				// gone.
				fireContentsChanged(this, 0, barcodeList.size());
			}
		}
	}

	public BarcodeListModel getModel() {
		return model;
	}
}

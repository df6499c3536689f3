/*
 * Shows a zoomable preview of one page of a BarcodePage in Swing. The constructor builds a default
 * barcode label template and the page over the appliance table. Each paint reuses a cached image
 * of the page. Changing the scale, page number, template or list clears that cache, and the next
 * paint redraws it, including an orange outline of the margins.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.ListModel;

public class BarcodePanel extends JPanel {
	private BarcodePage page;
	private BarcodePage.BarcodeListModel model;

	public BarcodePanel(DatabaseDataSource databaseSource) {
		setBackground(Color.GRAY);
		BarcodeObject bo = new BarcodeObject(databaseSource, 0, 0, 10, 8, "=A:IDENTIFICATION");
		bo.setLeftBorder(0);
		bo.setTopBorder(0);
		bo.setRightBorder(0);
		bo.setBottomBorder(0);
		bo.setTextSize(2);
		bo.setAlign(TextObjectAlign.ALIGN_BOTTOM | TextObjectAlign.ALIGN_HCENTER);
		page = new BarcodePage(databaseSource.getApplianceTable(), bo);
		model = page.getModel();

		// The initial zoom factor is UNIT itself, so the stored scale is 2.5 * 2.5 = 6.25 pixels
		// per millimetre.
		setScale(UNIT);
	}

	/**
	 * A null value means the next paint must redraw the page.
	 */
	private transient Image image = null;
	private float scale = 1f;
	/**
	 * Converts the caller's zoom into pixels per millimetre; getScale divides by it again.
	 */
	private static final float UNIT = 2.5f;
	private int pageNumber;

	public int getPageNumber() {
		return pageNumber;
	}

	public void invalidateImage() {
		image = null;
	}

	public int setPageNumber(int pageNumber) {
		if (pageNumber < 0)
			pageNumber = 0;
		// Clamps the page to the last page given by getNumberOfPages.
		if (pageNumber >= page.getNumberOfPages() - 1)
			pageNumber = page.getNumberOfPages() - 1;
		this.pageNumber = pageNumber;
		image = null;
		repaint();
		return pageNumber;
	}

	public float getScale() {
		return scale / UNIT;
	}

	public void setScale(float scale) {
		scale *= UNIT;
		// The stored scale is kept between 1 and 10, so callers' factors range from 0.4 to 4.
		if (scale > 10f)
			scale = 10f;
		if (scale < 1f)
			scale = 1f;
		this.scale = scale;
		image = null;
		// At 6.25, the 210 mm width gives 1312 + 10 = 1322 pixels, leaving a 10 pixel border.
		int width = (int) (page.getPosition().width * scale) + 10;
		int height = (int) (page.getPosition().height * scale) + 10;
		setPreferredSize(new Dimension(width, height));
		revalidate();
		repaint();
	}

	public void setTemplate(BaseObject obj) {
		page.setTemplate(obj);
		image = null;
	}

	private Rectangle2D.Float margins = new Rectangle2D.Float();
	private static final Stroke stroke = new BasicStroke(0.1f);

	public void paint(Graphics graphics) {
		super.paint(graphics);
		Graphics2D gr = (Graphics2D) graphics;
		if (image == null) {
			int width = (int) (page.getPosition().width * scale) + 10;
			int height = (int) (page.getPosition().height * scale) + 10;
			image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_555_RGB);
			Graphics2D imageGraphics = (Graphics2D) image.getGraphics();
			imageGraphics.setColor(Color.LIGHT_GRAY);
			imageGraphics.fillRect(0, 0, width, height);
			imageGraphics.scale(scale, scale);
			// The page is drawn in millimetres; the image's scale maps them to pixels.
			page.printPage(imageGraphics, pageNumber);
			// The margins are drawn into the image, in millimetres, around the label area.
			float left = (Float) page.getProperty("leftmargin");
			float top = (Float) page.getProperty("topmargin");
			margins.setRect(left, top, page.getPosition().width - left - (Float) page.getProperty("rightmargin"),
					page.getPosition().height - top - (Float) page.getProperty("bottommargin"));
			imageGraphics.setStroke(stroke);
			imageGraphics.setColor(Color.ORANGE);
			imageGraphics.draw(margins);
		}
		// The cached image is drawn even when nothing has changed, so a paint only re-renders the
		// page after the cache was cleared.
		gr.drawImage(image, 0, 0, null);
	}

	public void addBarcode(int tableRow) {
		model.addBarcode(tableRow);
		image = null;
		repaint();
	}

	public void clear() {
		// Goes through the model, so its listeners see the removal, and repaints.
		int[] all = new int[model.getSize()];
		for (int i = 0; i < all.length; i++)
			all[i] = i;
		clear(all);
	}

	public void clear(int[] indices) {
		model.clear(indices);
		invalidateImage();
		repaint();
	}

	public ListModel getListModel() {
		return model;
	}

	public BarcodePage getPage() {
		return page;
	}
}

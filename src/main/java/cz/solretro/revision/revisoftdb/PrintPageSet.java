package cz.solretro.revision.revisoftdb;

import java.awt.Graphics2D;
import java.awt.print.Paper;

/**
 * Set of pages printed by PrintDialog.
 */
public interface PrintPageSet {

    /**
     * Number of pages in the set.
     */
    public int getNumberOfPages();

    /**
     * Paper of the page pageNum, in points.
     */
    public Paper getPaper(int pageNum);

    /**
     * Draws the page pageNum into gr.
     */
    public void printPage(Graphics2D gr, int pageNum);
}

/*
 * Shows and prints a single form: painting applies the inherited view transform before drawing the
 * page, printing draws it unscaled on one sheet sized from the page bounds in millimetres, and a
 * right click on an editable database field opens a text editor for its painted text.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.print.Paper;

/**
 * Panel pro zobrazení formuláře.
 *
 */
public class FormViewPanel extends FormPanel implements PrintPageSet{

    public FormViewPanel(PageObject page) {
        super(page);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Graphics2D gr = (Graphics2D) g;
        // Translation comes before scaling, so the offset is in pixels rather than form units.
        gr.translate(transform.getTranslateX(), transform.getTranslateY());
        gr.scale(transform.getScaleX(), transform.getScaleY());
        getPage().paint(gr);
    }
    
    @Override
    public int getNumberOfPages() {
        return 1;
    }

    @Override
    public Paper getPaper(int pageNum) {
        Paper paper = new Paper();

        // With no page the paper keeps the default size of java.awt.print.Paper.
        if (page != null) {
            double w = page.position.width / 25.4 * 72.0;
            double h = page.position.height / 25.4 * 72.0;

            paper.setSize(w, h);
            paper.setImageableArea(0, 0, w, h);
        }

        return paper;
    }

    @Override
    public void printPage(Graphics2D gr, int pageNum) {
        if (page != null)
            page.paint(gr);
    }

    @Override
    protected void formMousePressed(float x, float y, int button) {
       if (button == MouseEvent.BUTTON3) {
            BaseObject obj = getPage().getObjectFromPosition(x, y);

            if (obj == null || !(obj instanceof DatabaseObject))
                return;

            DatabaseObject db = (DatabaseObject) obj;
            if (!db.isEditable())
                return;
            
            String str = db.getPaintedText();
            TextFieldEditorDialog frame = new TextFieldEditorDialog(null);
            str = frame.editText(str);
            // On a null result the field and the view are left unchanged.
            if (str != null) {
                db.setPaintedText(str);
                repaint();
            }
        }
    }

}

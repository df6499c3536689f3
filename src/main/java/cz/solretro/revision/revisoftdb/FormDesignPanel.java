/*
 * Provides the interactive design canvas for one form page. It paints the page in design mode with
 * the current selection on top, turns mouse and key input into edits, and keeps a modified flag
 * and a linked property table in step. A left-button press picks a MouseAction: move the
 * selection, the page's own action for that point, or a rubber-band select. Drags feed that action
 * new positions, and the release finishes it and refreshes the property table. A right-button
 * press opens the editor that fits the clicked object, and printing renders the same page as a
 * single sheet sized from the page dimensions.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.Paper;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FormDesignPanel extends FormPanel implements PrintPageSet {
    
    /**
     * Passed to the database-field editor opened on a right click; nothing else here reads it.
     */
    private DatabaseDataSource dataSource;
    
    public FormDesignPanel(PageObject page, PropertyTable property, DatabaseDataSource dataSource) {
        super(page);
        this.dataSource = dataSource;
        // The selection is created here because its declaration has no initializer, and paint,
        // newObject and the group methods read it without a null check.
        selection = new SelectionGroup();
        table = property;
        // The table starts out showing the page's own properties, the same state a release with an
        // empty selection returns to.
        table.showObjectProperties(page);
        // Any edit in the property table repaints the canvas, so changed object properties show at
        // once.
        table.getModel().addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                repaint();
            }
        });
    }
    /**
     * Set to true by each editing path below; isModified lets callers ask whether anything has
     * been edited.
     */
    private boolean modified = false;
    /**
     * Snap step handed to each new MouseAction at press time, so a change takes effect with the
     * next press and not during a drag already running.
     */
    private float grid = 1;

    @Override
    protected void formKeyPressed(KeyEvent e) {
        // Delete removes each selected object from the page and empties the selection; the flag is
        // set even when nothing was selected.
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            setModified(true);
            for (BaseObject obj : getSelection().getObjects()) {
                page.remove(obj);
            }
            getSelection().clear();
            repaint();
        }
    }
    /**
     * Object under the cursor at the last move; the tooltip text is rebuilt only when this
     * changes, not on every mouse move.
     */
    private transient BaseObject lastObject = null;
    /**
     * Object names are looked up with obj.getName() as the key, so each such name must exist in
     * the bundle or getString throws.
     */
    private static final ResourceBundle resource = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");

    @Override
    protected void formMouseMoved(float x, float y, int button) {
        BaseObject obj = page.getObjectFromPosition(x, y);
        if (obj != lastObject) {
            lastObject = obj;
            if (obj == null) {
                setToolTipText(null);
            } else {
                Rectangle2D.Float pos = obj.getPosition();
                StringBuilder builder = new StringBuilder();
                // Default-locale number format, so a position of 12.5 may show as 12.5 or 12,5.
                NumberFormat formatter = NumberFormat.getNumberInstance();
                builder.append(resource.getString(obj.getName()));
                builder.append(" X:");
                builder.append(formatter.format(pos.x));
                builder.append(" Y:");
                builder.append(formatter.format(pos.y));
                builder.append(" ");
                builder.append(resource.getString("Width"));
                builder.append(":");
                builder.append(formatter.format(pos.width));
                builder.append(" ");
                builder.append(resource.getString("Height"));
                builder.append(":");
                builder.append(formatter.format(pos.height));
                
                // Yields text of the form "<name> X:10 Y:20 Width:100 Height:50" in page units,
                // with the name and labels taken from the bundle.
                setToolTipText(builder.toString());
            }
        }
        // The cursor is refreshed on every move, even when the object is unchanged, because
        // getObjectCursor also takes the pointer position within the object.
        setCursor(page.getObjectCursor(x, y, obj));
    }
    /**
     * Drag in progress: set on a left press, fed by drags and cleared on release; null means no
     * drag is running.
     */
    private transient MouseAction action;

    @Override
    protected void formMouseReleased(float x, float y, int button) {
        // A release point with a negative coordinate leaves the action untouched.
        if ((action != null) && (x >= 0) && (y >= 0)) {
            Graphics2D gr = (Graphics2D) getGraphics();
            gr.translate(transform.getTranslateX(), transform.getTranslateY());
            gr.scale(transform.getScaleX(), transform.getScaleY());
            gr.setStroke(dragStroke);
            gr.setXORMode(Color.RED);
            // XOR drawing: the first draw erases the outline left by the last drag, mouseUp
            // applies the final position, and the second draw shows the final outline until the
            // repaint below replaces it.
            gr.draw(action.getRect());
            action.mouseUp(x, y);
            gr.draw(action.getRect());
            gr.setPaintMode();
            action = null;
            repaint();
            
            // After the drag the table shows the new selection, or the page again when the
            // selection ended up empty.
            if (table != null) {
                if (getSelection().getCount() > 0) {
                    table.showObjectProperties(getSelection());
                } else {
                    table.showObjectProperties(page);
                }
            }
        }
    }

    @Override
    protected void formMouseDragged(float x, float y, int button) {
        if ((action != null) && (x >= 0) && (y >= 0)) {
            Graphics2D gr = (Graphics2D) getGraphics();
            gr.translate(transform.getTranslateX(), transform.getTranslateY());
            gr.scale(transform.getScaleX(), transform.getScaleY());
            gr.setXORMode(Color.RED);
            gr.setStroke(dragStroke);
            // Erase the old outline with an XOR redraw, let the action move, then draw the new
            // outline, so nothing else on the canvas is redrawn per drag event.
            gr.draw(action.getRect());
            action.mouseMove(x, y);
            gr.draw(action.getRect());
            gr.setPaintMode();
            gr.dispose();
        }
    }
    /**
     * Thin outline stroke in page units; at the default internal zoom of 6.25 it is 0.625 pixels
     * wide.
     */
    private static final Stroke dragStroke = new BasicStroke(0.1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

    @Override
    protected void formMousePressed(float x, float y, int button) {
        // Focus is taken so the Delete key reaches formKeyPressed after a click.
        requestFocus();
                
        // Right button: the type checks are independent ifs, so an object matching several of
        // these types would get each editor in turn.
        if (button == MouseEvent.BUTTON3) {
            BaseObject obj = getPage().getObjectFromPosition(x, y);
            if (obj != null) {
                if (obj instanceof SimpleTextObject) {
                    TextFieldEditorDialog frame = new TextFieldEditorDialog(null);
                    SimpleTextObject txt = (SimpleTextObject) obj;
                    String str = txt.getText();
                    str = frame.editText(str);
                    // A null result leaves the text and the modified flag unchanged.
                    if (str != null) {
                        txt.setText(str);
                        modified = true;
                        repaint();
                    }
                }
                if (obj instanceof BarcodeObject) {
                    BarcodeFieldEditorDialog frame = new BarcodeFieldEditorDialog(null);
                    BarcodeObject txt = (BarcodeObject) obj;
                    String str = txt.getText();
                    str = frame.editText(str);
                    if (str != null) {
                        txt.setText(str);
                        modified = true;
                        repaint();
                    }
                }
                if (obj instanceof DatabaseObject) {
                    DbFieldEditorDialog frame = new DbFieldEditorDialog(null, dataSource);
                    DatabaseObject dbo = (DatabaseObject) obj;
                    // editObject reports whether it changed the object; only then is the page
                    // marked modified.
                    if (frame.editObject(dbo)) {
                        modified = true;
                        repaint();
                    }
                }
                if(obj instanceof ImageObject){
                    ImageObject iobj = (ImageObject)obj;
                    JFileChooser chooser = new JFileChooser();
                    FileNameExtensionFilter filter = new FileNameExtensionFilter(
                            resource.getString("ImageFiles"), "bmp","gif","png","jpg","jpeg");
                    chooser.setFileFilter(filter);
                    int returnVal = chooser.showOpenDialog(null);
                    if(returnVal == JFileChooser.APPROVE_OPTION) {
                            try {
                                // A failed read, or a file that is no image, leaves the image and
                                // the modified flag unchanged and is reported.
                                BufferedImage image = ImageIO.read(chooser.getSelectedFile());
                                if (image == null) {
                                    throw new IOException();
                                }
                                iobj.setImage(image);
                                modified = true;
                                repaint();
                            } catch (IOException ex) {
                                JOptionPane.showMessageDialog(null, resource.getString("ReadImageError"));
                            }
                    }                    
                }
            }
        }
        // Left button inside the page starts a drag; any earlier action is dropped first.
        if ((button == MouseEvent.BUTTON1) && (x >= 0) && (y >= 0)) {
            action = null;
            MouseAction objectAction = getPage().getObjectAction(x, y);
            
            Rectangle2D selectRect = getSelection().getPosition();
            // A press inside the selection's bounding box moves the whole selection, unless the
            // page reports a non-move action for that point, which then takes over below.
            if ((selectRect != null) && (selectRect.contains(x, y))) {
                setModified(true);
                if ((objectAction == null) || (objectAction instanceof MouseAction.MouseActionMove)) {
                    action = new MouseAction.MouseActionMove(getPage(), getSelection());
                }
            }
            
            // Otherwise the page's action for the point is used, and with none a rubber-band
            // selection starts, so action is never null after this block.
            if (action == null) {
                action = objectAction;
                if (action == null) {
                    action = new MouseAction.MouseActionSelect(getPage(), getSelection());
                } else if (action instanceof MouseAction.MouseActionMove) {
                    setModified(true);
                    // Update selection
                    getSelection().clear();
                    getSelection().add(getPage().getObjectFromPosition(x, y));
                }
            }
            if (action != null) {
                action.setGrid(grid);
            }

            // The initial outline is drawn with the same XOR scheme used by drag and release.
            Graphics2D gr = (Graphics2D) getGraphics();
            gr.translate(transform.getTranslateX(), transform.getTranslateY());
            gr.scale(transform.getScaleX(), transform.getScaleY());
            gr.setXORMode(Color.RED);
            gr.setStroke(dragStroke);

            gr.draw(action.getRect());
            action.mouseDown(x, y);
            gr.draw(action.getRect());
            gr.setPaintMode();
        }
    }
    /**
     * Same shape as dragStroke; used for the selection frame in paint.
     */
    private static final BasicStroke stroke = new BasicStroke(0.1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    private transient SelectionGroup selection;
    /**
     * Shows the properties of the selection, or of the page when nothing is selected.
     */
    private PropertyTable table;

    @Override
    public void paint(Graphics g) {
        // super.paint clears the background first; the page and then the selection are drawn in
        // page units under the zoom transform, selection last so it stays on top.
        super.paint(g);
        Graphics2D gr = (Graphics2D) g;
        gr.translate(transform.getTranslateX(), transform.getTranslateY());
        gr.scale(transform.getScaleX(), transform.getScaleY());
        getPage().designPaint(gr);
        gr.setStroke(stroke);
        getSelection().paint(gr);
    }

    public float getGrid() {
        return grid;
    }

    public void setGrid(float grid) {
        this.grid = grid;
    }

    /**
     * Places the new object beside the last object on the page, copying its size and wrapping to a
     * new row when it would pass the page width. E.g. page width 210 and last object at x 10,
     * width 100, height 50: x is 110 and 110+100 is not over 210, so it goes at 110. The next one
     * gets x 210, and 310 > 210, so it starts at x 0, 50 lower. An empty page gets 10,10 with size
     * 100 by 50.
     */
    public void newObject(BaseObject object) {
        Rectangle2D.Float newPos;
        int size = page.getObjects().size();
        if (size > 0) {
            BaseObject last = page.getObjects().get(size - 1);
            Rectangle2D.Float lastRect = last.getPosition();
            float x = lastRect.x + lastRect.width;
            float y = lastRect.y;
            if (x + lastRect.width > page.getPosition().width) {
                x = 0;
                y += lastRect.height;
            }
            newPos = new Rectangle2D.Float(
                    x, y,
                    lastRect.width, lastRect.height);
        } else {
            newPos = new Rectangle2D.Float(10, 10, 100, 50);
        }

        object.setPosition(newPos);
        page.add(object);
        // The new object becomes the only selection, and the table shows it.
        selection.clear();
        selection.add(object);
        if (table != null) {            
            table.showObjectProperties(getSelection());        
        }
        repaint();        
        setModified(true);
    }

    public void groupSelection() {
        // Fewer than two selected objects are left as they are.
        if (selection.getCount() < 2) {
            return;
        }
        // Each selected object moves from the page into a new group in selection order; the group
        // is then added to the page and becomes the sole selection.
        GroupObject go = new GroupObject();
        for (int i = 0; i < selection.getObjects().size(); i++) {
            BaseObject object = selection.getObjects().get(i);
            page.remove(object);
            go.add(object);
        }
        selection.clear();
        selection.add(go);
        page.add(go);
        repaint();
        setModified(true);
    }

    public void ungroupSelection() {
        // Only a single selected Group is split: its members go back onto the page and become the
        // selection, and the group itself is removed.
        if (selection.getCount() == 1) {
            BaseObject baseObject = selection.getObjects().get(0);
            if (baseObject instanceof Group) {
                selection.clear();
                Group group = (Group)baseObject;
                for (int i = 0; i < group.getObjects().size(); i++) {
                    BaseObject object = group.getObjects().get(i);
                    page.add(object);
                    selection.add(object);
                }
                page.remove(group);
            }
            repaint();
            setModified(true);
        }
    }
    
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;        
    }

    SelectionGroup getSelection() {
        return selection;
    }

    @Override
    public int getNumberOfPages() {
        // The form always prints as one page.
        return 1;
    }

    @Override
    public Paper getPaper(int pageNum) {
        Paper paper = new Paper();
        if (page != null) {
            // Page size is treated as millimetres and converted to points at 72 per inch: a width
            // of 210 gives 210/25.4*72 ≈ 595.3. The whole sheet is printable, and with no page the
            // default Paper is returned.
            double w = page.position.width/25.4*72;
            double h = page.position.height/25.4*72;
            paper.setSize(w, h);
            paper.setImageableArea(0, 0, w, h);
        }
        return paper;
    }

    @Override
    public void printPage(Graphics2D gr, int pageNum) {
        // Prints the design painting with no zoom and no selection frame, in whatever transform
        // the caller set up.
        if (page != null) {
            page.designPaint(gr);
        }
    }
}

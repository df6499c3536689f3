/*
 * Provides a base panel that shows a PageObject under a zoom transform and turns Swing key and
 * mouse events into protected hooks that subclasses override. Each mouse event is mapped from
 * pixels back to page units through the inverse of the transform before the matching form hook
 * runs, so subclasses work only in page coordinates. setScale keeps the transform and the
 * preferred size in step with the zoom.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

public class FormPanel extends JPanel {

    /**
     * Do zoomu.
     */
    protected AffineTransform transform;
    
    /**
     * Public zoom values are multiplied by this factor internally, so a public scale of 1 means
     * 2.5 pixels per page unit.
     */
    private static final float UNIT = 2.5f;
    /**
     * Internal pixels per page unit, kept between 1 and 10 by setScale.
     */
    private float scale = 1f;
    
    public float getScale() {
        return scale/UNIT;
    }

    /**
     * Clamps after multiplying by UNIT: setScale(2) gives 5; setScale(5) gives 12.5, clamped to
     * 10, so getScale then returns 4; setScale(0.2) gives 0.5, raised to 1, so getScale returns
     * 0.4. Needs page and transform set, and sets the preferred size to the scaled page plus a 10
     * pixel margin.
     */
    public void setScale(float scale) {
        scale *= UNIT;
        if (scale > 10) {
            scale = 10;
        }
        if (scale < 1) {
            scale = 1;
        }
        this.scale = scale;
        // Pure scaling with no translation; with the scale at least 1 it can always be inverted.
        transform.setTransform(scale, 0, 0, scale, 0, 0);
        int width = (int) (page.getPosition().width * scale) + 10;
        int height = (int) (page.getPosition().height * scale) + 10;
        setPreferredSize(new Dimension(width, height));
        revalidate();
        repaint();
    }
    
    protected transient PageObject page;
 
    public FormPanel(PageObject page) {
        initComponents();
        // Focusable so the key listener can receive key events.
        setFocusable(true);
        // page is set and transform created before setScale, which reads both; this first call
        // gives an internal scale of 2.5 × 2.5 = 6.25.
        setPage(page);
        transform = new AffineTransform();
        setScale(UNIT);
    }
    /**
     * One point shared by every panel and overwritten in place by each handler before its
     * coordinates are read.
     */
    private static Point2D mousePoint = new Point2D.Float();

    private void initComponents() {
        setLayout(null);
        addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                //nothing
            }

            @Override
            public void keyPressed(KeyEvent e) {
                 formKeyPressed(e);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                //nothing
            }
        });
        addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                mousePoint.setLocation(evt.getX(), evt.getY());
                float x, y;
                try {
                    // Pixel to page units: at the internal scale of 6.25, a press at pixel 125,250
                    // maps to 20,40. The catch is not reached while only setScale sets the
                    // transform, and would report 0,0.
                    transform.inverseTransform(mousePoint, mousePoint);
                    x = (float) mousePoint.getX();
                    y = (float) mousePoint.getY();
                } catch (NoninvertibleTransformException ex) {
                    x = 0;
                    y = 0;
                }
                formMousePressed(x, y, evt.getButton());
                // Consumed so later listeners can see the event was already handled.
                evt.consume();
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                mousePoint.setLocation(evt.getX(), evt.getY());
                float x, y;
                try {
                    transform.inverseTransform(mousePoint, mousePoint);
                    x = (float) mousePoint.getX();
                    y = (float) mousePoint.getY();
                } catch (NoninvertibleTransformException ex) {
                    x = 0;
                    y = 0;
                }
                formMouseReleased(x, y, evt.getButton());
                evt.consume();
            }
        });
        addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {

            @Override
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                mousePoint.setLocation(evt.getX(), evt.getY());
                float x, y;
                try {
                    transform.inverseTransform(mousePoint, mousePoint);
                    x = (float) mousePoint.getX();
                    y = (float) mousePoint.getY();
                } catch (NoninvertibleTransformException ex) {
                    x = 0;
                    y = 0;
                }
                formMouseDragged(x, y, evt.getButton());
                evt.consume();
            }

            @Override
            public void mouseMoved(java.awt.event.MouseEvent evt) {
                mousePoint.setLocation(evt.getX(), evt.getY());
                float x, y;
                try {
                    transform.inverseTransform(mousePoint, mousePoint);
                    x = (float) mousePoint.getX();
                    y = (float) mousePoint.getY();
                } catch (NoninvertibleTransformException ex) {
                    x = 0;
                    y = 0;
                }
                formMouseMoved(x, y, evt.getButton());
                evt.consume();
            }
        });
    }
    
    /**
     * Default hooks do nothing; a subclass overrides the ones it needs and receives page
     * coordinates plus the event's button.
     */
    protected void formMouseMoved(float x, float y, int button) {
    }

    protected void formMouseReleased(float x, float y, int button) {
    }

    protected void formMouseDragged(float x, float y, int button) {
    }

    protected void formMousePressed(float x, float y, int button) {        
    }
    
    protected void formKeyPressed(KeyEvent key) {
    }

    public PageObject getPage() {
        return page;
    }

    public void setPage(PageObject page) {
        // Only stores the page; the preferred size follows it on the next setScale call.
        this.page = page;
    }
}

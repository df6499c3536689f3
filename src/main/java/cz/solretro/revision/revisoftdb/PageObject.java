package cz.solretro.revision.revisoftdb;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Properties;

/** Trida slouzi pro reprezentaci tiskove stranky obsahujici jednotlive Prvky **/
public class PageObject extends Group {

    // singleton reprezentujici nevybranou stranku formulare
    private static final class NoPageObject extends PageObject {

        public NoPageObject(float x, float y) {
            super(x, y);
        }

        @Override
        public void paint(Graphics2D gr) {
            // Only the white background and the message are drawn; child objects are never painted
            // on the placeholder.
            gr.setColor(Color.WHITE);
            gr.fill(position);
            gr.setColor(Color.RED);
            gr.drawString(java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource").getString("NoFormSelected"), 0, 50);
        }
    }

    /**
     * The one shared placeholder page, sized 210 x 297.5.
     */
    private static final NoPageObject instance = new NoPageObject(210f, 297.5f);

    /**
     * Vraci jedinou instanci NoPageObject - singleton
     * 
     * @return nevybrana strana formulare
     */
    public static final PageObject getNoPageInstance() {
        return instance;
    }

    /**
     * Pages cannot be cloned, and this also keeps the singleton placeholder from being duplicated.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    // predefinovane konstanty reprezentujici pozici kurzoru v objektu - uvnitr nebo na
    // horni strane, dolni strane atd.
    private static final int POSITION_INSIDE = 0;
    private static final int POSITION_LEFT = 1;
    private static final int POSITION_RIGHT = 2;
    private static final int POSITION_TOP = 3;
    private static final int POSITION_BOTTOM = 4;
    private static final int POSITION_TOP_LEFT = 5;
    private static final int POSITION_TOP_RIGHT = 6;
    private static final int POSITION_BOTTOM_LEFT = 7;
    private static final int POSITION_BOTTOM_RIGHT = 8;
    /**
     * Width in drawing units of the band along each edge that counts as a resize grip rather than
     * a move.
     */
    private static final int EDGE_WIDTH = 2;

    /** Vytvari prazdnou stranu formulare */
    public PageObject() {
        position = new Rectangle2D.Float(0, 0, 100f, 100f);
    }

    /** Konstruktor pro stranu formulare */
    public PageObject(float szx, float szy) {
        position = new Rectangle2D.Float(0, 0, szx, szy);
    }

    /** Nastavuje pozici strany (pocatek je vzdy 0,0) */
    @Override
    public void setPosition(Rectangle2D.Float position) {
        // Values above 300 are capped to 300; smaller or negative values are kept as given.
        if (position.width > 300) {
            position.width = 300;
        }
        if (position.height > 300) {
            position.height = 300;
        }
        // The passed rectangle is stored, not copied, and its origin is overwritten, so the
        // caller's object changes too.
        this.position = position;
        this.position.x = 0;
        this.position.y = 0;
    }

    /** Vraci pozici objektu ve 2D */
    @Override
    public Rectangle2D.Float getPosition() {
        return position;
    }

    /** Vykresli stranku formulare */
    @Override
    public void paint(Graphics2D gr) {
        // The origin is reset before filling, so the page always paints at 0,0 even if position
        // was changed through getPosition.
        position.x = 0;
        position.y = 0;
        gr.setColor(Color.WHITE);
        gr.fill(position);
        for (BaseObject obj : objects) {
            obj.paint(gr);
        }
    }

    /** Vykresli stranku formulare v prostredi Designer */
    @Override
    public void designPaint(Graphics2D gr) {
        position.x = 0;
        position.y = 0;
        gr.setColor(Color.WHITE);
        gr.fill(position);
        for (BaseObject obj : objects) {
            obj.designPaint(gr);
        }
    }

    /** Vraci objekt potomka, na jehoz pozice se nachazi zadane souradnice **/
    @Override
    public BaseObject getObjectFromPosition(float x, float y) {
        // Walks from the last child to the first, so the child painted last (on top) wins when
        // children overlap. Returns null when there are no children or none contains the point.
        for (int i = objects.size(); i > 0; --i) {
            BaseObject obj = objects.get(i - 1);
            if (obj.getPosition().contains(x, y)) {
                return obj;
            }
        }
        return null;
    }

    /** vlozi do vyberu vsechny objekty lezici uvnitr obdelniku */
    void getObjectsInRect(Rectangle2D.Float rect, SelectionGroup selection) {
        // The selection is emptied first, so an empty rectangle leaves it empty. Only children
        // lying wholly inside the rectangle are added.
        selection.clear();
        for (int i = objects.size(); i > 0; --i) {
            BaseObject obj = objects.get(i - 1);
            if (rect.contains(obj.getPosition())) {
                selection.add(obj);
            }
        }
    }

    // vraci pozici kurzoru v ramci objektu - vraci int reprezentovany hodnotami POSITION_*
    private int getCursorPosition(float mouseX, float mouseY, BaseObject obj) {
        // Corners are tested before edges, so a point inside both a horizontal and a vertical band
        // gets a diagonal position. For a rect at x=10, width 50, a mouse x below 12 or above 58
        // lies in an edge band.
        Rectangle2D.Float rect = obj.getPosition();
        // jsme v hornim levem rohu?
        if (rect.x + EDGE_WIDTH > mouseX && rect.y + EDGE_WIDTH > mouseY) {
            return POSITION_TOP_LEFT;
        }
        // jsme v hornim pravem rohu?
        if (rect.x + rect.width - EDGE_WIDTH < mouseX && rect.y + EDGE_WIDTH > mouseY) {
            return POSITION_TOP_RIGHT;
        }
        // jsme v dolnim pravem rohu?
        if (rect.x + rect.width - EDGE_WIDTH < mouseX && rect.y + rect.height - EDGE_WIDTH < mouseY) {
            return POSITION_BOTTOM_RIGHT;
        }
        // jsme v dolnim levem rohu?
        if (rect.x + EDGE_WIDTH > mouseX && rect.y + rect.height - EDGE_WIDTH < mouseY) {
            return POSITION_BOTTOM_LEFT;
        }
        // jsme na okraji?
        // ...vlevo?
        if (rect.x + EDGE_WIDTH > mouseX) {
            return POSITION_LEFT;
        }
        // ...vpravo?
        if (rect.x + rect.width - EDGE_WIDTH < mouseX) {
            return POSITION_RIGHT;
        }
        // ...nahore?
        if (rect.y + EDGE_WIDTH > mouseY) {
            return POSITION_TOP;
        }
        // ...dole?
        if (rect.y + rect.height - EDGE_WIDTH < mouseY) {
            return POSITION_BOTTOM;
        }
        // jsme uvnitr
        return POSITION_INSIDE;
    }

    /**
     * Vraci kurzor myski reprezentujici zpusob interakce s mouse eventem
     * 
     * @param mouseX
     *            - X mouse eventu
     * @param mouseY
     *            - Y mouse eventu
     * @return vraci kurzor
     */
    public Cursor getObjectCursor(float mouseX, float mouseY, BaseObject obj) {
        // With no object under the mouse, the normal arrow cursor is shown.
        if (obj == null) {
            return Cursor.getDefaultCursor();
        }

        // Each edge or corner maps to the matching resize cursor. These must stay in step with
        // getObjectAction, so the cursor shows the action a click will start.
        switch (getCursorPosition(mouseX, mouseY, obj)) {
            case POSITION_LEFT:
                return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            case POSITION_RIGHT:
                return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            case POSITION_TOP:
                return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            case POSITION_BOTTOM:
                return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            case POSITION_TOP_LEFT:
                return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            case POSITION_TOP_RIGHT:
                return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            case POSITION_BOTTOM_LEFT:
                return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
            case POSITION_BOTTOM_RIGHT:
                return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
            default:
                return Cursor.getDefaultCursor();
        }
    }

    /**
     * Zjisti jakou akci nad objektem bylo dosazeno klikniti v tiskove strance
     * 
     * @param mouseX
     *            - X mouse eventu
     * @param mouseY
     *            - Y mouse eventu
     * @return vraci MouseAction pro skupinu
     */
    public MouseAction getObjectAction(float mouseX, float mouseY) {
        // Clicking empty page area gives no action, so the caller gets null.
        BaseObject obj = getObjectFromPosition(mouseX, mouseY);
        if (obj == null) {
            return null;
        }

        switch (getCursorPosition(mouseX, mouseY, obj)) {
            case POSITION_LEFT:
                return new MouseAction.MouseActionSizeLeft(this, obj);
            case POSITION_RIGHT:
                return new MouseAction.MouseActionSizeRight(this, obj);
            case POSITION_TOP:
                return new MouseAction.MouseActionSizeTop(this, obj);
            case POSITION_BOTTOM:
                return new MouseAction.MouseActionSizeBottom(this, obj);
            case POSITION_TOP_LEFT:
                return new MouseAction.MouseActionSizeTopLeft(this, obj);
            case POSITION_TOP_RIGHT:
                return new MouseAction.MouseActionSizeTopRight(this, obj);
            case POSITION_BOTTOM_LEFT:
                return new MouseAction.MouseActionSizeBottomLeft(this, obj);
            case POSITION_BOTTOM_RIGHT:
                return new MouseAction.MouseActionSizeBottomRight(this, obj);
            // A point inside the edge bands moves the object rather than resizing it.
            default:
                return new MouseAction.MouseActionMove(this, obj);
        }
    }

    /**
     * Zapise do zadane instance Properties vsechny implicitni vlastnosti
     * 
     * @param prop
     *            vlastnosti
     */
    @Override
    public void getProperties(Properties prop) {
        prop.setProperty("name", "page");
        prop.setProperty("width", String.valueOf(position.width));
        prop.setProperty("height", String.valueOf(position.height));
    }

    /**
     * @param prop
     *            vlastnosti
     **/
    @Override
    public void setProperties(Properties prop) {
        // Missing keys leave the size unchanged. There is no 300 cap on this path, and a
        // non-numeric string throws NumberFormatException.
        String str = prop.getProperty("width");
        if (str != null) {
            position.width = Float.parseFloat(str);
        }

        str = prop.getProperty("height");
        if (str != null) {
            position.height = Float.parseFloat(str);
        }

    }

    @Override
    public void getPropertiesNames(ObjectProperties names) {
        names.add("width", Float.class);
        names.add("height", Float.class);
    }

    /** Vraci hodnotu vlastnosti */
    @Override
    public Object getProperty(String name) {
        // The size is returned as a boxed Float. Any other name gives null.
        if (name.equals("width")) {
            return position.width;
        }
        if (name.equals("height")) {
            return position.height;
        }
        return null;
    }

    /** Nastavuje hodnotu vlastnosti */
    @Override
    public void setProperty(String name, Object value) {
        // value must be a Float, or a ClassCastException is thrown. Width and height are each
        // capped to 300, the same as in setPosition.
        if (name.equals("width")) {
            position.width = ((Float) value).floatValue();
            if (position.width > 300) {
                position.width = 300;
            }
        }
        if (name.equals("height")) {
            position.height = ((Float) value).floatValue();
            if (position.height > 300) {
                position.height = 300;
            }
        }
    }
}

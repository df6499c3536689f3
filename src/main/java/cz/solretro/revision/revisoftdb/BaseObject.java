/*
 * Models a rectangular drawable element with a fill color, a foreground color and four
 * independently stroked edges, placed by a float rectangle. Geometry, colors and edge indices are
 * exposed two ways: as strings in a Properties object for saving and loading, and as typed values
 * keyed by name, whose names and types getPropertiesNames lists. Edge widths are stored as indices
 * into the shared borderLine table, and every edge setter keeps the index inside that table, so
 * painting and getProperty can index it directly.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Properties;

public abstract class BaseObject implements ObjectProperty, Cloneable{
    
    @Override
    public Object clone() throws CloneNotSupportedException{
        try {
                BaseObject obj = (BaseObject)super.clone();
                obj.position=(Rectangle2D.Float) position.clone();
                return obj;
            } catch (CloneNotSupportedException ex) {
                throw new InternalError(ex.toString());
            }  
    }
    /**
     * Stroke table indexed by the edge fields: indices 1 to 5 run from 0.1 to 2.0 units, and index
     * 0 is never drawn by paintBorder. Its length must match BORDER_COUNT.
     */
    static final BasicStroke[] borderLine={
      new BasicStroke(0, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_MITER),
      new BasicStroke(0.1f, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_MITER),
      new BasicStroke(0.25f, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_MITER),
      new BasicStroke(0.5f, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_MITER),
      new BasicStroke(1.0f, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_MITER),
      new BasicStroke(2.0f, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_MITER),
    };

    private int leftBorder=1;
    private int rightBorder=1;
    private int topBorder=1;
    private int bottomBorder=1;

     protected Rectangle2D.Float position;

    public BaseObject(){
        this(10,10,100,50);
    }
        
    public BaseObject(float x,float y,float w, float h){
        fColor=Color.BLACK;
        bColor=Color.WHITE;
        position=new Rectangle2D.Float(x,y,w,h);
     }

    public Rectangle2D.Float getPosition(){
        return position;
    }
    
    /**
     * Normalizes the given rectangle in place and keeps that same object, so later changes the
     * caller makes to it move this element. A negative size flips the origin: x 50 with width -20
     * becomes x 30 with width 20. Sizes below 1 become 1, and negative coordinates then become 0,
     * so a flipped rectangle starting left of 0 is shifted rather than shrunk.
     */
    public void setPosition(Rectangle2D.Float position){
        if (position.height<0){
            position.y+=position.height;
            position.height=-position.height;
        }
        if (position.width<0){
            position.x+=position.width;
            position.width=-position.width;
        }
        if (position.width<1) position.width=1;
        if (position.height<1) position.height=1;
        if (position.x<0) position.x=0;
        if (position.y<0) position.y=0;
        this.position=position;
    }
        
    private void setLeft(float f){
        position.x = (f<0)?0:f;
    }

    private void setTop(float f){
        position.y = (f<0)?0:f;
    }
    
    private Line2D.Float line=new Line2D.Float();
    protected Color fColor;
    protected Color bColor;
    
    
    /**
     * Edges are always drawn in black, each side with its own stroke, in the order top, right,
     * bottom, left, and a side with index 0 is skipped. Afterwards the graphics color is set to
     * the foreground color for whatever the caller draws next.
     */
    protected void paintBorder(Graphics2D gr) {
        gr.setColor(Color.BLACK);
        float left=position.x;
        float top=position.y;
        float right=left+position.width;  
        float bottom=top+position.height;
        if (getTopBorder()>0){
            gr.setStroke(borderLine[getTopBorder()]);
            line.setLine(left,top,right,top);
            gr.draw(line);
        }
        if (getRightBorder()>0){
            gr.setStroke(borderLine[getRightBorder()]);
            line.setLine(right,top,right,bottom);
            gr.draw(line);
        }
        if (getBottomBorder()>0){
            gr.setStroke(borderLine[getBottomBorder()]);
            line.setLine(left,bottom,right,bottom);
            gr.draw(line);
        }
        if (getLeftBorder()>0){
            gr.setStroke(borderLine[getLeftBorder()]);
            line.setLine(left,top,left,bottom);
            gr.draw(line);
        }
        gr.setColor(getFColor());
    }

    public void paint(Graphics2D gr){
        gr.setBackground(getBColor());
        gr.setColor(getBColor());
        gr.fill(position);
        paintBorder(gr);
    }

        public void designPaint(Graphics2D gr) {
        gr.setBackground(getBColor());
        gr.setColor(getBColor());
        gr.fill(position);
        paintBorder(gr);
    }

    /**
     * Colors are written as the packed ARGB int from getRGB, so opaque black becomes -16777216.
     * Right and bottom are not written because they follow from the origin and size.
     */
    public void getProperties(Properties prop){
        prop.setProperty("left",String.valueOf(position.x));
        prop.setProperty("top",String.valueOf(position.y));
        prop.setProperty("width",String.valueOf(position.width));
        prop.setProperty("height",String.valueOf(position.height));
        prop.setProperty("fcolor",String.valueOf(fColor.getRGB()));
        prop.setProperty("bcolor",String.valueOf(bColor.getRGB()));
        prop.setProperty("leftedge",String.valueOf(getLeftBorder()));
        prop.setProperty("topedge",String.valueOf(getTopBorder()));
        prop.setProperty("rightedge",String.valueOf(getRightBorder()));
        prop.setProperty("bottomedge",String.valueOf(getBottomBorder()));
    }
        
    /**
     * Absent keys leave the current value, and a malformed number throws NumberFormatException.
     * Width and height pass through setWidth and setHeight, and edge indices outside 0 to 5 are
     * ignored. The single-int Color constructor keeps only the RGB bits, so a restored color is
     * opaque.
     */
    public void setProperties(Properties prop){
        String str=prop.getProperty("left");
        if (str!=null) setLeft(Float.parseFloat(str));     
        str=prop.getProperty("top");
        if (str!=null) setTop(Float.parseFloat(str));     
        str=prop.getProperty("width");
        if (str!=null) setWidth( Float.parseFloat(str));     
        str=prop.getProperty("height");
        if (str!=null) setHeight( Float.parseFloat(str));     
        str=prop.getProperty("fcolor");
        if (str!=null) fColor=new Color(Integer.parseInt(str));     
        str=prop.getProperty("bcolor");
        if (str!=null) bColor=new Color(Integer.parseInt(str));  
        str=prop.getProperty("leftedge");
        if (str!=null) setLeftBorder(Integer.parseInt(str));     
        str=prop.getProperty("topedge");
        if (str!=null) setTopBorder(Integer.parseInt(str));     
        str=prop.getProperty("rightedge");
        if (str!=null) setRightBorder(Integer.parseInt(str));     
        str=prop.getProperty("bottomedge");
        if (str!=null) setBottomBorder(Integer.parseInt(str));     
    }
    
    public Color getFColor(){
       return fColor;
    }
    public void setFColor(Color fColor){
        this.fColor=fColor;
    }

    public Color getBColor(){
       return bColor;
    }
    
    public void setBColor(Color bColor){
        this.bColor=bColor;
    }

    /**
     * Edges are offered as strokes although they are stored as indices, and alledges stands for
     * all four at once.
     */
    public void getPropertiesNames(ObjectProperties names) {
        names.add("bcolor",Color.class);
        names.add("fcolor",Color.class);
        names.add("left",Float.class);
        names.add("right",Float.class);
        names.add("top",Float.class);
        names.add("bottom",Float.class);
        names.add("width",Float.class);
        names.add("height",Float.class);
        names.add("leftedge",BasicStroke.class);
        names.add("rightedge",BasicStroke.class);
        names.add("topedge",BasicStroke.class);
        names.add("bottomedge",BasicStroke.class);
        names.add("alledges",BasicStroke.class);
    }

    /**
     * Right and bottom are derived from origin plus size, and edges come back as the stroke object
     * from borderLine; unknown names yield null.
     */
    public Object getProperty(String name) {
        if (name.equals("left")) return Float.valueOf(position.x);
        if (name.equals("top")) return Float.valueOf(position.y);
        if (name.equals("right")) return Float.valueOf( position.x+position.width);
        if (name.equals("bottom")) return Float.valueOf(position.y+position.height);
        if (name.equals("width")) return Float.valueOf(position.width);
        if (name.equals("height")) return Float.valueOf(position.height);
        if (name.equals("bcolor")) return bColor;
        if (name.equals("fcolor")) return fColor;
        if (name.equals("leftedge")) return BaseObject.borderLine[getLeftBorder()];
        if (name.equals("topedge")) return BaseObject.borderLine[getTopBorder()];
        if (name.equals("rightedge")) return BaseObject.borderLine[getRightBorder()];
        if (name.equals("bottomedge")) return BaseObject.borderLine[getBottomBorder()];
        // A stroke is returned only when all four edges share one index; mixed edges give null.
        if (name.equals("alledges")) {
            if (getLeftBorder()==getRightBorder() && getTopBorder()==getBottomBorder() && getLeftBorder()==getTopBorder())
                return BaseObject.borderLine[getBottomBorder()];
            return null;
        }
        return null;
    }
    
    /**
     * Maps a stroke back to its index by BasicStroke equality, which compares width, cap, join and
     * dash settings. A null, a non-stroke or an unlisted stroke gives 0, which removes that edge.
     */
    private int strokeToInt(Object obj){
        if (obj!=null && obj instanceof Stroke) {
            Stroke stroke = (Stroke)obj;
            for (int i=0;i<BaseObject.borderLine.length;i++) {
                Stroke strk = BaseObject.borderLine[i];
                if (strk.equals(stroke)) {
                    return i;
                }
            }
        }
        return 0;
    }
    
    /**
     * Each value must have the type registered in getPropertiesNames, or the cast throws
     * ClassCastException.
     */
    public void setProperty(String name, Object value) {
        if (name.equals("left")) setLeft(((Float)value).floatValue());
        if (name.equals("top")) setTop(((Float)value).floatValue());
        // Keeps the width and moves the origin: right 120 with width 100 puts left at 20. Setting
        // width after right therefore shifts the right side again.
        if (name.equals("right")) setLeft( ((Float)value).floatValue()-position.width);
        if (name.equals("bottom")) setTop(((Float)value).floatValue()-position.height);
        if (name.equals("width")) position.width=((Float)value).floatValue();
        if (name.equals("height")) position.height=((Float)value).floatValue();
        if (name.equals("bcolor")) bColor=(Color) value;
        if (name.equals("fcolor")) fColor=(Color) value;
        if (name.equals("leftedge")) setLeftBorder(strokeToInt(value));
        if (name.equals("topedge")) setTopBorder(strokeToInt(value));
        if (name.equals("rightedge")) setRightBorder(strokeToInt(value));
        if (name.equals("bottomedge")) setBottomBorder(strokeToInt(value));
        // A null value leaves every edge unchanged, so writing back the null that getProperty
        // returns for mixed edges has no effect.
        if (name.equals("alledges") && value!=null) {
            int i=strokeToInt(value);
            setBottomBorder(i);
            setLeftBorder(i);
            setTopBorder(i);
            setRightBorder(i);
        }
    }

    /**
     * The edge setters accept only indices 0 to BORDER_COUNT-1, which keeps every borderLine
     * lookup in bounds.
     */
    private static final int BORDER_COUNT=6;

    public int getLeftBorder() {
        return leftBorder;
    }

    public void setLeftBorder(int leftBorder) {
        if (leftBorder>=0 && leftBorder<BORDER_COUNT)
            this.leftBorder = leftBorder;
    }

    public int getRightBorder() {
        return rightBorder;
    }

    public void setRightBorder(int rightBorder) {
        if (rightBorder>=0 && rightBorder<BORDER_COUNT)
            this.rightBorder = rightBorder;
    }

    public int getTopBorder() {
        return topBorder;
    }

    public void setTopBorder(int topBorder) {
        if (topBorder>=0 && topBorder<BORDER_COUNT)
            this.topBorder = topBorder;
    }

    public int getBottomBorder() {
        return bottomBorder;
    }

    public void setBottomBorder(int bottomBorder) {
        if (bottomBorder>=0 && bottomBorder<BORDER_COUNT)
            this.bottomBorder = bottomBorder;
    }

    public String getName(){
        return "base";
    }

    /**
     * Takes the absolute value and enforces a minimum of 1 without moving the origin: -0.5 becomes
     * 0.5 and then 1.
     */
    private void setWidth(float width) {
        if (width<0) width=-width;
        if (width<1) width=1;
        position.width=width;
    }

    private void setHeight(float height) {
        if (height<0) height=-height;
        if (height<1) height=1;
        position.height=height;
    }
}

/*
 * Group whose position is the union of its children's bounds: reading the bounds or the left, top,
 * width, height, right or bottom property computes that union, and writing bounds or properties
 * moves or scales each child through its own setPosition. Painting and design painting delegate to
 * each child in list order, and hit testing returns the first child whose bounds contain the
 * point.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Properties;

/**
 * Skupina objektů plus informace o poloze.
 *
 */
public class GroupObject extends Group {

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            return (GroupObject)super.clone();
        } catch(CloneNotSupportedException ex) { 
            throw new InternalError(ex.toString());
        }
    }

    @Override
    public void paint(java.awt.Graphics2D gr) {
        for (BaseObject obj : objects)
            obj.paint(gr);
    }

    @Override
    public void designPaint(Graphics2D gr) {
        for (BaseObject obj : objects)
            obj.designPaint(gr);
    }
    
    @Override
    public Rectangle2D.Float getPosition() {
        Rectangle2D.Float rect;
        // The first child's bounds are cloned because Rectangle2D.add grows the rectangle in
        // place; an empty group yields a zero rectangle at the origin.
        if (objects.size() > 0){
            Rectangle2D.Float org = objects.get(0).getPosition();
            rect = (Rectangle2D.Float) org.clone();
        }
        else
            rect = new Rectangle2D.Float(0, 0, 0, 0);
            
        for (BaseObject obj : objects)
            rect.add(obj.getPosition());
        
        return rect;
    }

    @Override
    public void setPosition(Rectangle2D.Float position) {
        // Maps each child from the old union bounds into the new ones. Example: bounds x 10, width
        // 20 set to x 50, width 40 give scalex 2, so a child at x 20, width 5 moves to
        // (20-10)*2+50 = 70 with width 10.
        Rectangle2D.Float rect = getPosition();
        // Bounds of zero width or height (barcodes flattened to a line) cannot be scaled: the
        // children keep that size.
        float scalex = rect.width == 0 ? 1 : position.width/rect.width;
        float scaley = rect.height == 0 ? 1 : position.height/rect.height;
        
        for (BaseObject obj : objects){
            Rectangle2D.Float newPos = new Rectangle2D.Float();
            newPos.x = (obj.getPosition().x - rect.x) * scalex + position.x;
            newPos.y = (obj.getPosition().y - rect.y) * scaley + position.y;

            newPos.width = obj.getPosition().width*scalex;
            newPos.height = obj.getPosition().height*scaley;

            obj.setPosition(newPos);
        }
    }

    @Override
    public BaseObject getObjectFromPosition(float x, float y) {
        // Checks only direct children, in list order, so on overlap the earlier child wins and a
        // nested group is returned whole.
        for (BaseObject obj : objects)
            if (obj.getPosition().contains(x, y)) return obj;
        return null;
    }


    @Override
    public void getProperties(Properties prop) {
        // Only the name is written; setProperties below reads nothing.
        prop.setProperty("name", getName());
    }

    @Override
    public void setProperties(Properties prop) {
    }

    @Override
    public Object getProperty(String name) {
        // Each value is computed from the union bounds at call time; right and bottom are x plus
        // width and y plus height.
        if (name.equals("left")) {
            Rectangle2D.Float rect = getPosition();
            return rect.x;
        }
        if (name.equals("top")) {
            Rectangle2D.Float rect = getPosition();           
            return rect.y;
        }
        if (name.equals("width")) {
            Rectangle2D.Float rect = getPosition();
            return rect.width;
        }
        if (name.equals("height")) {
            Rectangle2D.Float rect = getPosition();
            return rect.height;
        }
        if (name.equals("right")) {
            Rectangle2D.Float rect = getPosition();
            return rect.width + rect.x;
        }
        if (name.equals("bottom")) {
            Rectangle2D.Float rect = getPosition();
            return rect.height + rect.y;
        }
        return super.getProperty(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        // Moves all children by the same offset so the left edge of the bounds lands on the value
        // given. Each child gets its new position through setPosition, so a nested group moves its
        // own children.
        if (name.equals("left")) {
            Rectangle2D.Float rect = getPosition();
            for (BaseObject obj : objects) {
                Rectangle2D.Float pos = obj.getPosition();
                pos.x = pos.x + (Float)value - rect.x;
                obj.setPosition(pos);
            }
        }
        if (name.equals("top")) {
            Rectangle2D.Float rect = getPosition();
            for (BaseObject obj : objects) {
                Rectangle2D.Float pos = obj.getPosition();
                pos.y = pos.y + (Float)value - rect.y;
                obj.setPosition(pos);
            }
        }
        if (name.equals("right")) {
            Rectangle2D.Float rect = getPosition();
            for (BaseObject obj : objects)
                ;
        }
        if (name.equals("bottom")) {
            Rectangle2D.Float rect = getPosition();
            for (BaseObject obj : objects)
                ;
        }
        // Scales child widths and their offsets from the left edge, so that edge stays fixed; a
        // zero width is kept, as in setPosition.
        if (name.equals("width")) {
            Rectangle2D.Float rect = getPosition();
            // Example: bounds x 10, width 20 set to width 10 give scalex 0.5, so a child at x 20,
            // width 4 goes to x 15, width 2.
            float scalex = rect.width == 0 ? 1 : (Float)value/rect.width;
            for (BaseObject obj : objects) {
                Rectangle2D.Float pos = obj.getPosition();
                pos.x = (pos.x - rect.x) * scalex + rect.x;
                pos.width = pos.width*scalex;
                obj.setPosition(pos);
            }
        }
        if (name.equals("height")) {
            Rectangle2D.Float rect = getPosition();
            float scaley = rect.height == 0 ? 1 : (Float)value/rect.height;
            for (BaseObject obj : objects)  {
                Rectangle2D.Float pos = obj.getPosition();
                pos.y = (pos.y - rect.y) * scaley + rect.y;
                pos.height = pos.height*scaley;
                obj.setPosition(pos);
            }
        }
        // Every name, including those handled above, is also passed on to the base class.
        super.setProperty(name, value);
    }

    @Override
    public String getName() {
        return "group";
    }
}

/*
 * Groups the selected drawing objects so they act as one object. Its position is the union of the
 * members' rectangles, moving it shifts every member, and painting draws a red outline around each
 * member instead of the members themselves. Property names, reads and writes are passed through to
 * every member, and a read reports a value only when all members that have it agree.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Properties;

class SelectionGroup extends Group {

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Each member is cloned into a new group instead of calling super.clone, so the copy does
        // not share its members with this group.
        SelectionGroup sel = new SelectionGroup();
        for (BaseObject obj : objects) {
            sel.add((BaseObject) obj.clone());
        }
        return sel;
    }

    public SelectionGroup() {
    }

    @Override
    public Rectangle2D.Float getPosition() {
        // The union of all member rectangles, or null when the group is empty; members at
        // (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
        Rectangle2D.Float selectRect = null;
        for (BaseObject obj : objects) {
            if (selectRect == null) {
                selectRect = new Rectangle2D.Float();
                // setRect copies the first rectangle, so the later add calls do not change that
                // member's own rectangle.
                selectRect.setRect(obj.getPosition());
            } else {
                selectRect.add(obj.getPosition());
            }
        }
        return selectRect;
    }

    @Override
    public void setPosition(Rectangle2D.Float position) {
        Rectangle2D.Float tmpRect;
        Rectangle2D.Float orgRect = getPosition();
        // Only the top-left corner counts: moving the union from (0,0) to (5,3) shifts every
        // member by 5 and 3 and keeps every size. At least one member is needed, because
        // getPosition returns null for an empty group.
        float offsetX = position.x - orgRect.x;
        float offsetY = position.y - orgRect.y;
        for (BaseObject obj : objects) {
            tmpRect = obj.getPosition();
            tmpRect.x = tmpRect.x + offsetX;
            tmpRect.y = tmpRect.y + offsetY;
            obj.setPosition(tmpRect);
        }
    }

    @Override
    public void paint(Graphics2D gr) {
        Rectangle2D.Float rect;
        for (BaseObject obj : objects) {
            rect = obj.getPosition();
            gr.setColor(Color.RED);
            // Only red outlines are drawn, marking the selection over objects that are painted
            // elsewhere.
            gr.draw(rect);
        }
    }

    // Na jednotlivý objekt ve výběru nelze kliknout, vrací se vždy null.
    @Override
    public BaseObject getObjectFromPosition(float x, float y) {
        return null;        
    }
    
    public void clear() {
        objects.clear();
    }

    @Override
    public void getPropertiesNames(ObjectProperties names) {
        // The list is cleared first, and then each member adds its own names to it.
        names.clear();
        for (BaseObject obj : objects) {
            obj.getPropertiesNames(names);
        }
    }

    @Override
    public Object getProperty(String name) {
        // Vlastnost se zjistí u každého objektu. Mají-li všechny stejnou
        // hodnotu, vrátí se, jinak se vrátí null.
        Object ret = null;
        Object prop;
        for (BaseObject obj : objects) {
            prop = obj.getProperty(name);                
            // Members that return null are skipped, so values 2, null and 2 still give 2.
            if (prop!=null) {                    
                if (ret==null) {
                    ret = prop;                                        
                } else {
                    if (!ret.equals(prop)) {                        
                        return null;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void setProperty(String name, Object value) {
        for (BaseObject obj : objects) {
            obj.setProperty(name, value);
        }
    }

    @Override
    public void getProperties(Properties prop) {
        // Properties.put replaces existing keys, so when members write the same key, the last
        // member's value wins.
        prop.clear();
        for (BaseObject obj : objects) {
            obj.getProperties(prop);
        }
    }

    @Override
    public void setProperties(Properties prop) {
        // The same Properties object is applied to every member in turn.
        for (BaseObject obj : objects) {
            obj.setProperties(prop);
        }
    }

    public int getCount() {
        return objects.size();
    }
    
}

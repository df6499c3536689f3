/*
 * Abstract base for objects that hold other objects: keeps an ordered child list, copies it deeply
 * when cloned, and by default paints only its own border, leaving hit testing to subclasses.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Skupina objektů.
 *
 */
public abstract class Group extends BaseObject{

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            // super.clone shares the child list, so a new list of cloned children replaces it and
            // edits to the copy do not reach the original.
            Group grp = (Group)super.clone();
            grp.objects = new ArrayList<BaseObject>();
            for (BaseObject obj : objects)
                grp.add((BaseObject)obj.clone());
            return grp;
        } catch(CloneNotSupportedException ex) { 
            throw new InternalError(ex.toString());
        }
    }

    protected List<BaseObject> objects = new ArrayList<BaseObject>();
    
    public void add(BaseObject obj){
        objects.add(obj);
    }
    
    public void remove(BaseObject obj){
        objects.remove(obj);
    }

    void removeAll() {
        objects.clear();
    }

    /**
     * Adds the other group's children themselves, not copies, so they then sit in both lists; null
     * is ignored.
     */
    public void addAll(Group obj){
        if (obj != null)
            objects.addAll(obj.objects);
    }

    public List<BaseObject> getObjects(){
        return objects;
    }
    
    public abstract BaseObject getObjectFromPosition(float x, float y);

    @Override
    public void paint(Graphics2D gr) {
        paintBorder(gr);
    }

    @Override
    public void designPaint(Graphics2D gr) {
        paintBorder(gr);
    }
}

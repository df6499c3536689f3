/*
 * Tracks the rectangle an object would occupy while the mouse drags it, so a caller can preview it
 * and then apply it. Each subclass's mouseDown seeds lastRect from the press point and the
 * object's current position, mouseMove rewrites only the edges that subclass moves, snapping them
 * through getValue, and mouseUp pulls the rectangle inside the page and hands it to the object. So
 * mouseDown must come before mouseMove and mouseUp, and each subclass constructor must set page,
 * plus object for every subclass but the selection one. The selection subclass instead gathers the
 * page's objects under the dragged rectangle into a SelectionGroup.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.geom.Rectangle2D;
import java.awt.geom.Rectangle2D.Float;

/**
 * Implementation of particular actions: selecting, position change, size change (all directions).
 */

public abstract class MouseAction {

    /**
     * Working rectangle for the current gesture, returned by getRect. Some subclasses replace it
     * in mouseDown rather than editing it in place, so a reference taken before the press may be
     * stale.
     */
    protected Float lastRect;
    /**
     * Object being moved or resized; the selection subclass never sets it.
     */
    protected BaseObject object;
    protected PageObject page;
    /**
     * Snap step in page units. Starts at 1, which rounds coordinates to whole units, and 0 turns
     * snapping off.
     */
    private float grid;

    /**
     * Creates new instance of the action.
     */
    public MouseAction() {
        lastRect = new Rectangle2D.Float();
        grid = 1f;
    }

    /**
     * Sets grid distance.
     *
     * @param grid grid distance
     */
    public void setGrid(float grid) {
        this.grid = grid;
    }

    /**
     * Gets adjusted value of the mouse coordinate in reference to the grid.
     *
     * @param f input coordinate value
     * @return coordinate value rounded in reference to the grid
     */
    protected float getValue(float f) {
        // A zero grid would make the division below yield infinity or NaN, so the value is
        // returned unchanged.
        if (grid == 0f)
            return f;
        else {
            // Rounds to the nearest multiple of the grid. With grid 10, 23 gives rint(2.3) = 2, so
            // 20; with 25, rint(2.5) rounds half to even, giving 2 and so 20.
            f /= grid;
            f = (float) Math.rint(f);
            f *= grid;
            return f;
        }
    }

    /**
     * Performs action depending on the mouse down event.
     *
     * @param x location of mouse- co-ordinate <em>X</em>
     * @param y location of mouse- co-ordinate <em>Y</em>
     */
    public abstract void mouseDown(float x, float y);

    /**
     * Performs action depending on the mouse move event.
     *
     * @param x location of mouse- co-ordinate <em>X</em>
     * @param y location of mouse- co-ordinate <em>Y</em>
     */
    public abstract void mouseMove(float x, float y);

    /**
     * Performs action depending on the mouse up event.
     *
     * @param x location of mouse- co-ordinate <em>X</em>
     * @param y location of mouse- co-ordinate <em>Y</em>
     */
    public void mouseUp(float x, float y) {
        // Clamps the left and top edges first, then shifts the rectangle back if it passes the
        // right or bottom of the page. With page width 100, x 90 and width 20, x becomes 80. Only
        // the position changes, never the size.
        if (lastRect.x < 0)
            lastRect.x = 0;
        if (lastRect.y < 0)
            lastRect.y = 0;
        // Only the page's width and height bound the object, so object coordinates are taken
        // relative to the page origin.
        Float pg = page.getPosition();
        if (lastRect.x + lastRect.width > pg.width)
            lastRect.x = pg.width - lastRect.width;
        if (lastRect.y + lastRect.height > pg.height)
            lastRect.y = pg.height - lastRect.height;
        object.setPosition(lastRect);
    }

    /**
     * Gets the rectangle of current position.
     *
     * @return rectangle with current position
     */
    public Float getRect() {
        return lastRect;
    }


    public static class MouseActionSelect extends MouseAction {

        private SelectionGroup selection;


        MouseActionSelect(PageObject page, SelectionGroup selection) {
            this.page = page;
            this.selection = selection;
        }

        @Override
        public void mouseDown(float x, float y) {
            // A zero-sized rectangle anchored at the press point; mouseMove then stretches it from
            // that corner.
            lastRect.setRect(x, y, 0, 0);
        }

        @Override
        public void mouseMove(float x, float y) {
            // Not snapped, and negative when the drag goes left of or above the press point.
            lastRect.width = x - lastRect.x;
            lastRect.height = y - lastRect.y;
        }

        @Override
        public void mouseUp(float x, float y) {
            // Overrides the base mouseUp because no object is set here; nothing is clamped and the
            // page fills the selection group from the dragged rectangle.
            page.getObjectsInRect(lastRect, selection);
        }
    }
    
    public static class MouseActionMove extends MouseAction {

        /**
         * Distance from the object's top-left corner to the press point, kept so the object does
         * not jump to the cursor.
         */
        private float offsetX, offsetY;

        public MouseActionMove(PageObject page, BaseObject object) {
            this.page = page;
            this.object = object;
        }

        @Override
        public void mouseDown(float x, float y) {
            Float objRect = object.getPosition();
            lastRect.setRect(objRect);

            offsetX = x - objRect.x;
            offsetY = y - objRect.y;
        }

        @Override
        public void mouseMove(float x, float y) {
            // Example with grid 10: an object at x 50 pressed at 58 gives offset 8; moving to 73
            // gives 65, snapped by rint(6.5) = 6 to 60.
            lastRect.x = getValue(x - offsetX);
            lastRect.y = getValue(y - offsetY);
        }
    }

    public static class MouseActionSizeTopLeft extends MouseAction {

        /**
         * The right and bottom edges stay fixed while the top-left corner follows the mouse.
         */
        private float right, bottom;

        public MouseActionSizeTopLeft(PageObject page, BaseObject object) {
            this.page = page;
            this.object = object;
        }

        @Override
        public void mouseDown(float x, float y) {
            Float objRect = object.getPosition();
            right = objRect.width + objRect.x;
            bottom = objRect.height + objRect.y;
            lastRect.setRect(x, y, right - x, bottom - y);
        }

        @Override
        public void mouseMove(float x, float y) {
            lastRect.x = getValue(x);
            lastRect.y = getValue(y);
            // Width and height come from the fixed edges and the raw mouse position, each snapped
            // on its own.
            lastRect.width = getValue(right - x);
            lastRect.height = getValue(bottom - y);
        }
    }

    public static class MouseActionSizeLeft extends MouseAction {

        private float right;

        public MouseActionSizeLeft(PageObject page, BaseObject object) {
            this.page = page;
            this.object = object;
        }

        @Override
        public void mouseDown(float x, float y) {
            Float objRect = object.getPosition();
            // The right edge is fixed, so moving the left edge changes x and width together.
            right = objRect.width + objRect.x;
            lastRect.setRect(x, objRect.y, right - x, objRect.height);
        }

        @Override
        public void mouseMove(float x, float y) {
            lastRect.x = getValue(x);
            lastRect.width = getValue(right - x);
        }
    }

    public static class MouseActionSizeTopRight extends MouseAction {

        private float bottom;

        public MouseActionSizeTopRight(PageObject page, BaseObject object) {
            this.page = page;
            this.object = object;
        }

        @Override
        public void mouseDown(float x, float y) {
            Float objRect = object.getPosition();
            bottom = objRect.height + objRect.y;
            // The left and bottom edges are kept; the press sets the top edge and the width.
            lastRect.setRect(objRect.x, y, x - objRect.x, bottom - y);
        }

        @Override
        public void mouseMove(float x, float y) {
            lastRect.y = getValue(y);
            // lastRect.x keeps the object's left edge from mouseDown, so the width is measured
            // from that fixed edge.
            lastRect.width = getValue(x - lastRect.x);
            lastRect.height = getValue(bottom - y);
        }
    }

    public static class MouseActionSizeTop extends MouseAction {

        private float bottom;

        public MouseActionSizeTop(PageObject page, BaseObject object) {
            this.page = page;
            this.object = object;
        }

        @Override
        public void mouseDown(float x, float y) {
            Float objRect = object.getPosition();
            bottom = objRect.height + objRect.y;
            lastRect.setRect(objRect.x, y, objRect.width, bottom - y);
        }

        @Override
        public void mouseMove(float x, float y) {
            lastRect.y = getValue(y);
            lastRect.height = getValue(bottom - y);
        }
    }

    public static class MouseActionSizeBottomRight extends MouseAction {

        public MouseActionSizeBottomRight(PageObject page, BaseObject object) {
            this.page = page;
            this.object = object;
        }

        @Override
        public void mouseDown(float x, float y) {
            Float objRect = object.getPosition();
            // The top-left corner stays at the object's position; the press point sets the
            // starting width and height.
            lastRect = new Float(objRect.x, objRect.y, x - objRect.x, y - objRect.y);
        }

        @Override
        public void mouseMove(float x, float y) {
            lastRect.width = getValue(x - lastRect.x);
            lastRect.height = getValue(y - lastRect.y);
        }
    }

    public static class MouseActionSizeRight extends MouseAction {

        public MouseActionSizeRight(PageObject page, BaseObject object) {
            this.page = page;
            this.object = object;
        }

        @Override
        public void mouseDown(float x, float y) {
            Float objRect = object.getPosition();
            // Only the width follows the mouse; the left edge, top and height are kept from the
            // object.
            lastRect = new Float(objRect.x, objRect.y, x - objRect.x, objRect.height);
        }

        @Override
        public void mouseMove(float x, float y) {
            lastRect.width = getValue(x - lastRect.x);
        }
    }

    public static class MouseActionSizeBottomLeft extends MouseAction {

        private float right;

        public MouseActionSizeBottomLeft(PageObject page, BaseObject object) {
            this.page = page;
            this.object = object;
        }

        @Override
        public void mouseDown(float x, float y) {
            Float objRect = object.getPosition();
            right = objRect.width + objRect.x;
            // The right edge and top stay fixed; the press point sets the left edge and the
            // starting height.
            lastRect = new Float(x, objRect.y, right - x, y - objRect.y);
        }

        @Override
        public void mouseMove(float x, float y) {
            lastRect.x = getValue(x);
            lastRect.height = getValue(y - lastRect.y);
            lastRect.width = getValue(right - x);
        }
    }

    public static class MouseActionSizeBottom extends MouseAction {

        public MouseActionSizeBottom(PageObject page, BaseObject object) {
            this.page = page;
            this.object = object;
        }

        @Override
        public void mouseDown(float x, float y) {
            Float objRect = object.getPosition();
            // Only the bottom edge moves, so the height is the press point's distance below the
            // object's top.
            lastRect = new Float(objRect.x, objRect.y, objRect.width, y - objRect.y);
        }

        @Override
        public void mouseMove(float x, float y) {
            lastRect.height = getValue(y - lastRect.y);
        }
    }

}

package cz.solretro.revision.revisoftdb;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components from top to bottom at their preferred heights, inside the insets
 * of the container, each as wide as the container allows (at least its preferred width), so that
 * panels with a flow layout inside keep their rows. It keeps no state, so one instance may serve
 * many containers.
 */
public class FlowDownLayoutManager implements LayoutManager {

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets insets = parent.getInsets();
        Dimension dim = new Dimension(0, 0);
        for (Component comp : parent.getComponents()) {
            // Hidden components take no space, either in the size or in the layout.
            if (comp.isVisible()) {
                Dimension pref = comp.getPreferredSize();
                dim.width = Math.max(dim.width, pref.width);
                // Width is that of the widest component; heights add up. Two panels of 200x30 and
                // 150x40 need 200x70 plus the insets.
                dim.height += pref.height;
            }
        }
        dim.width += insets.left + insets.right;
        dim.height += insets.top + insets.bottom;
        return dim;
    }

    public Dimension minimumLayoutSize(Container parent) {
        // The minimum is the preferred size, so a parent layout cannot shrink the stack below its
        // full height.
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        // This can be negative when the insets exceed the container's width. The max below still
        // gives each component its preferred width.
        int width = parent.getWidth() - insets.left - insets.right;
        int y = insets.top;
        for (Component comp : parent.getComponents()) {
            if (comp.isVisible()) {
                Dimension pref = comp.getPreferredSize();
                // A component wider than the space gets its preferred width and overruns the right
                // edge. With a width of 290 and a preferred width of 350, it gets 350.
                comp.setBounds(insets.left, y, Math.max(width, pref.width), pref.height);
                y += pref.height;
            }
        }
    }
}

/*
 * Checks that one FlowDownLayoutManager shared by two panels stacks the visible components of each
 * panel from the top at their preferred heights inside the border insets. Each component is
 * stretched to the inner width, hidden components take no space, and a panel narrower than a
 * component leaves that component at its preferred width.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Dimension;
import java.awt.Rectangle;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * One shared FlowDownLayoutManager stacks the components of each panel at their preferred heights
 * inside the insets, as wide as the panel allows, leaving out hidden ones.
 */
public class FlowDownLayoutManagerTest {

    @Test
    public void stacksAtPreferredHeightsInsideInsets() {
        FlowDownLayoutManager layout = new FlowDownLayoutManager();
        JPanel panel = new JPanel(layout);
        // Insets are top 5, left 7, bottom 3, right 2.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 7, 3, 2));
        JButton a = new JButton("a");
        a.setPreferredSize(new Dimension(200, 25));
        JButton hidden = new JButton("hidden");
        hidden.setVisible(false);
        JButton b = new JButton("b");
        b.setPreferredSize(new Dimension(120, 15));
        panel.add(a);
        panel.add(hidden);
        panel.add(b);
        JPanel other = new JPanel(layout);
        JButton c = new JButton("c");
        c.setPreferredSize(new Dimension(50, 10));
        other.add(c);

        // Width is left inset + widest visible button (200) + right inset; height is top + 25 + 15
        // + bottom; the hidden button adds nothing.
        assertEquals(new Dimension(7 + 200 + 2, 5 + 25 + 15 + 3), panel.getPreferredSize());
        panel.setSize(300, 400);
        panel.doLayout();
        other.setSize(300, 400);
        other.doLayout();
        // Inner width is 300 - 7 - 2 = 291, and b starts at 5 + 25 = 30, directly below a.
        assertEquals(new Rectangle(7, 5, 291, 25), a.getBounds());
        assertEquals(new Rectangle(7, 30, 291, 15), b.getBounds());
        assertEquals(new Rectangle(0, 0, 300, 10), c.getBounds());
        other.setSize(30, 400);
        other.doLayout();
        // 30 is less than c's preferred width of 50, so c keeps 50 instead of shrinking.
        assertEquals(new Rectangle(0, 0, 50, 10), c.getBounds());
        assertEquals(new Dimension(50, 10), other.getPreferredSize());
    }
}

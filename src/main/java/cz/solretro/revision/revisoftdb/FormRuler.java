/*
 * Draws a 40 pixel ruler strip along the top or left of a form view, with a numbered long tick
 * every ten millimetres at the current zoom and, once zoomed past 2 pixels per millimetre, short
 * ticks for the millimetres between. The strip's length comes from the preferred size, and the
 * zoom uses the same UNIT mapping and limits as the print panel.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Pravítko formuláře
 *
 */
public class FormRuler extends JPanel
{
	private int orientation;
        private float scale;
        private final static float UNIT = 2.5f;

	public FormRuler(int orientation)
	{
		this.orientation = orientation;
                this.scale = 1f;
	}

	public void paintRulerHorizontal(Graphics2D gr)
	{
            int size = getPreferredSize().width;
            gr.fillRect(0, 0, size, 40);
            
            gr.setColor(Color.BLACK);

            // Pixels between numbered ticks, at least 10 since scale is never below 1. Example:
            // scale 2.5 gives 25, so a 535 pixel strip gets 22 long ticks labelled 1 to 21, with
            // short ticks at 27, 30, 32 and so on.
            int step = (int)(scale*10);
            int last = size/step+1;
            for (int i = 0; i < last; i++){
                if (scale > 2){
                    for (int j = 1; j < 10; j++){
                        int pos = (int)(i*step+j*scale);
                        gr.drawLine(pos, 5, pos, 12);
                    }
                }
                int pos = i*step;
                gr.drawLine(pos, 5, pos, 20);
                if (i != 0){
                    gr.drawString(String.valueOf(i), pos, 35); 
                }
                
            }
	}

	public void paintRulerVertical(Graphics2D gr)
	{
            int size = getPreferredSize().height;
            gr.fillRect(0, 0, 40, size);
            gr.setColor(Color.BLACK);

            int step = (int)(scale*10);
            int last = size/step+1;
            for (int i = 0; i < last; i++){
                if (scale > 2){
                    for (int j = 1; j < 10; j++){
                        int pos = (int)(i*step+j*scale);
                        gr.drawLine(5, pos, 12, pos);
                    }
                }
                int pos = i*step;
                gr.drawLine(5, pos, 20, pos);
                if (i != 0){
                    gr.drawString(String.valueOf(i), 25, pos+5); 
                }
                
            }
	}

        /**
         * Keeps the ruler 40 pixels thick and takes only the length from the argument.
         */
        @Override
	public void setPreferredSize(Dimension preferredSize)
	{
		if (orientation == VERTICAL)
			super.setPreferredSize(new Dimension(40, preferredSize.height));
		else
			super.setPreferredSize(new Dimension(preferredSize.width, 40));
                
                revalidate();
                repaint();
	}

        @Override
	public void paintComponent(Graphics gr)
	{
            // Sets the background colour for the fillRect each paint method does first; those
            // methods then switch to black.
            gr.setColor(getBackground());

            if (orientation == VERTICAL) paintRulerVertical((Graphics2D)gr);
            if (orientation == HORIZONTAL) paintRulerHorizontal((Graphics2D)gr);
	}

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

    /**
     * Only stores the clamped pixels-per-millimetre value; nothing is resized or repainted here.
     */
    void setScale(float scale) {
        scale *= UNIT;
        if (scale > 10) scale = 10;
        if (scale < 1) scale = 1;
        this.scale = scale;
    }
    
}

package cz.solretro.revision.revisoftdb;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;

import util.Base64;

/**
 * Implementation of object with images. Loads and stores images in GIF format.
 */

public class ImageObject extends BaseObject {

    /**
     * Null when the placeholder resource could not be read or stored image data did not decode;
     * paint then draws the white box with red diagonals.
     */
    private BufferedImage image;


    /**
     * Clones object with images.
     *
     * @return cloned object
     * @throws CloneNotSupportedException in case of inner error
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            // The superclass clone is shallow, so the clone shares the same BufferedImage instance
            // with the original.
            return (ImageObject) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    /**
     * Creates new instance of object with images.
     */
    public ImageObject() {

    }

    /**
     * Creates new instance of object with images and <code>NO_ICON</code> picture.
     *
     * @param x location of picture- co-ordinate <em>X</em>
     * @param y location of picture- co-ordinate <em>Y</em>
     * @param width width of picture
     * @param height height of picture
     */
    public ImageObject(float x, float y, float width, float height) {
        super(x, y, width, height);
        try {
            // A read failure is swallowed and leaves image null, which paint handles by drawing
            // the placeholder cross.
            image = ImageIO.read(getClass().getResource("/cz/solretro/revision/revisoftdb/images/NoIcon.png"));
        }
        catch (IOException ex) {
        }
    }

    /**
     * Paints object with images. Display picture on defined location.
     *
     * @param gr graphic object to paint
     */
    @Override
    public void paint(Graphics2D gr) {

        // save transformation matrix
        AffineTransform tr = gr.getTransform();

        // transform to the position of the object
        gr.translate(position.x, position.y);

        // Width and height are truncated to int, so a size of 0.9 draws nothing and 10.7 draws 10
        // pixels.
        if (image != null) {
            // paint picture
            gr.drawImage(image, 0, 0, (int) position.width, (int) position.height, null);
        }
        else {
            // if no picture exist, paint <code>NO_ICON</code>: rectangle with two diagonals
            gr.setColor(Color.WHITE);
            gr.fillRect(0, 0, (int) position.width, (int) position.height);
            gr.setColor(Color.RED);
            gr.drawLine(0, 0, (int) position.width, (int) position.height);
            gr.drawLine((int) position.width, 0, 0, (int) position.height);
        }

        // restore transformation matrix
        gr.setTransform(tr);

        // paint border of object
        paintBorder(gr);
    }

    /**
     * Paints the object with images at design time. Display picture on defined location.
     *
     * @param gr graphic object to paint
     */
    @Override
    public void designPaint(Graphics2D gr) {
        paint(gr);
    }

    /**
     * Gets properties of object with images.
     *
     * @param prop properties object to obtain all properties of object
     */
    @Override
    public void getProperties(Properties prop) {
        super.getProperties(prop);
        prop.setProperty("name", "image");

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // Without an image, or if writing fails, os may stay empty and "imagedata" is stored
            // as the encoding of zero bytes, which setProperties then fails to decode into an
            // image.
            if (image != null)
                ImageIO.write(image, "GIF", os);
        }
        catch (IOException ex) {
        }
        // The bytes are GIF regardless of the source format, so images with more than 256 colours
        // or partial alpha can lose detail on a save and load round trip.
        byte array[] = os.toByteArray();
        prop.setProperty("imagedata", Base64.encodeToString(array, true));
    }

    /**
     * Sets all object with images properties.
     *
     * @param prop properties with set values of properties
     */
    @Override
    public void setProperties(Properties prop) {
        super.setProperties(prop);

        String str = prop.getProperty("imagedata");
        // A missing key keeps the current image; undecodable data makes ImageIO.read return null,
        // so the image is cleared and the placeholder is painted.
        if (str != null) {
            try {
                ByteArrayInputStream is = new ByteArrayInputStream(Base64.decode(str));
                image = ImageIO.read(is);
            }
            catch (IOException ex) {
            }
        }
    }

    /**
     * Returns 'name' of object.
     * 
     * @return 'image'
     */
    @Override
    public String getName() {
        // Must match the "name" value written in getProperties.
        return "image";
    }


    /**
     * Sets picture.
     *
     * @param img new image to set
     */
    void setImage(BufferedImage img) {
        image = img;
    }

}

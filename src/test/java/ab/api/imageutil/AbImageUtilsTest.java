/*
 * Checks AbImageUtils.convertARGBToRGB. An ARGB image comes back as TYPE_INT_RGB with transparent
 * pixels flattened onto white. Any other image type comes back as the same object, and null comes
 * back as null.
 */
package ab.api.imageutil;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class AbImageUtilsTest {

    @Test
    public void translucentImageIsFlattenedOnWhite() {
        BufferedImage argb = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        argb.setRGB(0, 0, Color.BLUE.getRGB());
        BufferedImage rgb = AbImageUtils.convertARGBToRGB(argb);
        assertEquals(BufferedImage.TYPE_INT_RGB, rgb.getType());
        // Pixel (3,1) was never set, so it is fully transparent and must turn white.
        assertEquals(Color.WHITE.getRGB(), rgb.getRGB(3, 1));
        // Opaque blue must keep a strong blue channel; the threshold avoids demanding an exact
        // value.
        assertTrue(new Color(rgb.getRGB(0, 0)).getBlue() > 100);
    }

    @Test
    public void otherImagesComeBackAsTheyAre() {
        BufferedImage gray = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_GRAY);
        assertSame(gray, AbImageUtils.convertARGBToRGB(gray));
        assertNull(AbImageUtils.convertARGBToRGB(null));
    }
}

/*
 * Converts images that have alpha or a custom pixel layout into opaque TYPE_INT_RGB images.
 * Translucent pixels are first flattened onto white, then resampled into a new buffer. Any other
 * image type is returned unchanged.
 */
package ab.api.imageutil;

import com.twelvemonkeys.image.ResampleOp;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbImageUtils {
   private static final Logger LOGGER = LoggerFactory.getLogger(AbImageUtils.class);

   public static BufferedImage convertARGBToRGB(BufferedImage image) {
       if (image == null) return null;

       int type = image.getType();
       // Only the alpha-bearing int and byte layouts and TYPE_CUSTOM are converted; for example, a
       // TYPE_3BYTE_BGR image comes back as the same object.
       if (type != BufferedImage.TYPE_4BYTE_ABGR
               && type != BufferedImage.TYPE_4BYTE_ABGR_PRE
               && type != BufferedImage.TYPE_INT_ARGB
               && type != BufferedImage.TYPE_INT_ARGB_PRE
               && type != BufferedImage.TYPE_CUSTOM) {
           return image;
       }

       if (type == BufferedImage.TYPE_CUSTOM) {
           LOGGER.info("converted:{}", type);
       }

       LOGGER.info("# ReCompose BufferedImage to TYPE_INT_RGB. type:{}", type);
       // DstOver paints white only beneath existing pixels, so translucent areas blend against
       // white when alpha is dropped; this changes the caller's image in place.
       if (image.getTransparency() == BufferedImage.TRANSLUCENT) {
           Graphics2D g2d = image.createGraphics();
           try {
               g2d.setComposite(AlphaComposite.DstOver);
               g2d.setPaint(Color.WHITE);
               g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
           } finally {
               g2d.dispose();
           }
       }

       // The target size equals the source size, so the op only moves pixels into the RGB
       // destination. The source is flushed afterwards, so callers should use only the returned
       // image.
       BufferedImageOp resampler = new ResampleOp(image.getWidth(), image.getHeight(), ResampleOp.FILTER_TRIANGLE);
       BufferedImage rgbImage = resampler.filter(image, new BufferedImage(
               image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB));
       image.flush();
       return rgbImage;
   }

}

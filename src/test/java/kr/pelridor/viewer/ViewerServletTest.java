/*
 * Calls ViewerServlet.doGet directly with Spring mock objects, pointing viewer.dir at a temporary
 * subfolder. One test covers JSON info, a 404 for a missing file, the PNG sent unchanged, and a
 * 404 for a name that climbs out of the folder.
 */
package kr.pelridor.viewer;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ViewerServletTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MockHttpServletResponse get(String file, boolean info) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/image");
        request.setParameter("file", file);
        // info is set to an empty string because the servlet checks only its presence.
        if (info) request.setParameter("info", "");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new ViewerServlet().doGet(request, response);
        return response;
    }

    @Test
    public void servesInfoAndImagesFromTheFolder() throws Exception {
        // The property is read on every request and stays set for the rest of the JVM.
        System.setProperty("viewer.dir", folder.newFolder("files").getPath());
        File png = folder.newFile("files/a.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);

        MockHttpServletResponse response = get("a.png", true);
        assertEquals("application/json", response.getContentType());
        assertEquals("{ \"num\": 1, \"ext\": \"PNG\", \"isImg\": true }", response.getContentAsString());
        assertEquals(404, get("nope.png", true).getStatus());

        response = get("a.png", false);
        assertEquals("png", response.getHeader("file_ext"));
        assertArrayEquals(Files.readAllBytes(png.toPath()), response.getContentAsByteArray());

        // outside.png sits beside the files folder, so "../outside.png" normalizes outside it. The
        // null file_ext shows Converter never ran.
        folder.newFile("outside.png");
        response = get("../outside.png", false);
        assertEquals(404, response.getStatus());
        assertNull(response.getHeader("file_ext"));
    }
}

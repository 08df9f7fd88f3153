/*
 * Exercises Converter end to end. Files are built in a temporary folder: TIFFs from TIFF writers,
 * raw TIFFs wrapping JPEG 2000 or JBIG2 strips, and PNG, PNM, PDF and text files. Each is passed
 * to Converter.getImage with a mock response, and the body is decoded back. image draws pages,
 * tiff, rawTiff and file write them, getImage runs the conversion, and jpeg and zipPages check the
 * content type and decode the result. Other tests cover Converter.main's printout, page counts,
 * FileInfo JSON and FileType detection. They also check that reading a file leaves the count of
 * open descriptors unchanged.
 */
package kr.pelridor.viewer;

import static org.junit.Assert.*;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletResponse;

public class ConverterTest {
    /**
     * Most TIFFs come from this writer; the several-strip JPEG test uses the JAI TIFF writer
     * instead.
     */
    static final ImageWriterSpi TWELVEMONKEYS = new com.twelvemonkeys.imageio.plugins.tiff.TIFFImageWriterSpi();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** left half red, right half empty (transparent for ARGB) */
    static BufferedImage image(int type, int w, int h) {
        BufferedImage bi = new BufferedImage(w, h, type);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.RED);
        // Integer division splits the width, so for w = 40 columns 0 to 19 are red and 20 to 39
        // keep the type's zero pixel.
        g.fillRect(0, 0, w / 2, h);
        g.dispose();
        return bi;
    }

    File file(String name, byte[] data) throws IOException {
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    File tiff(String name, ImageWriterSpi spi, String compression, BufferedImage... pages) throws IOException {
        File f = new File(folder.getRoot(), name);
        ImageWriter writer = spi.createWriterInstance();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // ImageWriteParam only accepts setCompressionType after the mode is set to
            // MODE_EXPLICIT.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType(compression);
            // Writing as a sequence puts each page into its own directory, so several pages give
            // one multi-page TIFF.
            writer.prepareWriteSequence(null);
            for (BufferedImage page : pages) {
                writer.writeToSequence(new IIOImage(page, null, null), param);
            }
            writer.endWriteSequence();
        }
        return f;
    }

    /** little-endian TIFF, one page a strip, every tag a SHORT */
    static byte[] rawTiff(int compression, byte[]... strips) {
        // Each page takes a 2-byte tag count, three 12-byte entries, a 4-byte next offset and its
        // strip. For two 100-byte strips that is 8 + 2 × (42 + 100) = 292 bytes.
        int tags = 3, size = 8;
        for (byte[] strip : strips) size += 6 + tags * 12 + strip.length;
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // "II" marks little-endian, 42 is the TIFF magic, and the first directory starts at 8,
        // right after the header.
        b.put("II".getBytes()).putShort((short) 42).putInt(8);
        for (int i = 0; i < strips.length; i++) {
            // The strip data starts right after this directory; for the first page that is 8 + 42
            // = 50.
            int data = b.position() + 6 + tags * 12;
            b.putShort((short) tags);
            // Compression, StripOffsets and StripByteCounts, each with count 1. The value sits in
            // the low 2 bytes of the 4-byte field, so every offset and length must fit in an
            // unsigned 16-bit value.
            for (int[] tag : new int[][] {{259, compression}, {273, data}, {279, strips[i].length}}) {
                b.putShort((short) tag[0]).putShort((short) 3).putInt(1).putShort((short) tag[1]).putShort((short) 0);
            }
            // A next offset of 0 ends the chain; otherwise the next directory starts right after
            // this strip.
            b.putInt(i == strips.length - 1 ? 0 : data + strips[i].length).put(strips[i]);
        }
        return b.array();
    }

    static byte[] segment(int number, int type, byte[] data) {
        // The 11-byte header is built big-endian, the ByteBuffer default. It holds the segment
        // number, the type, a zero referred-segment count, page association 1 and the data length,
        // so an empty segment is exactly 11 bytes.
        return ByteBuffer.allocate(11 + data.length).putInt(number).put((byte) type).put((byte) 0).put((byte) 1)
                .putInt(data.length).put(data).array();
    }

    /** embedded JBIG2 stream of a white 16x8 page: page info, MMR generic region, end of page, end of file */
    static byte[] jbig2() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 19-byte page information starts with width 16 and height 8 and leaves its other
        // fields zero. The region data after it is also 19 bytes: 17 of region info, one flag byte
        // and one 0xff byte holding eight rows' codes.
        out.write(segment(0, 48, ByteBuffer.allocate(19).putInt(16).putInt(8).array()));
        // region info, flags (MMR), then one V0 code a row
        out.write(segment(1, 38, ByteBuffer.allocate(19).putInt(16).putInt(8).putInt(0).putInt(0).put((byte) 0)
                .put((byte) 1).put((byte) 0xff).array()));
        // End of page and end of file carry no data.
        out.write(segment(2, 49, new byte[0]));
        out.write(segment(3, 51, new byte[0]));
        return out.toByteArray();
    }

    static byte[] j2kCodestream() throws IOException {
        ImageWriter writer = new J2KImageWriterSpi().createWriterInstance();
        J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
        // Writing only the codestream gives bare bytes with no container, which both a TIFF strip
        // and the .j2k file test use.
        param.setWriteCodeStreamOnly(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image(BufferedImage.TYPE_INT_RGB, 40, 30), null, null), param);
        }
        return bytes.toByteArray();
    }

    /** a stream that gives one byte a read and tells of none ahead, as a slow network stream does */
    static InputStream slow(byte[] data) {
        // Because available() is 0, BufferedInputStream returns after one underlying read, so
        // reads through the wrapper also come back short.
        return new BufferedInputStream(new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public int available() {
                return 0;
            }
        });
    }

    static long openFiles() {
        // The cast needs a JVM whose bean is a UnixOperatingSystemMXBean; elsewhere it throws
        // ClassCastException.
        return ((com.sun.management.UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getOpenFileDescriptorCount();
    }

    static MockHttpServletResponse getImage(File f) {
        MockHttpServletResponse response = new MockHttpServletResponse();
        Converter.getImage(f.getPath(), response);
        return response;
    }

    static BufferedImage jpeg(MockHttpServletResponse response) throws IOException {
        assertEquals("image/jpeg", response.getContentType());
        // ImageIO.read returns null when no reader accepts the bytes, so a wrong body shows up as
        // a failure at the caller's getWidth.
        return ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
    }

    /** zip entry names, each checked to decode at the given width */
    static List<String> zipPages(MockHttpServletResponse response, int width) throws IOException {
        assertEquals("image/x-icon", response.getContentType());
        List<String> names = new ArrayList<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            // ImageIO.read does not close the stream it is given, so the loop can go on to the
            // next entry.
            assertEquals(width, ImageIO.read(zip).getWidth());
            names.add(e.getName());
        }
        return names;
    }

    static String run(String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both streams go to one buffer so output is caught wherever main prints it. The finally
        // block restores them even if main throws.
        System.setOut(new PrintStream(bytes));
        System.setErr(new PrintStream(bytes));
        try {
            Converter.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    @Test
    public void mainPrintsTheTagsOfEachTiffPage() throws IOException {
        File f = tiff("two.tif", TWELVEMONKEYS, "LZW", image(BufferedImage.TYPE_INT_RGB, 40, 30),
                image(BufferedImage.TYPE_INT_RGB, 40, 30));
        String printed = run(f.getPath());
        // The first line shows the path and the file's byte length.
        assertTrue(printed.startsWith("FORMAT CHECK:" + f.getPath() + ", " + f.length()));
        assertTrue(printed.contains("file type:TIF"));
        assertTrue(printed.contains("page : 1, offset:"));
        // Matches one tag row including its exact column spacing, so any change to the printed
        // layout breaks this check.
        assertTrue(printed.contains("  259   3      1     50000"));
        // The page total must be the very last line.
        assertTrue(printed.endsWith("total page:2" + System.lineSeparator()));
    }

    @Test
    public void mainWithoutFileOrWithAMissingOne() {
        // trim removes the line separator that main prints after each message.
        assertEquals("run with filename", run().trim());
        assertEquals("filename not found:nope.tif", run("nope.tif").trim());
    }

    @Test
    public void onePageLzwTiffWithAlphaBecomesJpegOnWhite() throws IOException {
        // Column 35 was transparent and must be flattened to white; column 5 was red and has
        // almost no green. The thresholds leave room for JPEG loss.
        BufferedImage bi = jpeg(getImage(tiff("a.tif", TWELVEMONKEYS, "LZW", image(BufferedImage.TYPE_INT_ARGB, 40, 30))));
        assertEquals(40, bi.getWidth());
        assertTrue(new Color(bi.getRGB(35, 15)).getGreen() > 240);
        assertTrue(new Color(bi.getRGB(5, 15)).getGreen() < 16);
    }

    @Test
    public void uncompressedTiffBecomesJpeg() throws IOException {
        assertEquals(30, jpeg(getImage(tiff("a.tif", TWELVEMONKEYS, "None", image(BufferedImage.TYPE_INT_RGB, 40, 30)))).getHeight());
    }

    @Test
    public void jpegTiffOfOneStripIsSentAsItIs() throws IOException {
        File f = tiff("a.tif", TWELVEMONKEYS, "JPEG", image(BufferedImage.TYPE_INT_RGB, 40, 30));
        MockHttpServletResponse response = getImage(f);
        assertEquals(40, jpeg(response).getWidth());
        // ISO_8859_1 maps each byte to one char, so this proves the response bytes appear
        // unchanged inside the TIFF, copied rather than re-encoded.
        String tiff = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(tiff.contains(response.getContentAsString(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void jpegTiffOfSeveralStripsIsReadByTheTiffReader() throws IOException {
        File f = tiff("a.tif", new com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi(), "JPEG",
                image(BufferedImage.TYPE_INT_RGB, 40, 300));
        // The full 300-row height shows that the whole page was decoded, not a single strip.
        assertEquals(300, jpeg(getImage(f)).getHeight());
    }

    @Test
    public void jpeg2000AndJbig2StripsAreDecoded() throws IOException {
        // The raw TIFFs hold no size tags, so widths 40 and 16 can only come from the embedded
        // codestreams.
        assertEquals(40, jpeg(getImage(file("j2k.tif", rawTiff(34712, j2kCodestream())))).getWidth());
        assertEquals(16, jpeg(getImage(file("jbig2.tif", rawTiff(34663, jbig2())))).getWidth());
        // Code 34661 with the same bytes yields no content type and an empty body, and getImage
        // still returns without throwing.
        MockHttpServletResponse jbig = getImage(file("jbig.tif", rawTiff(34661, jbig2())));
        assertNull(jbig.getContentType());
        assertEquals(0, jbig.getContentAsByteArray().length);
    }

    @Test
    public void severalPagesBecomeAZipOfJpegs() throws IOException {
        BufferedImage page = image(BufferedImage.TYPE_INT_ARGB, 40, 30);
        // Entries are named by 0-based page index in page order; one image object serves as all
        // three pages.
        assertEquals(java.util.Arrays.asList("0.jpg", "1.jpg", "2.jpg"),
                zipPages(getImage(tiff("three.tif", TWELVEMONKEYS, "LZW", page, page, page)), 40));
        byte[] j2k = j2kCodestream();
        // A raw TIFF with two JPEG 2000 strips also becomes a two-entry zip.
        assertEquals(2, zipPages(getImage(file("j2k.tif", rawTiff(34712, j2k, j2k))), 40).size());
    }

    @Test
    public void severalJbig2PagesBecomeAZipOfJpegs() throws IOException {
        byte[] jbig2 = jbig2();
        // Each page decodes to the 16-pixel width from the JBIG2 page information.
        assertEquals(2, zipPages(getImage(file("jbig2.tif", rawTiff(34663, jbig2, jbig2))), 16).size());
    }

    @Test
    public void jpeg2000CodestreamBecomesJpeg() throws IOException {
        MockHttpServletResponse response = getImage(file("a.j2k", j2kCodestream()));
        // file_ext is jp2 although the file is named a.j2k, so the header is not taken from the
        // file name.
        assertEquals("jp2", response.getHeader("file_ext"));
        assertEquals(30, jpeg(response).getHeight());
    }

    @Test
    public void knownFormatsAreSentAsTheyAre() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image(BufferedImage.TYPE_INT_RGB, 40, 30), "png", png);
        MockHttpServletResponse response = getImage(file("a b.png", png.toByteArray()));
        assertEquals("image/png", response.getContentType());
        assertEquals("png", response.getHeader("file_ext"));
        // The space in the name is sent as '+', and a PNG is offered as an attachment.
        assertEquals("attachment; filename=\"a+b.png\"", response.getHeader("Content-Disposition"));
        assertArrayEquals(png.toByteArray(), response.getContentAsByteArray());
        response = new MockHttpServletResponse();
        // The stream overload with the slow stream must still copy every byte.
        Converter.getImage(slow(png.toByteArray()), response, "a.png");
        assertArrayEquals(png.toByteArray(), response.getContentAsByteArray());

        response = getImage(file("a.pdf", "%PDF-1.4\n%%EOF\n".getBytes()));
        assertEquals("application/pdf", response.getContentType());
        // Unlike PNG, a PDF is sent inline.
        assertEquals("inline; filename=\"a.pdf\"", response.getHeader("Content-Disposition"));
    }

    @Test
    public void unknownImageBecomesJpeg() throws IOException {
        ByteArrayOutputStream pnm = new ByteArrayOutputStream();
        ImageIO.write(image(BufferedImage.TYPE_INT_RGB, 40, 30), "pnm", pnm);
        MockHttpServletResponse response = getImage(file("a.pnm", pnm.toByteArray()));
        // No file_ext header and a JPEG body show that PNM is converted, not passed through.
        assertNull(response.getHeader("file_ext"));
        assertEquals(40, jpeg(response).getWidth());

        // larger than the buffer that the first bytes are read in
        BufferedImage noise = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        // A fixed seed makes the noise repeatable, and random pixels keep the 400 × 400 × 3 =
        // 480000 raster bytes from shrinking.
        for (int i = 0; i < 400 * 400; i++) noise.setRGB(i % 400, i / 400, random.nextInt());
        pnm.reset();
        ImageIO.write(noise, "pnm", pnm);
        assertEquals(400, jpeg(getImage(file("big.pnm", pnm.toByteArray()))).getWidth());
    }

    @Test
    public void unknownFileIsSentAsADownload() throws IOException {
        MockHttpServletResponse response = getImage(file("notes.txt", "hello viewer".getBytes()));
        // A known extension gets its own MIME type; xyz below falls back to
        // application/octet-stream. file_ext is the name's extension in both cases.
        assertEquals("text/plain", response.getContentType());
        assertEquals("txt", response.getHeader("file_ext"));
        assertEquals("attachment; filename=\"notes.txt\"", response.getHeader("Content-Disposition"));
        assertEquals("hello viewer", response.getContentAsString());

        response = getImage(file("notes.xyz", "hello viewer".getBytes()));
        assertEquals("application/octet-stream", response.getContentType());
        assertEquals("xyz", response.getHeader("file_ext"));
    }

    @Test
    public void pageCountAndFileInfo() throws IOException {
        BufferedImage page = image(BufferedImage.TYPE_INT_RGB, 40, 30);
        File two = tiff("two.tif", TWELVEMONKEYS, "LZW", page, page);
        File text = file("notes.txt", "hello viewer".getBytes());
        // The descriptor count is taken before the calls and compared at the end, so any call that
        // leaves its file open fails the test.
        long open = openFiles();
        assertEquals(2, Converter.getNumImages(two.getPath()));
        // A non-image file counts as one page; a missing file gives -1.
        assertEquals(1, Converter.getNumImages(text.getPath()));
        assertEquals(-1, Converter.getNumImages("nope.tif"));
        assertEquals(2, Converter.getNumImages(new ByteArrayInputStream(Files.readAllBytes(two.toPath()))));
        // The slow stream must still show both pages, so counting cannot rest on a single read or
        // on available().
        assertEquals(2, Converter.getNumImages(slow(Files.readAllBytes(two.toPath()))));

        assertEquals("{ \"num\": 2, \"ext\": \"TIF\", \"isImg\": true }", Converter.getFileInfo(two.getPath()).toJson());
        // Text is reported as ETC and not an image.
        assertEquals("{ \"num\": 1, \"ext\": \"ETC\", \"isImg\": false }", Converter.getFileInfo(text.getPath()).toJson());
        assertNull(Converter.getFileInfo("nope.tif"));
        // Cutting the TIFF to 8 bytes keeps only its header, and getFileInfo then returns null.
        assertNull(Converter.getFileInfo(file("cut.tif", Arrays.copyOf(Files.readAllBytes(two.toPath()), 8)).getPath()));
        assertEquals(open, openFiles());
    }

    @Test
    public void fileTypeFromTheFirstBytes() throws Exception {
        // Only the leading magic matters; the trailing zero bytes pad the array to 8.
        assertEquals("PNG", FileType.getFileType(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 0}).getExt());
        assertEquals("BMP", FileType.getFileType(new byte[] {'B', 'M', 1, 2, 0, 0, 0, 0}).getExt());
        // "ftyp" at offset 4 marks MP4, and the first four bytes are the box size 0x20.
        assertEquals("MP4", FileType.getFileType(new byte[] {0, 0, 0, 0x20, 'f', 't', 'y', 'p'}).getExt());
        // Eight plain text bytes match no signature.
        assertTrue(FileType.getFileType("hello vi".getBytes()).isUnknownType());
        File f = tiff("a.tif", TWELVEMONKEYS, "None", image(BufferedImage.TYPE_INT_RGB, 4, 3));
        long open = openFiles();
        // getFileType on a path must also close the file it opened.
        assertEquals("TIF", Converter.getFileType(f.getPath()).getExt());
        assertEquals(open, openFiles());
    }
}

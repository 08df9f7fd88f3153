/*
 * Converts a TIFF stream into JPEG output on a servlet response. getCompression first peeks at up
 * to 4 MB of the marked stream to learn page 0's compression, whether the file has several pages,
 * and whether its JPEG data can be sent directly. convert then picks a decoder by that
 * compression. Single-page files are written as one JPEG and multi-page files as a zip holding one
 * JPEG per page. The stream must support mark/reset, because both the peek and the later decoding
 * start from its beginning.
 */
package kr.pelridor.viewer;

import ab.api.imageutil.AbImageUtils;

import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReader;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.servlet.http.HttpServletResponse;

import mil.nga.tiff.FileDirectory;
import mil.nga.tiff.TIFFImage;
import mil.nga.tiff.util.TiffConstants;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TiffConverter {
	private static final Logger LOG = LoggerFactory.getLogger(TiffConverter.class);
    public static final String MIME_TYPE = "image/tiff";

    /**
     * TIFF compression tag codes that convert switches on besides the library's standard
     * constants.
     */
    static final int COMPRESSION_JPEG2000 = 34712;
    static final int COMPRESSION_JPEG2000_OTHER = 34713;
    static final int COMPRESSION_JBIG = 34661;
    static final int COMPRESSION_JBIG2 = 34663;

    /**
     * Both flags are set by getCompression, so they only mean something after it has run; convert
     * runs it first.
     */
    protected boolean canDirectJpg = false;
    protected boolean isMultiPage = false;

    InputStream in;

    public TiffConverter(InputStream in) throws IOException {
        // Rejects streams without mark support, because getCompression rewinds after peeking.
        if (!in.markSupported()) {
            throw new IOException("input stream shoud shoud be markSupported.\n" +
                    "USE BufferedInputStream or ByteArrayInputStream");
        }
        this.in = in;
    }

    public TiffConverter(String path) throws IOException {
        this(new BufferedInputStream(new FileInputStream(path)));
    }

    /**
     * Sends page 0's strip bytes unchanged as image/jpeg; it is used only when TiffReader reports
     * the JPEG data can be sent directly.
     */
    protected void convertJpg(HttpServletResponse response) throws IOException {
        OutputStream out = response.getOutputStream();
        TIFFImage image = mil.nga.tiff.TiffReader.readTiff(in);
        List<FileDirectory> directories = image.getFileDirectories();
        FileDirectory directory = directories.get(0);
        response.setContentType("image/jpeg");
        TiffInputStream.writeRaw(directory, out);
    }

    public void convert(HttpServletResponse response) throws IOException {
        ImageReader reader = null;
        // This call must come before the switch because it sets canDirectJpg and isMultiPage. It
        // returns -1 on I/O failure, and that value falls through to the default reader.
        int compression = getCompression();
        boolean singleConverter = false;
        LOG.info("compression:{}, multi page:{}", compression, isMultiPage);
        switch (compression) {
        case COMPRESSION_JBIG:
        {
            // For JBIG, the method returns with no body written and no error status set.
            LOG.error("JBIG not suppoted");
            return;
        }

        case COMPRESSION_JPEG2000:
        case COMPRESSION_JPEG2000_OTHER:
            reader = new J2KImageReader(new J2KImageReaderSpi());
            // singleConverter marks decoders that take one page's raw strip data instead of a
            // whole TIFF, so pages reach them through TiffInputStream.
            singleConverter = true;
            break;

        case COMPRESSION_JBIG2:
        {
            reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
            singleConverter = true;
            break;
        }
        case TiffConstants.COMPRESSION_JPEG_OLD:
        case TiffConstants.COMPRESSION_JPEG_NEW:
            if (canDirectJpg) {
                convertJpg(response);
                return;
            }
            else {
                reader = new TIFFImageReader(new TIFFImageReaderSpi());
                reader.setInput(new MemoryCacheImageInputStream(this.in));
                break;
            }

        default:
            // Any other compression, including -1, is decoded by the TwelveMonkeys TIFF reader
            // over the whole stream.
            com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReaderSpi spi = new com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReaderSpi();
            reader = spi.createReaderInstance();
            reader.setInput(new MemoryCacheImageInputStream(this.in));
            break;
        }

        OutputStream out = response.getOutputStream();

        if (isMultiPage) {
            // Each page becomes a zip entry named by its zero-based index, for example 0.jpg,
            // 1.jpg.
            ZipOutputStream zos = new ZipOutputStream(out);
            response.setContentType("image/x-icon");
            try {
                int page = 0;
                List<FileDirectory> fds = null;
                BufferedImage bi = null;
                if (singleConverter) {
                    // The directories are read once, so each page's strips can then be pulled out
                    // by index.
                    fds = mil.nga.tiff.TiffReader.readTiff(this.in).getFileDirectories();
                }
                while (true) {
                    if (singleConverter) {
                        if(page >= fds.size()) {
                            break;
                        }
                        // A fresh reader from the same provider is used for each page, since every
                        // page is a separate raw input.
                        ImageReader rd = reader.getOriginatingProvider().createReaderInstance();
                        rd.setInput(new TiffInputStream(TiffInputStream.getRaw(fds.get(page))));
                        try {
                            // A page that fails to decode is skipped, which leaves a gap in the
                            // entry names, for example 0.jpg then 2.jpg.
                            bi = rd.read(0);
                        }
                        catch (Exception e) {
                            System.out.println("singleConverter Exception:" + page);
                            page++;
                            continue;
                        }
                    }
                    else {
                        // Here the loop has no page count; it depends on the reader throwing once
                        // page passes the last index.
                        bi = reader.read(page);
                    }
                    // compression 5 (LZW), 8 (Deflate)
                    if (compression == TiffConstants.COMPRESSION_LZW || compression == TiffConstants.COMPRESSION_DEFLATE) {
                        // LZW and Deflate pages are flattened to opaque RGB before JPEG encoding.
                        bi = AbImageUtils.convertARGBToRGB(bi);
                    }
                    zos.putNextEntry(new ZipEntry(page + ".jpg"));
                    ImageIO.write(bi, "jpg", zos);
                    zos.closeEntry();
                    page++;
                }
            }
            // reading past the last page ends the loop
            catch (IndexOutOfBoundsException e) {}

            // Closing the zip writes its central directory and also closes the response output
            // stream.
            zos.flush();
            zos.close();
        }

        else {    // single page image
            if (singleConverter) {
                // Only page 0's raw strips are handed to the J2K or JBIG2 reader.
                reader.setInput(new TiffInputStream(this.in, 0));
            }

            BufferedImage bi = reader.read(0);  // read only first page

            // compression 5 (LZW), 8 (Deflate)
            if (compression == TiffConstants.COMPRESSION_LZW || compression == TiffConstants.COMPRESSION_DEFLATE) {
                bi = AbImageUtils.convertARGBToRGB(bi);
            }
            response.setContentType("image/jpeg");
            ImageIO.write(bi, "jpg", out);
        }
    }

    /**
     * 앞부분(최대 4MB)을 읽어 첫 페이지의 compression, JPEG 직접 전송 가능 여부, 다중 페이지 여부를 구한다.
     */
    protected int getCompression() {
        try {
            int MAX_BUF = 4 * 1024 * 1024; // 4MB
            // The peek covers min(available, 4 MB) bytes; for example, a 1 MB stream that is fully
            // available is read whole, while a 10 MB one gives only its first 4 MB.
            int boundary = Math.min(in.available(), MAX_BUF);
            byte[] buf = new byte[boundary];
            // The mark limit equals the buffer size, so reset stays valid after reading it, and
            // the converters then read from the start.
            in.mark(boundary);
            in.read(buf);
            in.reset();
            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
            // TiffReader parses only the copied prefix, and page 0's compression is what gets
            // returned.
            TiffReader reader = new TiffReader(bis);
            int compression = reader.getCompression(0);
            canDirectJpg = reader.canDirectJpg();
            isMultiPage = reader.isMultiPage();
            return compression;
        } catch (IOException e) {
            LOG.info("get compression error:{}" , e.getMessage());
            return -1;
        }
    }

}

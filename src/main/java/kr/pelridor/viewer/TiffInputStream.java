package kr.pelridor.viewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.stream.ImageInputStreamImpl;

import mil.nga.tiff.FileDirectory;
import mil.nga.tiff.TIFFImage;
import mil.nga.tiff.io.ByteReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TIFF 페이지의 raw strip 데이터를 메모리에서 읽는 ImageInputStream
 */
public class TiffInputStream extends ImageInputStreamImpl {
    private static final Logger LOG = LoggerFactory.getLogger(TiffInputStream.class);

    /**
     * Holds the whole page in memory. streamPos indexes into it.
     */
    byte[]  data = null;

    /**
     * Parses the TIFF from is and keeps only the strip data of the given zero-based page.
     */
    public TiffInputStream(InputStream is, int page) throws IOException {
        streamPos = 0;
        data = getRaw(is, page);
    }

    public TiffInputStream(byte[] data) throws IOException {
        streamPos = 0;
        // The array is kept as is, not copied.
        this.data = data;
    }

    @Override
    public int read() throws IOException {
        checkClosed();
        if (streamPos >= data.length)
            return -1;
        // The mask returns the byte as 0..255, keeping -1 free to mean end of data.
        return data[(int)streamPos++] & 0xff;
    }

    /**
     * @param b the buffer into which the data is read.
     * @param off the start offset in <code>b</code>
     * at which the data is written.
     * @param len the maximum number of bytes to read.
     *
     * @exception IndexOutOfBoundsException if <code>off</code> is
     * negative, <code>len</code> is negative,
     * or <code>off + len</code> is greater than
     * <code>b.length - off</code>.
     */
    @Override
    public int read(byte[] b,
                    int off,
                    int len) throws IOException {
        checkClosed();

        if (b == null) {
            throw new NullPointerException("b == null!");
        }
        // if off + len < 0, overflow occurred
        if (off < 0 || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException
                    ("off < 0 || len < 0 || off+len > b.length || off+len < 0!");
        }

        // A byte-level read discards any partial-bit position, as ImageInputStream requires.
        bitOffset = 0;

        if (len == 0) {
            return 0;
        }

        // Clamps to the remaining bytes. For example, with 10 bytes and streamPos 8, a request for
        // 5 returns 2. At the end len becomes 0 and -1 is returned.
        if (len > data.length - streamPos)
            len = (int)(data.length - streamPos);

        if (len > 0) {
            System.arraycopy(data, (int)streamPos, b, off, len);
            streamPos += len;
            return len;
        } else {
            return -1;
        }
    }

    /**
     * Reads the raw strip data of one page of the TIFF image.
     *
     * @param page  A zero based page index at the TIFF image.
     *
     * @return the strip data of the page followed by 128 zero bytes.
     *
     * @exception IOException  if an I/O error occurs.
     */
    public static byte[] getRaw(InputStream is, int page) throws IOException {
        TIFFImage image = mil.nga.tiff.TiffReader.readTiff(is);
        return getRaw(image.getFileDirectory(page));
    }

    /**
     * Concatenates the strips in offset-list order. The counts list must be at least as long as
     * the offsets list. intValue assumes offsets and counts fit in an int.
     */
    public static byte[] getRaw(FileDirectory fd)
        throws IOException {
        List<Number> offsets = fd.getStripOffsets();
        List<Number> counts = fd.getStripByteCounts();
        ByteReader reader = fd.getReader();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int j = 0; j < offsets.size(); j++) {
            byte[] bytes = reader.readBytes(offsets.get(j).intValue(), counts.get(j).intValue());

            out.write(bytes);
        }
        out.write(new byte[128]);
        return out.toByteArray();
    }

    /**
     * Same strip concatenation as getRaw, but written straight to out without the 128-byte
     * padding.
     */
    public static void writeRaw(FileDirectory fd, OutputStream out)
            throws IOException {
        List<Number> offsets = fd.getStripOffsets();
        List<Number> counts = fd.getStripByteCounts();
        ByteReader reader = fd.getReader();

        for (int j = 0; j < offsets.size(); j++) {
            byte[] bytes = reader.readBytes(offsets.get(j).intValue(), counts.get(j).intValue());
            out.write(bytes);
        }
    }
}

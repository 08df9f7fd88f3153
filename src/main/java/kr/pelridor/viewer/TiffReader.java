/*
 * Reads the header and image directories of a TIFF stream strictly forward, tracking the absolute
 * position in pos so that the file's absolute offsets can be reached by skipping. The constructor
 * consumes the byte-order mark and identifier, leaving the stream at the first directory offset.
 * skipPage, getCompression and printInfo each continue from there by reading a directory offset,
 * skipping to it and walking its 12-byte entries. Every multi-byte read goes through the shared
 * buf and honours byteOrder. Nothing rewinds, so one walking method should be called per reader,
 * and canDirectJpg and isMultiPage only mean something after getCompression.
 */
package kr.pelridor.viewer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteOrder;

import mil.nga.tiff.FieldTagType;
import mil.nga.tiff.util.TiffConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Process Tiff tag, and provide interface to craft image extractor */
class TiffReader {

    private static final Logger LOG = LoggerFactory.getLogger(TiffReader.class);

    /**
     * A directory of n entries is skipped with n * 12 bytes after its 2-byte entry count.
     */
    private static final int ENTRY_SIZE = 12; // tag(2) + type(2) + count(4) + value(4);
    private InputStream is;
    private boolean canDirectJpg = false;
    private boolean isMultiPage = false;

    ByteOrder byteOrder = null;
    /**
     * Shared scratch buffer for every read; four bytes suffice because no read is wider than an
     * unsigned int.
     */
    byte[] buf = new byte[4];
    /**
     * Bytes consumed so far, which equals the absolute file offset because reading starts at byte
     * 0 and only moves forward.
     */
    int pos = 0;

    TiffReader(InputStream is) throws IOException {
        this.is = is;

        // The first two bytes fix the byte order for every later read: 'II' is little-endian, 'MM'
        // big-endian.
        pos += readFully(2);
        if (buf[0] == 'I' && buf[1] == 'I') {
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        } else if (buf[0] == 'M' && buf[1] == 'M') {
            byteOrder = ByteOrder.BIG_ENDIAN;
        } else {
            throw new IOException("not tiff type: II, MM");
        }

        // After this read the stream sits at offset 4, where the first directory offset is stored.
        int tiffIdentifier = readUnsignedShort();
        if (tiffIdentifier != TiffConstants.FILE_IDENTIFIER)
            throw new IOException("not tiff identifier:" + tiffIdentifier);
    }

    /** buf에 len 바이트를 모두 읽는다. 스트림이 일부만 주면 이어서 읽고, 끝나면 EOFException */
    private int readFully(int len) throws IOException {
        // InputStream.read may return fewer bytes than asked, so the loop resumes at n until len
        // bytes are in buf.
        for (int n = 0, read; n < len; n += read) {
            if ((read = is.read(buf, n, len - n)) < 0)
                throw new EOFException("end of tiff stream");
        }
        return len;
    }

    protected int readUnsignedShort() throws IOException {
        pos += readFully(2);
        // For the bytes 0x2A 0x00, little-endian gives 0x002A = 42 and big-endian gives 0x2A00.
        return byteOrder == ByteOrder.BIG_ENDIAN
                ? ((buf[0] & 0xff) << 8)
                | (buf[1] & 0xff)
                : ((buf[1] & 0xff) << 8)
                | (buf[0] & 0xff);
    }

    protected long readUnsignedInt() throws IOException {
        pos += readFully(4);
        return byteOrder == ByteOrder.BIG_ENDIAN
                ? ((buf[0] & 0xff) << 24)
                | ((buf[1] & 0xff) << 16)
                | ((buf[2] & 0xff) << 8)
                | (buf[3] & 0xff)
                : ((buf[3] & 0xff) << 24)
                | ((buf[2] & 0xff) << 16)
                | ((buf[1] & 0xff) << 8)
                | (buf[0] & 0xff);
    }

    /**
     * Offsets are absolute, so the distance is absPos - pos; the stream cannot go back, so the
     * target must not lie before pos.
     */
    protected void skipTo(long absPos) throws IOException {
        if (absPos == pos)
            return;

        skip(absPos - pos);
    }

    protected void skip(long offset) throws IOException {
        long total = 0;
        // InputStream.skip may skip less than asked, so the loop repeats; a result of zero or less
        // is treated as running past the end.
        while (total != offset) {
            long read = is.skip(offset - total);
            if (read <= 0) {
                LOG.error("skip over file length:{}", offset);
                throw new IOException("skip over file length");
            }

            total += read;
        }
        pos += total;
    }

    protected int skipPage(int page) throws IOException {
        int count = 0;
        long offset;
        // Each pass reads the offset at the current position, first the header's first-directory
        // offset and then the next-directory offset after a skipped directory, and stops early at
        // zero. For a three-page file, skipPage(Integer.MAX_VALUE) returns 3.
        while (count < page && 0 != (offset = readUnsignedInt())) {
            skipTo(offset);
            int entries = readUnsignedShort();
            skip(entries * ENTRY_SIZE);
            count++;
        }
        return count;
    }

    public int getCompression(int page) throws IOException {
        if (page != skipPage(page)) {
            LOG.info("skip page fail: {}", page);
            throw new IOException("skip page fail:" + page);
        }

        // After page directories were skipped, this offset points at the wanted page's directory.
        long offset = readUnsignedInt();
        skipTo(offset);
        int entryCount = readUnsignedShort();

        int compressionTag = FieldTagType.Compression.getId();
        int stripByteCountsTag = FieldTagType.StripByteCounts.getId();
        int compression = -1;
        long stripByteCounts = 0;

        /* read tiff tag info */
        for (short i = 0; i < entryCount; i++) {
            int id = readUnsignedShort();
            if (id == compressionTag) {
                // skip: type(2) + count(4)
                skip(6l);
                compression = readUnsignedShort();
                skip(2l);
            } else if (id == stripByteCountsTag) {
                // skip: type(2)
                skip(2l);
                // This is the entry's count field, the number of strips, so 1 means the page is
                // held in a single strip.
                stripByteCounts = readUnsignedInt();
                skip(4l);
            } else {
                // skip: type(2) + count(4) + value(4)
                skip(10l);
            }
        }

        canDirectJpg = false;
        if (compression == -1) {
            LOG.debug("can not find compression tag, page:{}", page);
        } else {
            // The 4 bytes after the last entry give the next directory offset; zero means no page
            // follows this one.
            offset = readUnsignedInt();
            isMultiPage = offset == 0 ? false : true;
            // A direct JPEG copy needs JPEG compression, one strip and no following page; if the
            // compression tag is missing, canDirectJpg stays false.
            if ((compression == TiffConstants.COMPRESSION_JPEG_OLD || compression == TiffConstants.COMPRESSION_JPEG_NEW) &&
                    // stripByteCounts == 1 mark this page is only one buffer.
                    stripByteCounts == 1 &&
                    // last page
                    isMultiPage == false) {
                canDirectJpg = true;
            }
        }

        return compression;
    }

    /** count page number */
    public static int getNumImages(InputStream is) throws IOException {
        TiffReader reader = new TiffReader(is);
        // With no limit, skipping stops at the first zero next-directory offset, so the result is
        // the number of directories.
        return reader.skipPage(Integer.MAX_VALUE);
    }

    /** only for debug purpose */
    public void printInfo(PrintStream stream) throws IOException {
        int page = 0;
        long offset;
        // The walk starts from the header position, so the reader must not have been advanced by
        // another walk.
        while (0 != (offset = readUnsignedInt())) {
            stream.println(String.format("page : %d, offset: %x", page, offset));

            /* read tiff tag info */
            skipTo(offset);
            int entries = readUnsignedShort();
            stream.println(String.format(" entries : %d", entries));
            for (int i = 0; i < entries; i++) {
                int tag = readUnsignedShort();
                int type = readUnsignedShort();
                long count = readUnsignedInt();
                long value = readUnsignedInt();
                stream.println(String.format("%5d %3d %6d %9x", tag, type, count, value));
            }
            page++;
        }

        stream.println("total page:" + page);
    }

    public boolean canDirectJpg() {
        return canDirectJpg;
    }

    public boolean isMultiPage() {
        return isMultiPage;
    }
}

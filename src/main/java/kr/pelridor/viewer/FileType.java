/*
 * Identifies file formats from the first eight bytes by looking up 32-bit signatures in a static
 * table filled at class load. Each match carries an extension code and a MIME type. A single
 * shared unknownType with ext ETC covers misses, and callers test for it by identity.
 */
package kr.pelridor.viewer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileType {
    private static final Logger LOG = LoggerFactory.getLogger(FileType.class);

    /**
     * Keyed by the big-endian int of four header bytes; adding an existing key replaces the
     * earlier entry.
     */
    static Map<Integer, FileType> map = new HashMap<>();
    static FileType unknownType;

    /**
     * 4바이트 시그니쳐 코드를 사용해서 FileType Map을 구성한다.
     */
    static {
        add(0x49492A00, "TIF", "image/tiff");
        add(0x4D4D002A, "TIF", "image/tiff");
        add(0xFFD8FFDB, "JPG", "image/jpeg");
        add(0xFFD8FFE0, "JPG", "image/jpeg");
        add(0xFFD8FFE1, "JPG", "image/jpeg");
        add(0xFFD8FFEE, "JPG", "image/jpeg");
        add(0x89504E47, "PNG", "image/png");
        add(0x25504446, "PDF", "application/pdf");
        add(0x47494638, "GIF", "image/gif");
        // Entries whose low two bytes are zero are reached by their first two bytes alone, through
        // the masked lookup in getFileType.
        add(0x424D0000, "BMP", "image/bmp");
        add(0x3C737667, "SVG", "image/svg+xml");
        add(0x0000000C, "JP2", "image/jp2");  // JPEG 2000
        add(0xFF4FFF51, "JP2", "image/jp2");
        add(0xFFFB0000, "MP3", "audio/mpeg");  // MP3 - 다른 시그니쳐 있을수 있슴
        add(0xFFF30000, "MP3", "audio/mpeg");
        add(0xFFF20000, "MP3", "audio/mpeg");
        add(0x49440000, "MP3", "audio/mpeg");
        add(0x000001BA, "M2P", "video/mp2p");  // MPEG2 PS (VOB)
        add(0x000001B3, "MPG", "video/mpeg");  // MPEG2 PS
        add(0x66747970, "MP4", "video/mp4");  // MP4 (decimal: 1718909296)

        // Its empty mimeType makes isImg false, and its ext ETC is what Converter checks for.
        unknownType = new FileType(0x000000L, "ETC", "");    // unknown type
    }

    protected long signature;
    protected String ext;
    protected String mimeType;

    public FileType(long signature, String ext, String mimeType) {
        this.ext = ext;
        this.mimeType = mimeType;
    }

    public String getExt() {
        return ext;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isImg() {
        return mimeType.startsWith("image/");
    }

    public boolean isTif() {
        return ext.equals("TIF");
    }

    public boolean isUnknownType() {
        return (this == unknownType);
    }

    public static void add(int signature, String ext, String mimeType) {
        map.put(signature, new FileType(signature, ext, mimeType));
    }

    public static FileType getFileType(byte[] header) throws IOException {
        // Bytes are packed big-endian, so a header beginning 49 49 2A 00 gives key 0x49492A00. The
        // header needs at least 8 entries.
        int key = (header[0] & 0xff) << 24 | (header[1] & 0xff) << 16 | (header[2] & 0xff) << 8 | header[3] & 0xff;
        int aux = (header[4] & 0xff) << 24 | (header[5] & 0xff) << 16 | (header[6] & 0xff) << 8 | header[7] & 0xff;
        FileType fileType = map.get(key); // 32(4byte) 시그니쳐 일치 시
        // The second try clears the low 16 bits, so a header starting 42 4D followed by any two
        // bytes matches the 0x424D0000 entry.
        if (fileType == null) {
            /* 16(2byte)까지 시그니쳐 일치시 */
            fileType = map.get(key & ~0xffff);

        }
        // The last try uses bytes 4 to 7, for formats whose signature is not at offset 0, such as
        // the MP4 entry.
        if (fileType == null) {
            /* aux 시그니쳐 일치시 */
            fileType = map.get(aux);
        }

        if (fileType == null) {  // unknown type
            LOG.info(String.format("unknown file type:%8X", key));
            fileType = unknownType;
        }

        return fileType;
    }
}

/*
 * Detects a stream's format from its leading bytes and writes it into a servlet response. TIFF
 * goes to TiffConverter, while JPEG 2000 and other decodable images are re-encoded as JPEG.
 * Recognised formats are streamed as-is, and anything else is sent as a download with a MIME type
 * guessed from the file name. Detection depends on mark/reset so the same stream can be read again
 * from the start, which is why file paths are wrapped in BufferedInputStream. Page counts come
 * from TiffReader for TIFF input and are 1 otherwise.
 */
package kr.pelridor.viewer;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 파일유형을 분석해서 적합한 변환 로직을 적용함,
 * JPEG2000, TIFF는 JPEG로 변환하고, 알 수 없는 형식은 ImageIO로 read를 시도한다.
 * 그 외 알려진 형식은 그대로 전송한다.
 *
 * 페이지(이미지)개수를 추출한다.
 *
 */
public class Converter {
    private static final Logger LOG = LoggerFactory.getLogger(Converter.class);

    /**
     * JDK table mapping file-name extensions to MIME types, used only by the download fallback.
     */
    static final FileNameMap fileNameMap = URLConnection.getFileNameMap();

    public static void getImage(String serverFile, HttpServletResponse response) {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(serverFile))) {
            // Only the text after the last '/' is passed on as the name; for example, 'a/b/c.tif'
            // becomes 'c.tif'.
            getImage(bis, response, serverFile.substring(serverFile.lastIndexOf('/') + 1));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file yields 404, while other I/O errors only print a stack trace and leave
            // the status as it was.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void getImage(InputStream in, HttpServletResponse response, String filename) {
        try {
            if (filename != null)
                filename = filename.substring(filename.lastIndexOf('/') + 1);
            else
                filename = "noname";

            LOG.info("convert:{}", filename);

            // getFileType and the ETC branch both need mark/reset, so a stream without it is
            // wrapped.
            if (! in.markSupported()) {
                in = new BufferedInputStream(in);
            }

            FileType fileType = getFileType(in);

            String ext = fileType.getExt();
            // The file_ext header is added here only for recognised types; the download path sets
            // its own value later.
            if (! ext.equals("ETC")) {
                // 확장자는 모두 소문자로 처리한다.
                response.addHeader("file_ext", ext.toLowerCase());
            }

            if (ext.equals("TIF")) {
                TiffConverter convert = new TiffConverter(in);
                convert.convert(response);
            }
            else  {
                OutputStream out = response.getOutputStream();
                if (ext.equals("JP2")) {
                    // The whole stream is buffered in memory, and then only image 0 is decoded and
                    // re-encoded as JPEG.
                    J2KImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    transferTo(in, baos);
                    // pad the data with 128 zero bytes
                    baos.write(new byte[128]);
                    InputStream is = new ByteArrayInputStream(baos.toByteArray());
                    reader.setInput(new MemoryCacheImageInputStream(is));
                    response.setContentType("image/jpeg");
                    ImageIO.write(reader.read(0), "jpg", out);
                }

                else {

                    if (ext.equals("ETC")) {

                        // 불명확한 ETC는 ImageIO로 read시도
                        in.mark(Integer.MAX_VALUE); // 디코딩이 읽은 만큼 reset 할 수 있도록
                        // This read is a probe: null means no installed ImageIO reader accepts the
                        // bytes. The reset rewinds to the mark, so both branches start from the
                        // beginning.
                        BufferedImage bi = ImageIO.read(in);
                        in.reset();
                        /**
                         * bi가 null 이면 ImageIO Read 조차 되지 않음
                         */
                        if (bi != null) {
                            LOG.info("ImageIO converter run {}", filename);
                            response.setContentType("image/jpeg");
                            // The stream is decoded a second time from the reset position, and
                            // that result is what gets written as JPEG.
                            ImageIO.write(ImageIO.read(in), "jpg", out);
                        }
                        else { // 최종적으로 image 타입이 아닐 경우에는 file 다운로드
                            String mimeType = null;
                            if(filename != null) {
                                mimeType = fileNameMap.getContentTypeFor(filename);
                            }
                            if (mimeType == null) {
                                // With no known MIME type, file_ext is the text after the last
                                // '.'; for 'report.xyz' that is 'xyz', and a name with no dot is
                                // used whole.
                                mimeType = "application/octet-stream";
                                response.addHeader("file_ext", (filename == null) ? "etc"
                                        : filename.substring(filename.lastIndexOf('.') + 1));
                            }
                            else {
                                // The extension comes from the MIME subtype, so 'image/png' gives
                                // 'png', with 'text/plain' mapped to 'txt'.
                                String fileExt = mimeType.equals("text/plain") ? "txt" : mimeType.substring(mimeType.lastIndexOf('/') + 1);
                                response.addHeader("file_ext", fileExt);
                            }
                            response.setContentType(mimeType);
                            // URLEncoder applies form encoding, so a space in the name becomes '+'
                            // in the header.
                            response.setHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(filename, "UTF-8") + "\"");
                            transferTo(in, out);
                        }
                    }

                    else {
                        response.setContentType(fileType.getMimeType());
                        // PDF and any ext starting with "MP" (MP3, MP4 and MPG, but not M2P) are
                        // shown inline; JPG, PNG, GIF and the others are sent as attachments.
                        response.setHeader("Content-Disposition", ((ext.equals("PDF") || ext.startsWith("MP")) ? "inline" : "attachment")
                                + "; filename=\"" + URLEncoder.encode(filename, "UTF-8") + "\"");
                        transferTo(in, out);
                    }
                }
            }
        }
        catch (IOException e) {
            LOG.info("getImage:{}, {}", filename, e.toString());
            // Any I/O failure during detection or conversion is logged and reported as 500.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private static void transferTo(InputStream in, OutputStream out) throws IOException {
        // Copies through a 256 KB buffer until read returns 0 or -1; neither stream is closed
        // here.
        byte[] buff = new byte[256  * 1024];  // 256KB
        int len;
        while ((len = in.read(buff)) > 0) {
            out.write(buff, 0, len);
        }
    }

    /**
     * 이미지 페이지수 취득
     */
    public static int getNumImages(String path) {
        try (InputStream is = new BufferedInputStream(new FileInputStream(path))) {
            return getNumImages(is);
        } catch (IOException e) {
            LOG.error("file not found: {}", path);
            // Returning -1 means the file could not be opened, which is distinct from the 1
            // returned for non-TIFF input or a failed inspection.
            return -1;
        }
    }
    public static int getNumImages(InputStream is) {
        try {
            FileType fileType = getFileType(is);
            // Any exception, including a TIFF parse failure, falls back to one page.
            return fileType.isTif() ? TiffReader.getNumImages(is) : 1;
        } catch (Exception e) {
            LOG.info("getNumPages: {}", e.getMessage());
            return 1;
        }
    }

    protected static FileInfo getFileInfo(String path) {
        try (InputStream is = new BufferedInputStream(new FileInputStream(path))) {
            FileInfo info = getFileInfo(is);
            // info is null when detection or TIFF parsing hit an I/O error.
            if (info != null && info.type.isUnknownType()) {
                LOG.info("unknown file type: {}", path);
            }
            return info;
        } catch (IOException e) {
            LOG.error("file not found: {}", path);
            return null;
        }
    }

    protected static FileInfo getFileInfo(InputStream is) {
        try {
            FileType fileType = getFileType(is);
            // Only IOException is caught, and in that case the result is null.
            return new FileInfo(fileType, fileType.isTif() ? TiffReader.getNumImages(is) : 1);
        } catch (IOException e) {
            LOG.info("getFileInfo: {}", e.getMessage());
            return null;
        }
    }

    /**
     * inputstream.mark 가 지원되어야 함
     */
    protected static FileType getFileType(InputStream is) throws IOException {
        byte buf[] = new byte[8];
        // Reads up to 8 bytes, looping because read may return fewer than requested; for input
        // shorter than 8 bytes, the unread entries stay zero. The reset then rewinds so later
        // readers see the stream from its start.
        is.mark(buf.length);
        int n = 0, len;
        while (n < buf.length && (len = is.read(buf, n, buf.length - n)) > 0)
            n += len;
        is.reset();
        return FileType.getFileType(buf);
    }

    protected static FileType getFileType(String path) throws Exception {
        try (InputStream is = new BufferedInputStream(new FileInputStream(path))) {
            return getFileType(is);
        }
    }

    /**
     * Command-line check that prints the detected extension and, for TIFF, the reader's
     * description of the file.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("run with filename");
            return;
        }
        try {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(args[0]));
            // available() is printed only as a rough size hint.
            System.out.println("FORMAT CHECK:" + args[0] + ", " + is.available());
            FileType fileType = getFileType(is);
            System.out.println("file type:" + fileType.getExt());
            if (fileType.isTif()) {
                TiffReader reader = new TiffReader(is);
                reader.printInfo(System.out);
            }
        } catch (FileNotFoundException e) {
            System.err.println("filename not found:" + args[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Serves GET /image by resolving the file parameter inside the viewer.dir folder and answering 404
 * for any path that normalizes outside it. A path that stays inside either goes to
 * Converter.getImage or, when info is present, is answered with Converter.getFileInfo as JSON.
 */
package kr.pelridor.viewer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 뷰어의 웹 진입점: viewer.dir 폴더(기본값: 현재 폴더)의 file 파라미터 파일을 Converter로 전송한다.
 * info 파라미터가 있으면 FileInfo를 JSON으로 응답한다.
 */
@WebServlet("/image")
public class ViewerServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getParameter("file");
        if (name == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        Path dir = Paths.get(System.getProperty("viewer.dir", ".")).toAbsolutePath().normalize();
        // Normalizing after resolve collapses ".." segments: with dir /srv/files, "../outside.png"
        // becomes /srv/outside.png and fails the check below. An absolute name replaces dir
        // entirely and fails it too.
        Path file = dir.resolve(name).normalize();
        // viewer.dir 폴더 밖의 파일은 없는 파일로 응답한다.
        if (!file.startsWith(dir)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String path = file.toString();
        // Only the presence of info matters, so an empty value still selects the JSON branch.
        if (request.getParameter("info") == null) {
            Converter.getImage(path, response);
            return;
        }
        FileInfo info = Converter.getFileInfo(path);
        if (info == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("application/json");
        response.getWriter().write(info.toJson());
    }
}

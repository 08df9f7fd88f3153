package kr.pelridor.viewer;

import java.io.File;
import java.io.IOException;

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
        String path = new File(System.getProperty("viewer.dir", "."), request.getParameter("file")).getPath();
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

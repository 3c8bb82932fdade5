package pcloud.device.service;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;

/**
 * Serves the files behind the contents/file/<url-safe Base64 of a path> URLs that the file browser and the
 * download sessions hand out, and that peers fetch at the server root.
 */
@Path("/contents/file")
public class ContentsService {

	@GET
	@Path("/{path}")
	public Response getFile(@PathParam("path") String path, @Context HttpServletRequest request,
			@Context HttpServletResponse response) {
		String filePath = new String(Base64.decodeBase64(path), StandardCharsets.UTF_8);
		return ContentDownloadService.serveFile(filePath, "", request, response);
	}
}

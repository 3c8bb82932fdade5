package pcloud.device.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.math.NumberUtils;

import link.util.system.MimeTypes;
import pcloud.core.image.ImageResizer;

/**
 * Serves the files behind the contents/file/<url-safe Base64 of a path> URLs that the file browser and the
 * download sessions hand out, and that peers fetch at the server root.
 */
@Path("/contents/file")
public class ContentsService {

	/** The file; an image fit in resize and turned upright with rotation ON, as ImageResizer.transform does it. */
	@GET
	@Path("/{path}")
	public Response getFile(@PathParam("path") String path, @QueryParam("resize") String resize,
			@QueryParam("rotation") String rotation, @QueryParam("orientation") String orientation,
			@Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		String filePath = new String(Base64.decodeBase64(path), StandardCharsets.UTF_8);
		File file = new File(filePath);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		if (file.isFile() && ImageResizer.transform(file, filePath, resize, rotation, NumberUtils.toDouble(orientation), image)) {
			return Response.ok(image.toByteArray(), MimeTypes.mimeTypeOf(filePath)).build();
		}
		return ContentDownloadService.serveFile(filePath, "", request, response);
	}
}

package link.util.http;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

/**
 * Builds the error responses of the resources: a status, an entity and its media type.
 */
public class ErrorResponse {

	public static ResponseBuilder create(Response.Status status, Object entity, String mediaType) {
		return Response.status(status).entity(entity).type(mediaType);
	}

	/** An error response with status 500. */
	public static ResponseBuilder of(Object entity, String mediaType) {
		return create(Response.Status.INTERNAL_SERVER_ERROR, entity, mediaType);
	}
}

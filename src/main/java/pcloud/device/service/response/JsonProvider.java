/*
 * Converts HTTP bodies to and from org.json values for Jersey. isReadable and isWriteable accept
 * only the exact classes JSONObject and JSONArray. readFrom reads the whole stream as UTF-8 text
 * and parses it, and writeTo serializes the value and sets its length.
 */
package pcloud.device.service.response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes org.json's JSONObject and JSONArray, which the resources take and return.
 */
@Provider
@Consumes("*/*")
@Produces("*/*")
public class JsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

	/**
	 * Compares classes with ==, so a subclass of JSONObject or JSONArray is not accepted here.
	 */
	private static boolean isJson(Class<?> type) {
		return type == JSONObject.class || type == JSONArray.class;
	}

	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isJson(type);
	}

	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		String text = IOUtils.toString(entityStream, StandardCharsets.UTF_8);
		// Any type other than JSONArray is parsed as an object, so reading a body such as "[1]" as
		// a JSONObject throws org.json's JSONException.
		return JSONArray.class.equals(type) ? new JSONArray(text) : new JSONObject(text);
	}

	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isJson(type);
	}

	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Returns -1, which tells Jersey the size is unknown in advance.
		return -1;
	}

	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		// Written indented by 2, as UTF-8; its count of bytes replaces the Content-Length that a resource set.
		String text = t instanceof JSONArray ? ((JSONArray) t).toString(2) : ((JSONObject) t).toString(2);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// Counts bytes, not characters: "é" takes 2 bytes in UTF-8.
		httpHeaders.putSingle("Content-Length", bytes.length);
		entityStream.write(bytes);
	}
}

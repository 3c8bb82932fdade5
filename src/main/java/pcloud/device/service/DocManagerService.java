/*
 * Serves REST endpoints under /media/doc that list documents, return one document's metadata,
 * delete a selection of documents, build an item list from a selection, list document folders and
 * list the documents inside one folder. Each handler takes a group id from the request and uses it
 * to pick a MediaDatabase instance, then turns the rows it reads into JSON. The listing handlers
 * share one order of steps: check whether the shared folder changed, validate parameters with
 * ClipQuery, query the database for one page, count all matches, then work out the first-page and
 * last-page flags from that total. A PEER_ID header narrows queries to one device. The delete
 * handler also uses that header to choose between deleting locally, deleting on a direct peer and
 * relaying the request. Content-Length is set only when the client sent "Connection: close".
 */
package pcloud.device.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.http.ErrorResponse;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.media.FolderItem;
import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaType;
import pcloud.core.peer.PeerChecker;
import pcloud.db.MediaDatabase;
import pcloud.db.RevisionType;
import pcloud.device.service.response.MediaJsonHelper;
import query.ClipQuery;

/**
 * Document manager
 */
@Path("/media/doc")
public class DocManagerService {

	/**
	 * One static logger is shared by every request this resource handles.
	 */
	private static Logger logger = LoggerFactory.getLogger(DocManagerService.class);

	/**
	 * Get document files
	 */
	@GET
	@Produces("application/json")
	@Path("/files")
	public Response getFiles(@HeaderParam("PEER_ID") String peerId, @QueryParam("sort") String sort,
			@QueryParam("id") String id, @QueryParam("maxItems") int maxItems,
			@QueryParam("search") String search, @QueryParam("queue") String queue,
			@QueryParam("isPersonal") String isPersonal, @Context HttpServletRequest request,
			@Context HttpServletResponse response) {

		logger.info("/media/doc/files (start)");

		// The group id decides which MediaDatabase instance every later query in this method uses.
		String groupId = AllSharePlayClient.getGroupId(request);
		// A missing or empty sort falls back to RECENT, so the later getSortOrder and isDescending
		// calls always get a value.
		if (sort == null || sort.isEmpty()) {
			sort = "RECENT"; //$NON-NLS-1$
		}

		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

		// This check runs before parameter validation, so a changed shared folder is rejected with
		// 400 and result -704351 even when the query parameters are valid.
		boolean isChanged = AllSharePlayClient.isSharedFolderChanged(groupId);
		if (isChanged) {
			JSONObject result = new JSONObject();
			logger.error("Shared folder changed"); //$NON-NLS-1$
			result.put("result", "-704351"); //$NON-NLS-1$ //$NON-NLS-2$
			setJsonContentLength(request, response, result);
			return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
		}

		JSONObject jsonObject = new JSONObject();
		String errCode;

		// maxItems is a primitive int query parameter, so JAX-RS passes 0 when it is absent, and 0
		// is what gets validated here. Any code other than "OK" is sent back to the client
		// unchanged as the result.
		errCode = ClipQuery.validateParams("document", maxItems, sort, null, search, null);
		if (!errCode.equals("OK")) {
			logger.error("Parameter error : -604410"); //$NON-NLS-1$
			jsonObject.put("result", errCode);
			setJsonContentLength(request, response, jsonObject);
			return ErrorResponse.create(Status.BAD_REQUEST, jsonObject, "application/json").build();
		}

		// Null and empty search both become "", so the database calls never see a null search
		// text.
		String search_text = search;
		if (search_text == null || search_text.isEmpty()) {
			search_text = ""; //$NON-NLS-1$
		}

		// The same normalized id goes to getItems and to isFirstPage/isLastPage, so the page query
		// and the page flags always work from the same value.
		String id_text = id;
		if (id_text == null || id_text.isEmpty()) {
			id_text = ""; //$NON-NLS-1$
		}

		logger.debug("id         : " + id_text); //$NON-NLS-1$
		logger.debug("view       : " + sort); //$NON-NLS-1$
		logger.debug("maxItems   : " + maxItems); //$NON-NLS-1$
		logger.debug("search     : " + search_text); //$NON-NLS-1$

		try {
			// The false flag is for file listings; getViewFolder passes true for its folder query.
			String sort_order = ClipQuery.getSortOrder(sort, false);
			boolean isDescending = ClipQuery.isDescending(sort);
			MediaDatabase db = MediaDatabase.getInstance(groupId);
			List<MediaItem> entryList = db.getItems(MediaType.DOCUMENT, peerId, search_text, null,
					sort_order, isDescending, id_text, null, maxItems);

			// The count uses the same type, peer and search filters as getItems but not id or
			// maxItems. itemCount is therefore the total over all pages, which the page flags
			// below depend on.
			int itemCount = db.countItems(MediaType.DOCUMENT, peerId, search_text, null);

			JSONArray jsonFileArray = new JSONArray();
			int lenItem = entryList.size();
			for (int i = 0; i < lenItem; ++i) {
				MediaItem entry = entryList.get(i);
				JSONObject obj = new JSONObject();
				obj.put("id", entry.getId());
				// index is the 1-based position within this page only. getViewFolder numbers its
				// entries from 0.
				obj.put("index", i + 1);
				obj.put("filePath", entry.getFileName());
				obj.put("modified", entry.getModifiedDate());
				obj.put("createdDate", entry.getCreatedDate());
				obj.put("name", entry.getTitle());
				obj.put("fileSize", entry.getSize());
				obj.put("mimeType", entry.getMimeType());
				// The uri form depends on where the entry lives. For an entry on this device, it
				// is the UTF-8 path encoded as URL-safe Base64, with no padding. For a cloud or
				// remote source it is the stored uri, and for any other peer it is the item id.
				String uriId = AllSharePlayClient.getLocalPeerId();
				if (uriId.equals(entry.getPeerId())) {
					obj.put("uri", Base64.encodeBase64URLSafeString(entry.getPath().getBytes("UTF-8")));
				} else {
					if (ClipQuery.isCloudSource(entry.getPeerId())) {
						obj.put("uri", entry.getUri());
					} else if (ClipQuery.isRemoteSource(entry.getPeerId())) {
						obj.put("uri", entry.getUri());
					} else {
						obj.put("uri", entry.getId());
					}
				}

				// peerIds is added only when no PEER_ID header was sent. In that case the listing
				// covers all devices, and one entry can belong to several peers.
				if (peerId == null || peerId.isEmpty()) {
					JSONArray jsonPeersArray = new JSONArray();
					for (String s : entry.getPeerIds()) {
						jsonPeersArray.put(s);
					}

					obj.put("peerIds", jsonPeersArray);
				}

				jsonFileArray.put(obj);
			}

			// Get total count and status of first/last page
			jsonObject.put("files", jsonFileArray);

			// mediaScan status and page info are added after the files array. putPageInfo returns
			// the object that replaces jsonObject.
			boolean isScan = db.isScanning(peerId);

			jsonObject = MediaJsonHelper.putPageInfo(db, jsonObject, itemCount,
					MediaDatabase.isFirstPage(id_text, null, maxItems, entryList,
							itemCount), MediaDatabase.isLastPage(id_text, null, maxItems,
							entryList, itemCount), isScan, peerId);
			// The document revision is added after putPageInfo, so it sits in the same response
			// object.
			jsonObject.put("docRevision", db.getRevision(RevisionType.DOC, peerId)); //$NON-NLS-1$

			// The list is cleared only once every entry has been turned into JSON.
			entryList.clear();
		} catch (Exception e) {
			// Any failure in the query or the conversion gives 500 with result -704410. jsonObject
			// may already hold fields added before the failure, such as files.
			logger.error(e.getMessage(), e);
			jsonObject.put("result", "-704410"); //$NON-NLS-1$ //$NON-NLS-2$
			response.setContentLength(jsonObject.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, jsonObject, "application/json")
					.build();
		}

		// Same rule as setJsonContentLength, written inline: Content-Length is the length of the
		// 2-space-indented JSON text, set only for "Connection: close".
		try {
			String connection = request.getHeader("Connection"); //$NON-NLS-1$
			if ("close".equalsIgnoreCase(connection)) { //$NON-NLS-1$
				response.setContentLength(jsonObject.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("/media/doc/files (end)");
		return Response.ok(jsonObject, "application/json").build();
	}

	/**
	 * Get a document file.
	 */
	@GET
	@Produces("application/json")
	@Path("/files/{id}")
	public Response getDocFile(@HeaderParam("PEER_ID") String peerId, @PathParam("id") String id,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {

		logger.info("DocManagerService getDocFile/{id} Start");

		String groupId = AllSharePlayClient.getGroupId(request);

		JSONObject jsonObject = new JSONObject();

		// A null or empty path id is rejected with 400 and -604410. Here Content-Length is set
		// regardless of the Connection header.
		if (id == null || id.isEmpty()) {
			logger.error("***** getDocFile: id is invalid"); //$NON-NLS-1$
			jsonObject.put("result", "-604410"); //$NON-NLS-1$ //$NON-NLS-2$
			response.setContentLength(jsonObject.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, jsonObject, "application/json").build();
		}

		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

		try {
			MediaDatabase db = MediaDatabase.getInstance(groupId);
			// getItem's result is cast to MediaItem. When no document matches, jsonObject stays
			// empty and the method still returns 200 with {}.
			MediaItem item = (MediaItem) db.getItem(MediaType.DOCUMENT, peerId, id);

			if (item != null) {
				jsonObject.put("mime_type", item.getMimeType());
				jsonObject.put("title", item.getTitle());
				jsonObject.put("size", item.getSize());
				jsonObject.put("date", item.getModifiedDate());
				jsonObject.put("resolution", item.getResolution());
				jsonObject.put("thumbnail", item.getThumbnail());
				jsonObject.put("fileName", item.getFileName());
				jsonObject.put("orientation", item.getOrientation());
			}
		} catch (JSONException e) {
			logger.error("***** getDocFiles: JSONException"); //$NON-NLS-1$
			jsonObject.put("result", "-704410"); //$NON-NLS-1$ //$NON-NLS-2$
			response.setContentLength(jsonObject.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, jsonObject, "application/json")
					.build();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			jsonObject.put("result", "-704410"); //$NON-NLS-1$ //$NON-NLS-2$
			response.setContentLength(jsonObject.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, jsonObject, "application/json")
					.build();
		}

		logger.info("DocManagerService getDocFiles/{id} End");

		// Content-Length is set only for "Connection: close". A failure here is only logged, so
		// the 200 response is still returned.
		try {
			String connection = request.getHeader("Connection"); //$NON-NLS-1$
			if ("close".equalsIgnoreCase(connection)) { //$NON-NLS-1$
				response.setContentLength(jsonObject.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return Response.ok(jsonObject, "application/json").build();
	}

	/**
	 * Delete document files by id
	 */
	@POST
	@Produces("application/json")
	@Path("/files/delete")
	public Response deleteFilesById(@HeaderParam("PEER_ID") String peerId, JSONObject jsonObject,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {

		logger.info("/files/delete (start)");

		String groupId = AllSharePlayClient.getGroupId(request);
		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

		JSONObject resultObj = new JSONObject();

		// A missing PEER_ID header or one equal to the local peer id means the files are deleted
		// on this device. Any other peer is either a direct peer or is reached by relaying the
		// request.
		if (peerId == null || peerId.equals(AllSharePlayClient.getLocalPeerId())) {
			// Local device 처리
			String result = "OK"; //$NON-NLS-1$
			// A FOLDER view is rewritten to DOCUMENT with isFolderView so findItems
			// treats it as a folder selection. Every other view must carry status INCLUDE or
			// EXCLUDE plus items. A request with no view skips this check and is defaulted to
			// DOCUMENT below.
			if (!jsonObject.isNull("view")) {
				if (jsonObject.getString("view").equals("FOLDER")) {
					jsonObject.remove("view");
					jsonObject.put("view", "DOCUMENT");
					jsonObject.put("isFolderView", "true");
				} else {
					// Outside the FOLDER case, both status and items are required. A missing one
					// gives -605321 and any status other than the exact INCLUDE or EXCLUDE gives
					// -605322.
					if (!jsonObject.isNull("status") && !jsonObject.isNull("items")) {
						if (!jsonObject.getString("status").equals("INCLUDE")
								&& !jsonObject.getString("status").equals("EXCLUDE")) {
							logger.error("/device/media/doc/files/delete Invalid status");
							result = "-605322";
						}
					} else {
						logger.error("/device/media/doc/files/delete Mandatory Parameter Error");
						result = "-605321";
					}
				}
			}

			if (!result.equals("OK")) {
				try {
					String connection = request.getHeader("Connection"); //$NON-NLS-1$
					if ("close".equalsIgnoreCase(connection)) { //$NON-NLS-1$
						response.setContentLength(0);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}

				logger.error("***** getDocFiles: parameter is invalid"); //$NON-NLS-1$
				resultObj.put("result", result); //$NON-NLS-1$
				setJsonContentLength(request, response, resultObj);
				return ErrorResponse.create(Status.BAD_REQUEST, resultObj, "application/json").build();
			}

			// inRecycleBin defaults to false. org.json getBoolean also accepts the strings "true"
			// and "false", and any other value throws, which is swallowed and leaves false.
			boolean inRecycleBin = false;
			try {
				if (!jsonObject.isNull("inRecycleBin")) {
					inRecycleBin = jsonObject.getBoolean("inRecycleBin");
				}
			} catch (Exception e) {
			}

			// notDeleted is declared outside the try so the catch block can report which files
			// failed.
			List<File> files = new ArrayList<File>();
			List<File> notDeleted = new ArrayList<File>();
			try {

				MediaDatabase db = MediaDatabase.getInstance(groupId);
				// A request with no view is queried as DOCUMENT. This matches the rewrite done for
				// FOLDER above.
				if (jsonObject.isNull("view")) {
					jsonObject.put("view", "DOCUMENT");
				}
				// findItems turns the view, status and items in the request body into the matching
				// entries.
				List<MediaEntry> entryList = db.findItems(peerId, jsonObject);
				// A selection that matches nothing is answered with 406 and -705320 before
				// anything is deleted.
				if (entryList.size() == 0) {

					JSONObject json = new JSONObject();
					json.put("result", "-705320");
					setJsonContentLength(request, response, json);
					return ErrorResponse.create(Status.NOT_ACCEPTABLE, json, "application/json").build();
				}
				// Only entries whose path exists on disk are collected. Missing files are skipped
				// silently, so they are neither deleted nor counted as undeleted.
				for (MediaEntry entry : entryList) {
					File file = new File(((MediaItem) entry).getPath());
					if (file.exists()) {
						files.add(file);
					}
				}
				entryList.clear();

				MediaDatabase mdb = MediaDatabase.getInstance(groupId);
				// deleteFiles returns the files it could not delete, and inRecycleBin is passed on
				// to it.
				notDeleted = mdb.deleteFiles(files, inRecycleBin);

				// Throwing sends a partial failure to the catch block below, so it is reported the
				// same way as any other exception.
				if (notDeleted.size() > 0) {
					throw new Exception();
				}

				resultObj.put("result", "OK");
			} catch (Exception e) {
				logger.error("deleteImagesById Exception"); //$NON-NLS-1$
				resultObj.put("result", "-705321"); //$NON-NLS-1$
				if (notDeleted.size() > 0) {
					resultObj.put("fileName", notDeleted.get(0).getName());
				} else {
					resultObj.put("fileName", "");
				}
				resultObj.put("numOfUndeleted", notDeleted.size());
			}

			setJsonContentLength(request, response, resultObj);

			logger.info("/files/delete (end)");
		} else {
			// For a direct peer the delete is carried out through deleteOnPeer. A result other
			// than "OK" is returned as 500 with the peer's own body.
			if (PeerChecker.isDirectPeer(peerId)) {
				try {
					MediaDatabase db = MediaDatabase.getInstance(groupId);
					request.getRequestURI();
					resultObj = db.deleteOnPeer(peerId, jsonObject, "DOCUMENT");

					// getString throws if the peer's reply has no result field. That is caught
					// below and answered with 500 and an empty object.
					if (!"OK".equals(resultObj.getString("result"))) {
						return ErrorResponse.create(Response.Status.INTERNAL_SERVER_ERROR, resultObj,
								"application/json").build();
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
					return ErrorResponse.create(Response.Status.INTERNAL_SERVER_ERROR, new JSONObject(),
							"application/json").build();
				}
			} else {
				// Forward the delete request together with the request URI
				try {
					// For a peer that is not direct, the body and this request's URI are forwarded
					// by relayDelete. Whatever it returns is sent back with status 200.
					MediaDatabase db = MediaDatabase.getInstance(groupId);
					String requestURI = request.getRequestURI();
					resultObj = db.relayDelete(peerId, jsonObject, requestURI, "DOCUMENT");
				} catch (Exception e) {
					logger.error(e.getMessage());
					return ErrorResponse.create(Response.Status.INTERNAL_SERVER_ERROR, new JSONObject(),
							"application/json").build();
				}
			}
		}

		// Local results, whether success or failure, direct-peer success and relayed replies all
		// end here as 200, with no explicit media type.
		return Response.ok(resultObj).build();
	}

	/**
	 * Get doc files item list for the selection given in the request body.
	 */
	@POST
	@Produces("application/json")
	@Path("/files/itemList")
	public Response getDocFilesItemList(@HeaderParam("PEER_ID") String peerId, String jData,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {

		logger.info("DocManagerService getDocFilesItemList Start");

		String groupId = AllSharePlayClient.getGroupId(request);
		JSONObject resultObj = new JSONObject();
		JSONArray jArray = new JSONArray();

		try {
			// A null or empty body is answered with 400 and -6083B1 before any parsing.
			if (jData == null || "".equals(jData)) {
				logger.error("jData is Empty");
				resultObj.put("result", "-6083B1");
				response.setContentLength(resultObj.toString(2).length());
				return ErrorResponse.create(Status.BAD_REQUEST, resultObj, "application/json").build();
			}

			// A malformed body, or one without an "items" object, throws JSONException. That ends
			// in the 500 and -7083B0 handler below.
			JSONObject tmpObj = new JSONObject(jData);
			JSONObject items = tmpObj.getJSONObject("items");
			String result = "OK";

			// In the second test, && binds tighter than ||. The request is invalid if the depth1
			// status is neither EXCLUDE nor INCLUDE, or if the view is neither FILE nor FOLDER,
			// and both comparisons ignore case. Example: status "include" with view "FILE" passes,
			// but status "INCLUDE" with view "DOCUMENT" gives -6083B0.
			if (items.isNull("view") || items.isNull("depth1")
					|| items.getJSONObject("depth1").isNull("status")
					|| items.getJSONObject("depth1").isNull("items")) {
				logger.error("view, depth1 and device are mandatory Parameter.");
				result = "-6083B1";
			} else if (!items.getJSONObject("depth1").getString("status")
					.equalsIgnoreCase("EXCLUDE")
					&& !items.getJSONObject("depth1").getString("status")
							.equalsIgnoreCase("INCLUDE")
					|| !items.getString("view").equalsIgnoreCase("FILE") && !items.getString("view").equalsIgnoreCase("FOLDER")) {
				logger.error("status of depth1 is invalid");
				result = "-6083B0";
			} else {
				try {
					// This only checks that depth1.items is a JSON array. The value is discarded
					// and a non-array gives -7083B0.
					items.getJSONObject("depth1").getJSONArray("items");
				} catch (JSONException e) {
					logger.error("items is not JSONArray type");
					result = "-7083B0";
				}
			}

			if (!result.equals("OK")) {
				resultObj.put("result", result);
				response.setContentLength(resultObj.toString(2).length());
				return ErrorResponse.create(Status.BAD_REQUEST, resultObj, "application/json").build();
			}

			// 추가적으로 폴더 관련은 view 이름이 바껴야 함.
			if (items.getString("view").equals("FOLDER")) {
				// The comparison above is case-sensitive, so only the exact upper-case FOLDER is
				// rewritten. Here isFolderView is a boolean, whereas deleteFilesById stores the
				// string "true".
				items.remove("view");
				items.put("view", "DOCUMENT");
				items.put("isFolderView", true);
			}

			// putMediaItemList builds the item list into jArray and returns the object that
			// becomes the response body.
			resultObj = MediaJsonHelper.putMediaItemList(groupId, peerId, items, jArray, resultObj);
		} catch (JSONException e) {
			resultObj.put("result", "-7083B0");
			response.setContentLength(resultObj.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resultObj, "application/json")
					.build();
		} catch (NullPointerException e) {
			resultObj.put("result", "-7083B0");
			response.setContentLength(resultObj.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resultObj, "application/json")
					.build();
		}

		logger.debug("DocManagerService getDocFilesItemList End");
		return Response.ok(resultObj, "application/json").build();
	}

	/**
	 * Get folder view of doc files
	 */
	@GET
	@Produces("application/json")
	@Path("/folders")
	public Response getViewFolder(@HeaderParam("PEER_ID") String peerId, @QueryParam("sort") String sort,
			@QueryParam("id") String id, @QueryParam("maxItems") int maxItems,
			@QueryParam("search") String search, @QueryParam("forceRefresh") String forceRefresh,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {

		logger.info("/media/doc/folders (start)"); //$NON-NLS-1$

		String groupId = AllSharePlayClient.getGroupId(request);
		if (sort == null || sort.isEmpty()) {
			// The folder listing defaults to ATOZ, while the file listings default to RECENT.
			sort = "ATOZ"; //$NON-NLS-1$
		}

		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

		boolean isChanged = AllSharePlayClient.isSharedFolderChanged(groupId);
		if (isChanged) {
			JSONObject result = new JSONObject();
			logger.error("Shared folder changed"); //$NON-NLS-1$
			result.put("result", "-704351"); //$NON-NLS-1$ //$NON-NLS-2$
			setJsonContentLength(request, response, result);
			return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
		}

		JSONObject jsonObject = new JSONObject();
		String errCode;

		errCode = ClipQuery.validateParams("document", maxItems, sort, null, search, null);
		// Unlike the other validation failures, this path returns 400 without setting
		// Content-Length.
		if (!errCode.equals("OK")) {
			logger.error("Parameter error : -604410"); //$NON-NLS-1$
			jsonObject.put("result", errCode);
			return ErrorResponse.create(Status.BAD_REQUEST, jsonObject, "application/json").build();
		}

		String idText = id;
		if (idText == null || idText.isEmpty()) {
			idText = ""; //$NON-NLS-1$
		}

		String search_text = search;
		if (search_text == null || search_text.isEmpty()) {
			search_text = ""; //$NON-NLS-1$
		}

		logger.debug("view       : " + sort); //$NON-NLS-1$
		logger.debug("id         : " + idText); //$NON-NLS-1$
		logger.debug("maxItems   : " + maxItems); //$NON-NLS-1$
		logger.debug("search     : " + search_text); //$NON-NLS-1$

		try {
			boolean isDescending = ClipQuery.isDescending(sort);
			// true selects the folder form of the sort order.
			String sort_order = ClipQuery.getSortOrder(sort, true);
			MediaDatabase db = MediaDatabase.getInstance(groupId);
			List<FolderItem> entryList = db.getItems(MediaType.FOLDER, peerId, search_text, null,
					sort_order, isDescending, idText, null, maxItems);

			// itemCount counts folders for paging, while docCount counts documents in the matching
			// folders and is reported as totalDocCount.
			int itemCount = db.countItems(MediaType.FOLDER, peerId, search_text, null);
			int docCount = db.getContentCount(MediaType.FOLDER, peerId, search_text, null, true);

			boolean isFirstpage, isLastpage;

			isFirstpage = MediaDatabase.isFirstPage(idText, null, maxItems, entryList,
					itemCount);
			isLastpage = MediaDatabase.isLastPage(idText, null, maxItems, entryList,
					itemCount);

			boolean isScan = db.isScanning(peerId);

			JSONArray jArray = new JSONArray();
			int lenItem = entryList.size();
			for (int i = 0; i < lenItem; ++i) {
				FolderItem entry = entryList.get(i);
				JSONObject t = new JSONObject();
				// Folder entries are numbered from 0 within the page.
				t.put("index", i);
				t.put("name", entry.getName());
				t.put("id", entry.getId());
				t.put("createdDate", entry.getCreatedDate());
				t.put("modified", entry.getModifiedDate());
				t.put("numOfDocs", entry.getDocCount());
				t.put("path", entry.getPath());

				// Whatever getThumbnail returns is stored under thumbnailUris as is.
				t.put("thumbnailUris", entry.getThumbnail());

				jArray.put(t);
			}

			jsonObject.put("folders", jArray);
			jsonObject.put("totalDocCount", docCount);

			// Page totals and flags are computed from the folder count, not from docCount.
			jsonObject = MediaJsonHelper.putPageInfo(db, jsonObject, itemCount, isFirstpage, isLastpage, isScan,
					peerId);

			entryList.clear();
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
			// Both catch branches send 500 with -7043A0. jsonObject may already hold folders or
			// totalDocCount added before the failure.
			jsonObject.put("result", "-7043A0"); //$NON-NLS-1$ //$NON-NLS-2$
			response.setContentLength(jsonObject.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, jsonObject, "application/json")
					.build();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			jsonObject.put("result", "-7043A0"); //$NON-NLS-1$ //$NON-NLS-2$
			response.setContentLength(jsonObject.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, jsonObject, "application/json")
					.build();
		}

		try {
			String connection = request.getHeader("Connection"); //$NON-NLS-1$
			if ("close".equalsIgnoreCase(connection)) { //$NON-NLS-1$
				response.setContentLength(jsonObject.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("/media/doc/folders (end)");
		return Response.ok(jsonObject, "application/json").build();
	}

	/**
	 * Get document folder image files
	 */
	@GET
	@Produces("application/json")
	@Path("/folders/{folderId}/images")
	public Response getFolderImage(@HeaderParam("PEER_ID") String peerId,
			@PathParam("folderId") String folderId, @QueryParam("sort") String sort,
			@QueryParam("id") String id, @QueryParam("maxItems") int maxItems,
			@QueryParam("forceRefresh") String forceRefresh, @Context HttpServletRequest request,
			@Context HttpServletResponse response) {

		logger.info("/media/doc/folders/{id}/files (start)");

		String groupId = AllSharePlayClient.getGroupId(request);
		if (sort == null || sort.isEmpty()) {
			sort = "RECENT"; //$NON-NLS-1$
		}

		response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

		boolean isChanged = AllSharePlayClient.isSharedFolderChanged(groupId);
		if (isChanged) {
			JSONObject result = new JSONObject();
			logger.error("Shared folder changed!!"); //$NON-NLS-1$
			result.put("result", "-704351"); //$NON-NLS-1$ //$NON-NLS-2$
			setJsonContentLength(request, response, result);
			return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
		}

		JSONObject jsonObject = new JSONObject();
		String errCode;

		// This endpoint takes no search parameter, so null is validated in its place.
		errCode = ClipQuery.validateParams("document", maxItems, sort, null, null, null);
		if (!errCode.equals("OK")) {
			logger.error("Parameter error code : -604410"); //$NON-NLS-1$
			jsonObject.put("result", errCode);
			response.setContentLength(jsonObject.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, jsonObject, "application/json").build();
		}

		String idText = id;
		if (idText == null || idText.isEmpty()) {
			idText = ""; //$NON-NLS-1$
		}

		logger.debug("view       : " + sort); //$NON-NLS-1$
		logger.debug("id         : " + idText); //$NON-NLS-1$
		logger.debug("maxItems   : " + maxItems); //$NON-NLS-1$

		try {
			boolean isDescending = ClipQuery.isDescending(sort);
			String sort_order = ClipQuery.getSortOrder(sort, false);
			MediaDatabase db = MediaDatabase.getInstance(groupId);
			// folderId is looked up as a FOLDER item for the given peer. Its documents are then
			// read through the FolderItem, not through a database query.
			FolderItem folderItem = (FolderItem) db
					.getItem(MediaType.FOLDER, peerId, folderId);

			// If the folder is not found, the body stays empty and the method returns 200 with {}.
			if (folderItem != null) {
				List<MediaItem> entryList = folderItem.getDocs(sort_order,
						isDescending, idText, null, maxItems, false, null, false);

				// getDocTotal gives the folder's full document count, which the page flags compare
				// against the page.
				int itemCount = folderItem.getDocTotal(false, null);

				boolean isFirstpage, isLastpage;

				isFirstpage = MediaDatabase.isFirstPage(idText, null, maxItems, entryList,
						itemCount);

				boolean isScan = db.isScanning(peerId);

				isLastpage = MediaDatabase.isLastPage(idText, null, maxItems, entryList,
						itemCount);

				JSONArray jArray = new JSONArray();

				int lenItem = entryList.size();
				for (int i = 0; i < lenItem; ++i) {
					MediaItem entry = entryList.get(i);
					JSONObject obj = new JSONObject();
					// filePath relies on the path ending with a separator followed by the file
					// name. Example: path "/docs/a.pdf" (11 chars) with file name "a.pdf" (5)
					// gives substring(0, 11 - 5 - 1 = 5), which is "/docs".
					obj.put("index", i + 1);
					obj.put("id", entry.getId());
					// Directory part of the full path, without the trailing separator
					obj.put("filePath", entry.getPath().substring(0,
							entry.getPath().length() - entry.getFileName().length() - 1));
					obj.put("modified", entry.getModifiedDate());
					obj.put("createdDate", entry.getCreatedDate());
					obj.put("name", entry.getFileName());
					obj.put("fileSize", entry.getSize());
					obj.put("mimeType", entry.getMimeType());

					// Here uri is always the URL-safe Base64 of the UTF-8 path. There is no
					// per-peer choice as in getFiles.
					obj.put(
							"uri",
							Base64
									.encodeBase64URLSafeString(entry.getPath()
											.getBytes("UTF-8")));

					jArray.put(obj);
				}

				// Get total count and status of first/last page
				jsonObject.put("files", jArray);
				// Page info is written field by field here rather than through putPageInfo. The
				// revisions reported are photo, video, music and mdb, not doc.
				jsonObject.put("totalCount", itemCount);
				jsonObject.put("isFirstpage", isFirstpage);
				jsonObject.put("isLastpage", isLastpage);
				jsonObject.put("mediaScan", isScan);
				jsonObject.put("photoRevision", db.getRevision(RevisionType.PHOTO, peerId)); //$NON-NLS-1$
				jsonObject.put("videoRevision", db.getRevision(RevisionType.VIDEO, peerId)); //$NON-NLS-1$
				jsonObject.put("musicRevision", db.getRevision(RevisionType.MUSIC, peerId)); //$NON-NLS-1$
				jsonObject.put("mdbRevision", db.getRevision(RevisionType.MDB, peerId)); //$NON-NLS-1$

				entryList.clear();
			}
		} catch (Exception e) {
			// Any failure, including a bad cast of the folder item, gives 500 with -7043A0.
			logger.error(e.getMessage(), e);
			jsonObject.put("result", "-7043A0"); //$NON-NLS-1$ //$NON-NLS-2$
			response.setContentLength(jsonObject.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, jsonObject, "application/json")
					.build();
		}

		try {
			String connection = request.getHeader("Connection"); //$NON-NLS-1$
			if ("close".equalsIgnoreCase(connection)) { //$NON-NLS-1$
				response.setContentLength(jsonObject.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("/media/doc/folders/{id}/files (end)");
		return Response.ok(jsonObject, "application/json").build();
	}

	/**
	 * Write HTTP Content-Length header, considering the "Connection" header
	 * value.
	 */
	public void setJsonContentLength(HttpServletRequest request, HttpServletResponse response,
			JSONObject jsonResult) {
		// Content-Length is the character length of the JSON text indented by 2, set only when the
		// Connection header equals "close" ignoring case. Any failure is logged and not passed to
		// the caller.
		try {
			String connection = request.getHeader("Connection"); //$NON-NLS-1$
			if ("close".equalsIgnoreCase(connection)) { //$NON-NLS-1$
				response.setContentLength(jsonResult.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}

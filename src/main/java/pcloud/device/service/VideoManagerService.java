/*
 * Serves the video library over REST: clip and folder listings, single-clip details, item lists
 * built from selection criteria, per-clip bookmarks and clip deletion, all read from or written to
 * the MediaDatabase instance chosen by the group id taken from each request. The listing handlers
 * share one flow: refuse the request if the shared folder changed, check parameters with
 * ClipQuery, fetch one page plus the total count, derive first- and last-page flags, and let
 * MediaJsonHelper add the paging fields. Deletion is routed on the PEER_ID header to the local
 * database, a direct peer or a relay. Before returning, most handlers call
 * setContentLengthIfClosing so that a client that sent "Connection: close" receives a
 * Content-Length header.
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
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import query.ClipQuery;
import link.util.http.ErrorResponse;
import pcloud.core.media.FolderItem;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaType;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.peer.PeerChecker;
import pcloud.db.MediaDatabase;
import pcloud.db.RevisionType;
import pcloud.device.service.response.MediaJsonHelper;

/**
 * The Class VideoManagerService.
 */
@Path("/media/video")
public class VideoManagerService {

	/** The logger. */
	private static Logger logger = LoggerFactory
			.getLogger(VideoManagerService.class);

	/**
	 * Gets the video clips.
	 * 
	 * @param hPeerID
	 *            the h peer id
	 * @param view
	 *            the view
	 * @param id
	 *            the id
	 * @param maxItems
	 *            the max items
	 * @param jumpIndex
	 *            the jump index
	 * @param search
	 *            the search
	 * @param forceRefresh
	 *            the force refresh
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @return the video clips
	 */
	@Path("/clips")
	@GET
	@Produces("application/json")
	public Response getVideoClips(@HeaderParam(value = "PEER_ID") String hPeerID,
																@QueryParam("sort") String view,
																@QueryParam("id") String id,
																@QueryParam("maxItems") int maxItems,
																@QueryParam("jumpIndex") String jumpIndex,
																@QueryParam("search") String search,
																@QueryParam("forceRefresh") String forceRefresh,
																@Context HttpServletRequest request,
																@Context HttpServletResponse response){

		logger.info("/media/video/clips (start)");
		// The group id selects the MediaDatabase instance used below, so every query in this
		// handler is scoped to the caller's group.
		String groupId = AllSharePlayClient.getGroupId(request);
		String xSource = request.getHeader("X-Source");
		// Matching is exact and case-sensitive on either of the two X-Source values. The flag only
		// changes how putVideoItem builds each clip.
		boolean isHomeSync = (( xSource != null) && (xSource.equals("HomeSync") ||xSource.equals("SamsungLink")));	
		JSONObject json = null;  
		
		// Clip listings default to RECENT, while both folder endpoints default to ATOZ.
		if( view == null || view.isEmpty())
			view = "RECENT";
		response.setCharacterEncoding("UTF-8");
		// This check runs before parameter validation, so a changed shared folder returns its own
		// error code with 400 even when the parameters are also bad.
		boolean isFolderChanged = AllSharePlayClient.isSharedFolderChanged(groupId);

		if (isFolderChanged) {
			logger.error("Shared folder changed");
			return MediaJsonHelper.buildJsonResponse("-704351", HttpServletResponse.SC_BAD_REQUEST, request, response);
		}

		// validateParams returns "OK" or an error code, and that code goes back to the client as
		// the result. A missing maxItems query parameter arrives as 0, because JAX-RS fills an
		// absent primitive int with its default.
		String result = ClipQuery.validateParams("clips", maxItems, view, jumpIndex, search, null);
		if( result.equalsIgnoreCase("OK") == false) {
			logger.error("Prameter error : " + result);
			return MediaJsonHelper.buildJsonResponse(result, HttpServletResponse.SC_BAD_REQUEST, request, response);
		}
		
		// Null or empty id, jumpIndex and search are turned into "" so the database and paging
		// calls never receive null for them.
		if( id == null || id.isEmpty()) {
			id = "";
		}
		if(jumpIndex == null || jumpIndex.isEmpty()) {
			jumpIndex = "";
		} else {
			// A non-empty jumpIndex forces ATOZ order after validation has already passed. For
			// example, sort=RECENT&jumpIndex=M validates as RECENT but runs as ATOZ, and
			// sortReverse and sortby below are both taken from ATOZ.
			view = "ATOZ";
		}

		if( search == null || search.isEmpty()) {
			search = "";
		}
		
		logger.debug("view       : " + view);
		logger.debug("id\t        : " + id);
		logger.debug("maxItems   : " + maxItems);
		logger.debug("jumpIndex  : " + jumpIndex);
		logger.debug("search     : " + search);
		
		try {
			// The sort direction and the sort column both come from the final view. The false
			// passed here selects clip ordering, while the folder listing passes true.
			boolean sortReverse = ClipQuery.isDescending(view);
			String sortby = ClipQuery.getSortOrder(view, false);
			
			MediaDatabase db = MediaDatabase.getInstance(groupId);
			// One page is fetched, positioned by id and jumpIndex and capped by maxItems. The
			// count on the next line ignores paging, so the two results together decide the first-
			// and last-page flags.
			List<MediaItem> clips = db.getItems(MediaType.VIDEO, hPeerID, search, null, sortby, sortReverse, id, jumpIndex, maxItems);
			
			int totalCount = db.countItems(MediaType.VIDEO, hPeerID, search, null);
			boolean isScanning = db.isScanning(hPeerID);
			boolean isFirstpage = MediaDatabase.isFirstPage(id,null,maxItems, clips, totalCount );
			boolean isLastpage = MediaDatabase.isLastPage(id,null,maxItems, clips, totalCount);
			
			JSONObject rootOfclips = new JSONObject();
			JSONArray clipJsonArray = new JSONArray();
			int videoArrSize = clips.size();
			for(int i=0; i < videoArrSize; i++){
				
				MediaItem video = clips.get(i);
				
				JSONObject clip = new JSONObject();					
				// putVideoItem's return value replaces clip, and i is the clip's position within
				// this page.
				clip = MediaJsonHelper.putVideoItem(i, clip, isHomeSync, video);
				
				// With no PEER_ID header, the listing covers every peer, so each clip gets a
				// peerIds array naming the peers that hold it. With a peer given, the array is
				// left out.
				if((hPeerID == null) || hPeerID.isEmpty()) {
					JSONArray jPeerId = new JSONArray();
					List<String> pIds = video.getPeerIds();
					for( String peerid : pIds) {
						jPeerId.put(peerid);
					}
					clip.put("peerIds", jPeerId);
				}						
				clipJsonArray.put(clip);
			}
			rootOfclips.put("clips", clipJsonArray);
			
			// putPageInfo's return value becomes the response object, so docRevision must be added
			// to that returned object, not to rootOfclips.
			json = MediaJsonHelper.putPageInfo(db, rootOfclips, totalCount, isFirstpage, isLastpage, isScanning, hPeerID);
			json.put("docRevision", db.getRevision(RevisionType.VIDEO, hPeerID) );
			
			// The page list is emptied only after it has been serialized into clipJsonArray.
			clips.clear();
			
			setContentLengthIfClosing(request, response, json);
			logger.info("/media/video/clips (end)");
		}catch( Exception ex){
			logger.error(ex.getMessage(), ex);
			return MediaJsonHelper.buildJsonResponse("-7043C0", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, response);
		}		
		return Response.ok(json, "application/json").build();
	}	

	/**
	 * Gets the video clip.
	 * 
	 * @param hPeerID
	 *            the h peer id
	 * @param id
	 *            the id
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @return the video clip
	 */
	@Path("/clips/{id}")
	@GET
	@Produces("application/json")
	public Response getVideoClip(@HeaderParam(value = "PEER_ID") String hPeerID,
												 @PathParam("id") String id,
												 @Context HttpServletRequest request,
												 @Context HttpServletResponse response) {

	  logger.info("VideoContentsManager getVideoClips/{id} Start");
	  String groupId = AllSharePlayClient.getGroupId( request );

	  JSONObject json = new JSONObject();

	  // Only a non-empty id is looked up. Otherwise the else branch answers 400 with an error
	  // code.
	  if (id != null && !id.isEmpty()) {
		  
	  response.setCharacterEncoding("UTF-8");
	    
		try {
			MediaDatabase db = MediaDatabase.getInstance( groupId );		
		    // The lookup is scoped to the PEER_ID header. If no item matches, json stays empty and
		    // the client still gets 200 with {}.
		    MediaItem m = (MediaItem) db.getItem(MediaType.VIDEO, hPeerID, id); 
		    if( m != null ){
		    	json.put("title", m.getTitle());
		    	json.put("createdDate", m.getCreatedDate());
		    	json.put("recordedDate", m.getRecordedDate());
		    	json.put("duration", m.getDuration());
		    	json.put("size", m.getSize());
		    	json.put("thumbnail", m.getThumbnail());
		    	json.put("uri", m.getUri());
		    	// mtime repeats the recorded date, and displayName (two lines down) repeats the
		    	// title.
		    	json.put("mtime", m.getRecordedDate());
		    	json.put("mime_type",m.getMimeType());
		    	json.put("displayName",m.getTitle());
		    	json.put("resolution",m.getResolution());
		    	json.put("bookmark",m.getBookmark());
		    	json.put("fileName",m.getFileName());	    
		    	
		    	// The caption type is dereferenced directly, so a null value throws and ends in
		    	// the generic catch as 500. An empty type means the item has no caption, and
		    	// captionInfo is left out.
		    	if( !(m.getCaptionType()).isEmpty()){
		    		JSONObject caption = new JSONObject();
		    		caption.put("captionType", m.getCaptionType());
		    		caption.put("captionURL", m.getCaptionUrl());
		    		// The comparison ignores case, and only "sub" captions carry the extra
		    		// captionSubIdxURL.
		    		if( (m.getCaptionType()).equalsIgnoreCase("sub")){
		    			caption.put("captionSubIdxURL",m.getCaptionSubIdxUrl());
		    		}
			    	json.put("captionInfo", caption);
		    	}
		    }
		} catch (JSONException jex) {
			// Both catch blocks produce the same 500 body. They differ only in what they log.
			logger.error("***** getVideoClips/{id}: " + "JSONException" );
			json.put("result", "-7043C0");
			setContentLengthIfClosing(request, response, json);
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
		} catch (Exception e) {
			logger.error("***** getVideoClips/{id}: " + e.getMessage() );
			json.put("result", "-7043C0");
			setContentLengthIfClosing(request, response, json);
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
	    }
	  } else {
		logger.error("***** getVideoClips/{id}: " + "id is invalid");
	    json.put("result", "-6043C0");
	    setContentLengthIfClosing(request, response, json);
		return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
	  }

	  setContentLengthIfClosing(request, response, json);
	  logger.debug("VideoContentsManager getVideoClips/{id} End");
	  return Response.ok(json, "application/json").build();
	}	
	
	/**
	 * Delete clips by id.
	 * 
	 * @param hPeerID
	 *            the h peer id
	 * @param ijson
	 *            the ijson
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @return the response
	 */
	@Path("/clips/delete")
	@POST
	@Produces("application/json")
	public Response deleteClipsById( @HeaderParam(value = "PEER_ID") String hPeerID, 
												   JSONObject ijson, 
												   @Context HttpServletRequest request,
												   @Context HttpServletResponse response) {
		
		logger.info("/clips/delete (start)");	
		String groupId = AllSharePlayClient.getGroupId( request );
		response.setCharacterEncoding("UTF-8");
		JSONObject json = new JSONObject();
	
		// There are three routes. A missing header or the local peer id deletes here, a direct
		// peer is asked to delete on its side, and any other peer is reached through a relay.
		if(hPeerID ==null || hPeerID.equals(AllSharePlayClient.getLocalPeerId())){
			
			String result = "OK";
			
				// With a view given, FOLDER is rewritten to CLIP plus isFolderView "true", and
				// status and items are not checked. Any other view needs both status and items.
				// Without a view, no field is checked here and the view defaults to CLIP below.
				if( ijson.isNull("view") == false){
					if( ijson.getString("view").equals("FOLDER")){  //for Delete Operation of Clips for FolderView
						ijson.remove("view");
						ijson.put("view", "CLIP");
						ijson.put("isFolderView", "true");
					}
					else if( (ijson.isNull("status") == false) && (ijson.isNull("items")==false)){					
						// The status check is case-sensitive here, unlike the item-list endpoint,
						// which ignores case.
						if( ijson.getString("status").equals("INCLUDE") || ijson.getString("status").equals("EXCLUDE")){ 
						}else{
							logger.error("/device/media/video/clips/delete Invalid status");
							result = "-6043D2" ;	
						}
					}else{
						logger.error("/device/media/video/clips/delete Mandatory Parameter Error");
						result = "-6043D1";
					}				
				}
				
				// Validation failures end here with 400 before the database is touched.
				if( result.equals("OK") == false){
					json.put("result", result);
					setContentLengthIfClosing(request, response, json);
					return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
				}
				

				boolean filePermanentRemove = false;
				try{
					// A present but non-boolean inRecycleBin is swallowed by the empty catch, and
					// filePermanentRemove stays false.
					if(!ijson.isNull("inRecycleBin"))
						filePermanentRemove = ijson.getBoolean("inRecycleBin");
				}catch( Exception ex){
				}
				
				// arrUpdated is passed in for collectExistingFiles to use. arrUndeleted is
				// replaced by that call's return value, so it stays the empty initial list if the
				// call throws.
				List<File> arrUpdated = new ArrayList<File>();
				List<File> arrUndeleted = new ArrayList<File>();
				try{
					MediaDatabase db = MediaDatabase.getInstance( groupId );

					// The CLIP default is added only after validation, so a request without a view
					// is matched as clips with no status or items check.
					if(ijson.isNull("view")) ijson.put("view", "CLIP");
					List<File> items = db.findItems(hPeerID, ijson);
					// If nothing matches the selection, the answer is 406 rather than 200, so an
					// empty delete is reported to the client.
					if( items.size() == 0){
						JSONObject error = new JSONObject();
						error.put("result", "-7043D1");
						setContentLengthIfClosing(request, response, error);
						return ErrorResponse.create(Status.NOT_ACCEPTABLE, error, "application/json" ).build();
					}
					
					arrUndeleted = MediaJsonHelper.collectExistingFiles(items, arrUpdated, groupId, filePermanentRemove);
					items.clear();
					// Throwing here sends partial failures through the same catch as real errors.
					// For example, with 3 files left undeleted, the body names the first file and
					// gives numOfUndeleted 3. Any other exception reports "" and 0.
					if( arrUndeleted.size() > 0)
						throw new Exception("undeleted files");
				}catch( Exception ex ){
					logger.error("deleteClipsById Exception");
					json.put("result", "-705321");
					if( arrUndeleted.size() > 0) {
						json.put("fileName", arrUndeleted.get(0).getName());  
						json.put("numOfUndeleted", arrUndeleted.size());
					} else {
						json.put("fileName", "");  
						json.put("numOfUndeleted", 0);							
					}
					setContentLengthIfClosing(request, response, json);
					return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
				}

				json.put("result", "OK");
				
				// This inlines the same Connection: close length logic as
				// setContentLengthIfClosing for the success body.
				try {
					if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
						response.setContentLength(json.toString(2).length());
					}
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}	

				logger.info("deleteSongs : End of Update DB ");
			}else if(PeerChecker.isDirectPeer(hPeerID)){
				try {
					MediaDatabase db = MediaDatabase.getInstance( groupId );
					request.getRequestURI();
					json = db.deleteOnPeer(hPeerID, ijson,"CLIP");
					if(!("OK".equals(json.getString("result")))){
						return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json" ).build();
					}			
				} catch (Exception e) {
					logger.error(e.getMessage());
					return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, new JSONObject(), "application/json" ).build();
				}			
			}else{				
				try {
					MediaDatabase db = MediaDatabase.getInstance( groupId );
		            // The request URI is passed as cKey to relayDelete. Whatever JSON comes back
		            // is returned with 200, because only exceptions are mapped to 500 on this
		            // route.
		            String cKey = request.getRequestURI();
		            json = db.relayDelete(hPeerID, ijson, cKey, "CLIP");
				} catch (Exception e) {
					logger.error(e.getMessage());
					return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, new JSONObject(), "application/json" ).build();
				}	
				
			}
		// Neither peer route sets Content-Length, even when the connection is closing.
		return Response.ok(json).build();
	}

	/**
	 * Gets the video clips item list.
	 * 
	 * @param hPeerID
	 *            the h peer id
	 * @param jData
	 *            the j data
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @return the video clips item list
	 */
	@Path("/clips/itemList")
	@POST
	@Produces("application/json")
	public Response getVideoClipsItemList( @HeaderParam(value = "PEER_ID") String hPeerID,
																		String jData,
																		@Context HttpServletRequest request,
																		@Context HttpServletResponse response) {
		logger.info("VideoManagerService getVideoClipsItemList Start");
		String groupId = AllSharePlayClient.getGroupId( request );
		JSONObject json = new JSONObject();
		JSONObject jsonObjItems = null;
		MediaDatabase db = null;
		
		try {
			// An empty or missing body gets 400 before any parsing. A body that is not JSON, or
			// that lacks an "items" object, throws JSONException and gets 500 from the catch
			// below.
			if (jData == null || "".equals(jData)) {
				logger.error("jData is Empty");
		json.put("result", "-6083A0");
		setContentLengthIfClosing(request, response, json);
		return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json" ).build();
			}
			
			JSONObject jObject = new JSONObject(jData);
			jsonObjItems = jObject.getJSONObject("items");
						
			String result = "OK";
			// view, depth1, depth1.status and depth1.items are all required. If any of them is
			// missing, the other checks are skipped.
			if( (jsonObjItems.isNull("view") == true) || (jsonObjItems.isNull("depth1") == true)
					|| (jsonObjItems.getJSONObject("depth1").isNull("status") == true)
					|| (jsonObjItems.getJSONObject("depth1").isNull("items") == true)) {
				logger.error("view, depth1 and device are mandatory Parameter.");
				result = "-6083A1";	
			} else if ((jsonObjItems.getJSONObject("depth1").getString("status")
											.equalsIgnoreCase("EXCLUDE") == false) && 
						(jsonObjItems.getJSONObject("depth1").getString("status")
											.equalsIgnoreCase("INCLUDE") == false)){	
				logger.error("status of depth1 is invalid");
				result = "-6083A0" ;	
			}else if((jsonObjItems.getString("view").equalsIgnoreCase("CLIP") ==false)&&(jsonObjItems.getString("view").equalsIgnoreCase("FOLDER")==false)){
				logger.error("status of depth1 is invalid");
				result = "-6083A0" ;	
			} else{
				try{
					// The value is fetched only to confirm that depth1.items is a JSON array. The
					// result is discarded, and a wrong type is reported with its own code.
					jsonObjItems.getJSONObject("depth1").getJSONArray("items");
				}catch(JSONException jx){
					logger.error("items is not JSONArray type");
					result = "-7083A0";
				}
			}
			
			if( result.equals("OK") == false){
				json.put("result", result);
				setContentLengthIfClosing(request, response, json);
				return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json" ).build();
			}
			
			// A FOLDER view is rewritten as CLIP with a boolean isFolderView flag before
			// findItems, so the database always receives a clip view.
			if( jsonObjItems.getString("view").equals("FOLDER")){
				jsonObjItems.remove("view");
				jsonObjItems.put("view", "CLIP");
				jsonObjItems.put("isFolderView", true);
			}
			
			JSONArray arrClips = new JSONArray();
			db = MediaDatabase.getInstance(groupId);
			// Every result is cast to MediaItem in the loop, so findItems must return media items
			// for this selection.
			List<MediaItem> clips = db.findItems(hPeerID, jsonObjItems);

			for (int i = 0; i < clips.size(); i++) {
				MediaItem item = (MediaItem) clips.get(i);
				JSONObject clip = new JSONObject();

				clip.put("mime_type", item.getMimeType());
				clip.put("title", item.getTitle());
				clip.put("resolution", item.getResolution());
				clip.put("duration", item.getDuration());
				clip.put("size", item.getSize());
				clip.put("thumbnail", item.getThumbnail());
				// contentUrl is the stored uri with a leading "/" added. For example, a uri of
				// "media/v/1" becomes "/media/v/1".
				clip.put("contentUrl", "/" + item.getUri());
				clip.put("date", item.getRecordedDate());

				if (!(item.getCaptionType()).isEmpty()) { // caption

					JSONObject caption = new JSONObject();
					caption.put("captionType", item.getCaptionType());
					caption.put("captionURL", item.getCaptionUrl());

					if ((item.getCaptionType()).equalsIgnoreCase("sub")) {
						caption.put("captionSubIdxURL", item.getCaptionSubIdxUrl());
					}
					clip.put("captionInfo", caption);
				}

				arrClips.put(clip);
			}
			json.put("itemList", arrClips);

			clips.clear();
		}
		catch (JSONException jex) {
			// JSONException and NullPointerException both map to the same 500 code. No other
			// exception type is caught in this handler.
			json.put("result", "-7083A0");
			setContentLengthIfClosing(request, response, json);
		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json" ).build();
		}
		catch (NullPointerException jex) {
			json.put("result", "-7083A0");
			setContentLengthIfClosing(request, response, json);
		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json" ).build();
		}
		
		logger.debug("VideoManagerService getVideoClipsItemList End");
		return Response.ok(json, "application/json").build();
	}
	
	/**
	 * Sets the bookmark.
	 * 
	 * @param id
	 *            the id
	 * @param seconds
	 *            the seconds
	 * @param request
	 *            the request
	 * @return the response
	 */
	@PUT
	@Path("/clips/bookmark/{id}/{seconds}")
	@Produces("application/json")
	public Response setBookmark( @PathParam("id") String id, 
															@PathParam("seconds") long seconds,
															@Context HttpServletRequest request) {
		logger.info("PUT:/clips/bookmark");	
		String groupId = AllSharePlayClient.getGroupId( request );
		
		// The id must be non-empty and seconds must be zero or more. A negative value such as -5
		// gets a bare 400 with no JSON body.
		if( id != null && !id.isEmpty() && seconds >= 0 ){
			try{
				MediaDatabase db = MediaDatabase.getInstance( groupId );
				// The bookmark is keyed only by id, with no peer scope, and commit follows in the
				// same try block. A failure in either call gives a bare 500.
				db.setBookmark(id, seconds);
				db.commit();
			}catch( Exception ex ){
		    	return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();			    	
			}	
		}else{
	    	return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();			    	
		}
		return Response.ok().build();
	}
	
	/**
	 * Gets the bookmark info.
	 * 
	 * @param hPeerID
	 *            the h peer id
	 * @param ijson
	 *            the ijson
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @return the bookmark info
	 */
	@POST
	@Path("/clips/bookmark")
	@Produces("application/json")
	public Response getBookmarkInfo( @HeaderParam(value = "PEER_ID") String hPeerID, 
																JSONObject ijson,
																@Context HttpServletRequest request,
																@Context HttpServletResponse response) {
		logger.info("POST /media/video/clips/bookmark (start)");	
		String groupId = AllSharePlayClient.getGroupId( request );

		// json is the request body itself, not a copy. It is read for its items array, and the
		// reply is built in a new object.
		JSONObject json = ijson;
		if( json.has("items")){
			try{
				JSONArray arr = new JSONArray();
				JSONArray ids = json.getJSONArray("items");
				// Each requested id produces exactly one entry, in request order. An id with no
				// matching item reports bookmark 0, so ["a","b"] with only "a" stored at 42 gives
				// [{a,42},{b,0}].
				for(int i=0; i < ids.length(); i++){
					long bookmark = 0;
					String id = ids.getString(i);
					
					// The database instance is looked up again for each id, and each lookup is
					// scoped to the PEER_ID header.
					MediaItem m = (MediaItem) MediaDatabase.getInstance(groupId).getItem(MediaType.VIDEO, hPeerID, id); 
					if( m != null ){
						bookmark = m.getBookmark();
					}
					
					JSONObject o = new JSONObject();
					o.put("id",id);
					o.put("bookmark", bookmark);
					arr.put(o);
				}
				
				JSONObject bookmarks = new JSONObject();
				bookmarks.put("bookmarks", arr);
				setContentLengthIfClosing(request, response, bookmarks);
				return Response.ok(bookmarks, "application/json").build();
						
			}catch( Exception ex ){
				logger.error(ex.getMessage());
		    	return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();			    	
			}	
		}else{
	    	return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();			    	
		}
	}	
	
	/**
	 * Gets the view folder.
	 * 
	 * @param hPeerID
	 *            the h peer id
	 * @param view
	 *            the view
	 * @param id
	 *            the id
	 * @param maxItems
	 *            the max items
	 * @param search
	 *            the search
	 * @param forceRefresh
	 *            the force refresh
	 * @param maxThumbnails
	 *            the max thumbnails
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @return the view folder
	 */
	@Path("/folders")
	@GET
	@Produces("application/json")
	public Response getViewFolder( @HeaderParam(value = "PEER_ID") String hPeerID,
																@QueryParam("sort") String view,
																@QueryParam("id") String id,
																@QueryParam("maxItems") int maxItems,
																@QueryParam("search") String search,
																@QueryParam("forceRefresh") String forceRefresh,
																@QueryParam("maxThumbnails") int maxThumbnails,
																@Context HttpServletRequest request,
																@Context HttpServletResponse response) {

		logger.info("/media/video/folders (start)");
		
		String groupId = AllSharePlayClient.getGroupId( request );
		response.setCharacterEncoding("UTF-8");	
		JSONObject json = null;
		
		// Unlike the clip listing, this endpoint builds the shared-folder error body itself and
		// checks it before applying the default view.
		boolean isFolderChanged = AllSharePlayClient.isSharedFolderChanged(groupId);

		if (isFolderChanged) {
			JSONObject error = new JSONObject();
			logger.error("Shared folder changed");
			error.put("result", "-704351");
			setContentLengthIfClosing(request, response, error);
			return ErrorResponse.create(Status.BAD_REQUEST, error, "application/json").build();
		}		
		
		if( view == null || view.isEmpty())
			view = "ATOZ";
		json = new JSONObject();
		
		// Folder listings take no jumpIndex, so null is validated and later passed as the jump
		// position.
		String result = ClipQuery.validateParams("clips", maxItems, view, null, search, null);
		if( result.equalsIgnoreCase("OK") == false) {
			logger.error("Prameter error : " + result);
			return MediaJsonHelper.buildJsonResponse(result, HttpServletResponse.SC_BAD_REQUEST, request, response);
		}		
		
		// A missing or non-positive maxThumbnails becomes 1, so each folder returns at least one
		// thumbnail slot.
		if( maxThumbnails <= 0)
			maxThumbnails = 1;
		if( search == null || search.isEmpty())
			search = "";
		if( id == null || id.isEmpty())
			id = "";
		
		logger.debug("view       : " + view);
		logger.debug("id         : " + id);
		logger.debug("maxItems   : " + maxItems);
		logger.debug("maxThumbnails	: " + maxThumbnails);
		logger.debug("search     : " + search);
		
		try{
			boolean sortReverse = ClipQuery.isDescending(view);
			// true selects folder ordering for the sort column, unlike the false used for clip
			// listings.
			String sortby = ClipQuery.getSortOrder(view, true);
			
			MediaDatabase db = MediaDatabase.getInstance( groupId );
			List<FolderItem> folders = db.getItems(MediaType.VIDEO_FOLDER, hPeerID, search, null, sortby, sortReverse, id, null, maxItems);			
			int totalCount = db.countItems(MediaType.VIDEO_FOLDER, hPeerID, search, null);
			// totalVideoCount is reported as its own field. Paging uses totalCount, the number of
			// matching folders.
			int totalVideoCount = db.getTotalContentCount(MediaType.VIDEO_FOLDER, hPeerID, search, null, true);
			
			boolean isScanning = db.isScanning(hPeerID);
			boolean isFirstpage = MediaDatabase.isFirstPage(id, null, maxItems, folders, totalCount);
			boolean isLastpage = MediaDatabase.isLastPage(id, null, maxItems, folders, totalCount);
			
			JSONArray folderArray = new JSONArray();
			int folderArrSize = folders.size();
			for(int i=0; i < folderArrSize; i++){
				
				FolderItem folder = folders.get(i);
				JSONObject f = new JSONObject();
				// index is the folder's position within this page, starting at 0, not its position
				// in the whole list.
				f.put("index", i);
				f.put("id",folder.getId());
				f.put("createdDate",folder.getCreatedDate());
				f.put("name",folder.getName());
				f.put("modified",folder.getModifiedDate());
				f.put("numOfVideos",folder.getNumOfVideos());
				f.put("path",folder.getPath());
				// getThumbnailUris is capped by maxThumbnails, which is at least 1 here.
				f.put("thumbnailUris",folder.getThumbnailUris(maxThumbnails));
				folderArray.put(f);
			}
			json.put("folders", folderArray);
			json.put("totalVideoCount",totalVideoCount);
			// putPageInfo's return replaces json, so folders and totalVideoCount must be put
			// before this call.
			json = MediaJsonHelper.putPageInfo(db, json, totalCount, isFirstpage , isLastpage , isScanning, hPeerID );
			folders.clear();
		}catch (JSONException jex){
			logger.error(jex.getMessage(), jex);
			// Both error paths set Content-Length whether or not the connection is closing.
			json.put("result", "-7043C0");
			response.setContentLength(json.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
		}catch( Exception ex){
			logger.error(ex.getMessage(), ex);
			json.put("result", "-7043C0");
			response.setContentLength(json.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
		}
		
		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(json.toString(2).length());
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}	
		
		logger.info("/media/video/folders (end)");
		return Response.ok(json, "application/json").build();
	}	

	/**
	 * Gets the folder clips.
	 * 
	 * @param hPeerID
	 *            the h peer id
	 * @param folderid
	 *            the folderid
	 * @param view
	 *            the view
	 * @param id
	 *            the id
	 * @param maxItems
	 *            the max items
	 * @param forceRefresh
	 *            the force refresh
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @return the folder clips
	 */
	@Path("/folders/{folderId}/clips")
	@GET
	@Produces("application/json")
	public Response getFolderClips( @HeaderParam(value = "PEER_ID") String hPeerID,
																@PathParam("folderId") String folderid,
																@QueryParam("sort") String view,
																@QueryParam("id") String id,
																@QueryParam("maxItems") int maxItems,
																@QueryParam("forceRefresh") String forceRefresh,
																@Context HttpServletRequest request,
																@Context HttpServletResponse response) {

		logger.info("/media/video/folders/{id}/clips (start)");
		
		String groupId = AllSharePlayClient.getGroupId( request );
		String xSource = request.getHeader("X-Source");
		boolean isHomeSync = (( xSource != null) && (xSource.equals("HomeSync") ||xSource.equals("SamsungLink")));		
		JSONObject json = null;

		if( view == null || view.isEmpty())
			view = "ATOZ";
		
		response.setCharacterEncoding("UTF-8");
		
		boolean isFolderChanged = AllSharePlayClient.isSharedFolderChanged(groupId);

		if (isFolderChanged) {
			JSONObject error = new JSONObject();
			logger.error("Shared folder changed");
			error.put("result", "-704351");
			setContentLengthIfClosing(request, response, error);
			return ErrorResponse.create(Status.BAD_REQUEST, error, "application/json").build();
		}
		
		json = new JSONObject();
		// Folder clips are not searched, so search and jumpIndex are validated as null.
		String result = ClipQuery.validateParams("clips", maxItems, view, null, null, null);
		if( result.equalsIgnoreCase("OK") == false) {
			logger.error("Prameter error : " + result);
			return MediaJsonHelper.buildJsonResponse(result, HttpServletResponse.SC_BAD_REQUEST, request, response);
		}		
		
		if( id == null || id.isEmpty())
			id = "";
		
		logger.debug("view       : " + view);
		logger.debug("id         : " + id);
		logger.debug("maxItems   : " + maxItems);
		
		try {
			boolean sortReverse = ClipQuery.isDescending(view);
			String sortby = ClipQuery.getSortOrder(view,false);
			MediaDatabase db = MediaDatabase.getInstance( groupId );		

			// If no folder matches folderid for this peer, json stays empty and the client gets
			// 200 with {}.
			FolderItem folder =(FolderItem) db.getItem(MediaType.VIDEO_FOLDER, hPeerID, folderid);
			if( folder != null ){
				// The folder pages its own clips using the same id cursor and maxItems. Its clip
				// count on the next line feeds the same first- and last-page calculation as the
				// top-level listing.
				List<MediaItem> clips = folder.getClips(sortby, sortReverse, id, null, maxItems, false, null, false);
				int totalCount = folder.getClipCount(false, null);
				
				boolean isFirstpage = MediaDatabase.isFirstPage(id,null,maxItems, clips, totalCount );
				boolean isLastpage = MediaDatabase.isLastPage(id,null,maxItems, clips, totalCount);
				boolean isScanning = db.isScanning(hPeerID);
				
				JSONArray c = new JSONArray();
				int videoArrSize = clips.size();
				for(int i=0; i < videoArrSize; i++){
					
					MediaItem video = clips.get(i);
					
					// Each clip is written into a fresh object, and i is its position within the
					// page.
					c.put( MediaJsonHelper.putVideoItem(i, new JSONObject(), isHomeSync, video));
				}

				json.put("clips", c);			
				json = MediaJsonHelper.putPageInfo(db, json,totalCount, isFirstpage, isLastpage, isScanning, hPeerID );
				clips.clear();
			}
		}catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			json.put("result", "-7043C0");
			response.setContentLength(json.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
		}

		try {
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(json.toString(2).length());
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}	
		
		logger.info("/media/video/folders/{id}/clips (end)");
		return Response.ok(json, "application/json").build();
	}	
	 
	/**
	 * Sets the content length if closing.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param result
	 *            the result
	 */
	private static void setContentLengthIfClosing(HttpServletRequest request, HttpServletResponse response,
																JSONObject result) {
		try {
			// The length is set only when the request's Connection header equals "close", ignoring
			// case. Otherwise the response is left without an explicit length.
			if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				// The length is that of the two-space-indented serialization of result, so callers
				// pass the same object they return as the entity. Any failure is only logged and
				// never changes the response.
				response.setContentLength(result.toString(2).length());
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
}

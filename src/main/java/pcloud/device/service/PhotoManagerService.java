/*
 * Serves JSON endpoints under /media/photo that list, describe, select and delete image entries in
 * the media database chosen by the request's group id. Each listing handler first rejects the
 * request if the shared folders changed. It then checks and normalises the query parameters, reads
 * a page of items plus a total count from MediaDatabase, and builds one JSONObject with per-item
 * fields and page info. The POST handlers check a JSON selection and rewrite a FOLDER view to
 * IMAGE with an isFolderView flag. They then pass it to the database, a peer or a helper. Error
 * bodies carry a result code; on success Content-Length is set only when the client sent
 * Connection: close.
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

import query.ClipQuery;
import pcloud.core.media.FolderItem;
import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaType;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.peer.PeerChecker;
import pcloud.core.request.JsonRequestHandler;
import pcloud.db.MediaDatabase;
import pcloud.db.RevisionType;
import pcloud.device.service.response.MediaJsonHelper;
import link.util.http.ErrorResponse;
import link.util.date.DateFormatter;

/**
 * Every route sits under /media/photo. Each call builds its own JSONObject, so the static logger
 * is the only state the class holds.
 */
@Path("/media/photo")
public class PhotoManagerService {
    private static Logger logger = LoggerFactory.getLogger(PhotoManagerService.class);

    /**
     * Returns one page of image entries, with optional search, sort and paging by last id or jump
     * index. The body holds an images array, page flags from MediaJsonHelper.putPageInfo, and the
     * photo revision for the peer.
     */
    @GET
	@Produces("application/json")
@Path("/images") 
public Response getPhotoImages(@HeaderParam("PEER_ID") String sPeerId, @QueryParam("sort") String sSortType, @QueryParam("id") String sLastId, @QueryParam("jumpIndex") String sJumpId, @QueryParam("maxItems") int _nMaxItems, @QueryParam("search") String search, @QueryParam("forceRefresh") String forceRefresh, @QueryParam("Queue") String queue,  @QueryParam("isPersonal") boolean isRatingQuery, @Context HttpServletRequest request, @Context HttpServletResponse response)
				
	{
   		
		logger.info("/media/photo/images (start)");
        

        // The group id chooses which MediaDatabase instance every later call in this method uses,
        // so all reads here come from one database.
        String sUUID = AllSharePlayClient.getGroupId(request);
        
        boolean isHomeSyncRequest = false;
        String sSource = request.getHeader("X-Source");
        // Only these two exact X-Source values turn on the extra Base64 filePath field in each
        // item. Any other value, or no header, leaves the field out.
        if(sSource != null && (sSource.equals("HomeSync") || sSource.equals("SamsungLink"))) {
        	isHomeSyncRequest = true;
        }
        
        // An empty sort falls back to RECENT before validation, so validateParams never sees a
        // null sort here.
        if(sSortType == null || sSortType.isEmpty()) {
        	sSortType = "RECENT";
        }
        
        response.setCharacterEncoding("UTF-8");
        
        /**
         * Sharing change
         */
        boolean isSharingChange = AllSharePlayClient.isSharedFolderChanged(sUUID);
        // This check runs before parameter validation. A changed share always gives 400 with this
        // fixed code, even when the other parameters are also bad.
        if(isSharingChange == true){
        		JSONObject json = new JSONObject();
        		String sResult = "-704351";
        		logger.error("Shared folder changed");
        		json.put("result", sResult);
        		setJsonContentLength(request, response, json);
        		return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
        }
        
        JSONObject json = new JSONObject();        
		
        /**
         * Parameter check(required)
         */
		String sResult = ClipQuery.validateParams("images", _nMaxItems, sSortType, null, search, null);
		// validateParams returns "OK" or an error code, which is sent back as result. The log
		// text names -6043A0 whatever code was returned.
		if(!sResult.equals("OK")){
			// On a bad parameter the body holds only the result code. Content-Length is set from
			// the two-space-indented text, whatever the Connection header says.
			json.put("result", sResult); 
    		logger.error("Prameter error : -6043A0");
    		response.setContentLength(json.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
		}     
		
		// A missing id becomes an empty string. The same value then goes to getItems and to the
		// isFirstPage and isLastPage checks.
		if(sLastId == null || sLastId.isEmpty()){
			sLastId = "";
		}
		
		if(search == null || search.isEmpty()) {
			search = "";
		}  
		
		///////////////// check for Query Parameter /////////////////
		logger.debug("view       : " + sSortType);
		logger.debug("id         : " + sLastId);		
		logger.debug("maxItems   : " + _nMaxItems);
		logger.debug("search     : " + search);
		logger.debug("isPersonal : " + isRatingQuery);
		
        try {
        	// The sort name yields both the direction flag and the order criteria. Passing false
        	// here differs from the folder listing, which passes true for the same sort name.
        	boolean bOrderBy = ClipQuery.isDescending(sSortType);
        	String sOrderByCriteria = ClipQuery.getSortOrder(sSortType, false);
        	MediaDatabase mediaDB = MediaDatabase.getInstance(sUUID);
        	List<MediaItem> arrayList = mediaDB.getItems(MediaType.IMAGE, sPeerId, search, null, sOrderByCriteria,bOrderBy, sLastId, sJumpId, _nMaxItems);
        	
        	// The total is counted with the same peer and search filter as the page, but with no
        	// paging. The first-page and last-page flags compare the page against it.
        	int totalCount = mediaDB.countItems(MediaType.IMAGE, sPeerId, search, null);
        	
    		JSONArray jArList = new JSONArray();
    		JSONObject jAr;
    		int count = arrayList.size();
    		for (int i = 0 ;i <count ; i++ ) {
    			MediaItem item = arrayList.get(i) ;
    			jAr = new JSONObject();  						

    			jAr.put("accIndex", item.getAccIndex());
    			jAr.put("id", item.getId());
    			jAr.put("uri", item.getUri());
    			jAr.put("thumbnailUri",item.getThumbnail());
    			jAr.put("createdDate", item.getCreatedDate());
    			// The index is i+1 and counts only within this page. A second page of 20 items
    			// again numbers them 1 to 20, not 21 to 40.
    			jAr.put("index", i+1);
    			jAr.put("recordedDate", DateFormatter.format(item.getRecordedDate())); 
   			    jAr.put("title", item.getTitle());   
    			long fileSize = item.getSize();
    			// The size goes out as a decimal string here, so 2048 bytes becomes "2048". The
    			// folder-image listing sends the same value as a number instead.
    			jAr.put("size", Long.toString(fileSize)); 
    			jAr.put("fileName", item.getFileName()); 
    			jAr.put("mtime", item.getModifiedDate());
    			jAr.put("orientation", item.getOrientation());
    			jAr.put("width", item.getWidth());
    			jAr.put("height", item.getHeight());
    			jAr.put("mimeType", item.getMimeType());
    			
    			if(isHomeSyncRequest == true) {
    				String filePath = item.getPath();
    				// The path is UTF-8 encoded into URL-safe Base64 with no padding. For example
    				// "/a" becomes "L2E", not "L2E=".
    				jAr.put("filePath", Base64.encodeBase64URLSafeString(filePath.getBytes("UTF-8")));
    			}
    			
    			// The peerIds array is added only when no PEER_ID header was sent. In that case
    			// the listing can span peers, so each item reports which peers hold it.
    			if(sPeerId == null || sPeerId.isEmpty()) {
    				JSONArray peers = new JSONArray();
    				List<String> peerList = item.getPeerIds();
    				for(String peerId : peerList) {
    					peers.put(peerId);
    				}
    				jAr.put("peerIds", peers);
    			}
    			jArList.put(jAr);	
    		}
    		json.put("images", jArList);

    		// putPageInfo returns the object to use from here on, so json is reassigned. Fields
    		// put after this line go on the returned object.
    		json = MediaJsonHelper.putPageInfo(mediaDB, json, totalCount, MediaDatabase.isFirstPage(sLastId, null, _nMaxItems, arrayList, totalCount) , MediaDatabase.isLastPage(sLastId, null,  _nMaxItems, arrayList, totalCount), mediaDB.isScanning(sPeerId), sPeerId);

    		// The docRevision is read for the PHOTO revision type and the same peer. It lets a
    		// client tell whether the photo set changed since its last fetch.
    		json.put("docRevision", mediaDB.getRevision(RevisionType.PHOTO, sPeerId));
    		
    		arrayList.clear();
        } catch (JSONException e) {
    		logger.error(e.getMessage(), e);
    		json.put("result", "-7043A0");
    		response.setContentLength(json.toString(2).length());
    		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
    	} catch (Exception e) {
    		logger.error(e.getMessage(), e);
    		json.put("result", "-7043A0");
    		response.setContentLength(json.toString(2).length());
    		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
    	}
    	
    	try {
    		// On success the length is set only for Connection: close. Otherwise the framework
    		// writes the entity as it sees fit.
    		if("close".equalsIgnoreCase(request.getHeader("Connection"))){	
    			response.setContentLength(json.toString(2).length());
    		}
    	}catch (Exception e) {	
    		logger.error(e.getMessage(), e);
    	}
    	
		logger.info("/media/photo/images (end)");
		return Response.ok(json, "application/json").build();
	}
	
    /**
     * Returns the metadata of one image by id. There is no shared-folder check and no
     * validateParams call in this method.
     */
    @GET
	@Produces("application/json")
    @Path("/images/{id}") 
	public Response getPhotoImage(@HeaderParam("PEER_ID") String sPeerId, @PathParam("id") String sId, @Context HttpServletRequest request, @Context HttpServletResponse response)
				
	{
		logger.info("PhotoManagerService getPhotoImages/{id} Start");	
        
        String sUUID = AllSharePlayClient.getGroupId(request);        
        JSONObject json = new JSONObject();
        
        // Only an empty or missing id is rejected here. Any other string goes to the database as
        // it is.
        if(sId == null || sId.isEmpty()){
    		logger.error("***** getPhotoImages: id is invalid");
  		    json.put("result", "-6043A0");
  		    response.setContentLength(json.toString(2).length());
  		    return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
        }
        
        response.setCharacterEncoding("UTF-8");
        
		try {
			MediaDatabase mediaDB = MediaDatabase.getInstance(sUUID);
			// When no image matches the id, item is null. The method then still answers 200, with
			// an empty JSON object.
			MediaItem item = (MediaItem) mediaDB.getItem(MediaType.IMAGE, sPeerId, sId);
            if(item != null){
              json.put("mime_type", item.getMimeType());
  			  json.put("title", item.getTitle());
  			  json.put("size", item.getSize());
  			  json.put("date", item.getModifiedDate());
  			  json.put("resolution", item.getResolution());
  			  json.put("thumbnail", item.getThumbnail());
  			  json.put("fileName", item.getFileName());
  			  json.put("orientation", item.getOrientation());
            }
		} catch (JSONException e) {
    		logger.error("***** getPhotoImages: JSONException");
    		json.put("result", "-7043A0");
    		response.setContentLength(json.toString(2).length());
    		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
    	} catch (Exception e) {
    		logger.error("***** getPhotoImages: " + e.getMessage()); 
    		json.put("result", "-7043A0");
    		response.setContentLength(json.toString(2).length());
    		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
    	}
		
		logger.info("PhotoManagerService getPhotoImages/{id} End");
		
		try {
		   if("close".equalsIgnoreCase(request.getHeader("Connection"))){	
				response.setContentLength(json.toString(2).length());
			}
		}catch (Exception e) {	
			logger.error(e.getMessage(), e);
		}
		
		return Response.ok(json, "application/json").build();
	}

    /**
     * Deletes the images picked by a JSON selection. The selection uses view and depth1 (status
     * and items) with an optional depth2, or a top-level status and items when view is absent.
     */
    @POST
	@Produces("application/json")
	@Path("/images/delete") 
	public Response deleteImagesById(@HeaderParam("PEER_ID") String sPeerId, JSONObject iPostDeleteJson, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		logger.info("deleteImagesById : Start ");		
        
		String sResult = "OK";
        String sUUID = AllSharePlayClient.getGroupId(request);
        response.setCharacterEncoding("UTF-8");
        JSONObject json = new JSONObject();
        
        // Deletion is chosen by PEER_ID. No header, or the local peer id, deletes files here. A
        // known peer is handled by deleteOnPeer. Any other id is forwarded with this
        // request's URI.
        if(sPeerId == null || sPeerId.equals(AllSharePlayClient.getLocalPeerId())) {
        	// Views other than FOLDER need depth1 with both status and items. A FOLDER view skips
        	// this block, and a missing view takes the top-level branch below.
        	if(!iPostDeleteJson.isNull("view")) {
        		if(!(iPostDeleteJson.getString("view").equals("FOLDER"))) {
        			if((iPostDeleteJson.isNull("depth1"))||(iPostDeleteJson.getJSONObject("depth1").isNull("status"))||(iPostDeleteJson.getJSONObject("depth1").isNull("items"))) {
    					logger.error("/device/media/photo/images/delete Mandatory Parameter Error");
    					sResult = "-604331";
    				}else {    				
    					if(iPostDeleteJson.getString("view").equals("IMAGE") || iPostDeleteJson.getString("view").equals("FOLDER")){
    				  		// The depth1 status must be exactly EXCLUDE or INCLUDE,
    				  		// case-sensitive. In the item-list endpoint the same check ignores
    				  		// case.
    				  		if(iPostDeleteJson.getJSONObject("depth1").get("status").equals("EXCLUDE") || iPostDeleteJson.getJSONObject("depth1").get("status").equals("INCLUDE")){
    				  			// depth2 is checked only when present. The validator's return
    				  			// value replaces sResult, so any result other than OK rejects the
    				  			// request.
    				  			if(!iPostDeleteJson.isNull("depth2")) {
    				  				sResult = JsonRequestHandler.getInstance().validate(iPostDeleteJson);
    				  			}    		  			
    					  	}else{
    					  		logger.error("/device/media/music/image/delete Invalid depth1 staus");
    					  		sResult = "-604333";
    					  	}
    			  		}else{
    			  			logger.error("/device/media/music/image/delete Invalid view");
    			  			sResult = "-604332";
    			  		}    		  			
    				}
        		}
        	}else if(iPostDeleteJson.isNull("status") || iPostDeleteJson.isNull("items")) {
        		logger.error("/device/media/photo/images/delete Mandatory Parameter Error");
				sResult = "-6043B1"; 		
        	}
        	
    		// FOLDER requests are rewritten to the IMAGE view with an isFolderView flag after
    		// validation but before findItems. The selection therefore always runs over
    		// images. FOLDER views skip the depth1 checks above.
    		if(!iPostDeleteJson.isNull("view") && iPostDeleteJson.getString("view").equals("FOLDER")){
  		       iPostDeleteJson.remove("view");
  		       iPostDeleteJson.put("view", "IMAGE");
  		       iPostDeleteJson.put("isFolderView", "true");
    		}
    		
        	// This single exit reports whichever validation code was set above, with status 400.
        	if(!sResult.equals("OK")){
        		json.put("result", sResult);
        		setJsonContentLength(request, response, json);
        		return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
        	}

        	// inRecycleBin defaults to false. A missing value, or one that getBoolean cannot read,
        	// leaves it false and passed on that way to deleteFiles.
        	boolean inRecycleBin = false;
        	try {
        		if(!iPostDeleteJson.isNull("inRecycleBin")) {
        			inRecycleBin = iPostDeleteJson.getBoolean("inRecycleBin");
        		}
        	} catch (Exception e) {
        		
        	}
        	
        	List<File> fileList = new ArrayList<File>();
        	List<File> undeletedList = new ArrayList<File>();
        	try {
        		MediaDatabase pMediaDB = MediaDatabase.getInstance(sUUID);

        		// When view is missing it is set to IMAGE only after the top-level status and
        		// items were checked. findItems therefore always receives a view.
        		if(iPostDeleteJson.isNull("view")) {        			
        			iPostDeleteJson.put("view", "IMAGE");
        		}
        		List<MediaEntry> items = pMediaDB.findItems(sPeerId, iPostDeleteJson);
        		// A selection that matches nothing returns 406 with its own code. In that case no
        		// file deletion is attempted.
        		if(items.size() == 0) {
        			JSONObject json1 = new JSONObject();
        			json1.put("result", "-704331");
        			setJsonContentLength(request, response, json1);
        			return ErrorResponse.create(Status.NOT_ACCEPTABLE, json1, "application/json").build();
        		}
        		MediaItem item;
        		// Every entry is cast to MediaItem, and only its path is used to build the file
        		// list.
        		for(MediaEntry entry : items) {
        			item = (MediaItem)entry;
        			fileList.add(new File(item.getPath()));
        		}
            	// deleteFiles returns the files it could not delete. A non-empty list is thrown
            	// into the catch, which reports the first name and the count. For example, with
            	// three files left, the body gives the first name and numOfUndeleted 3.
            	undeletedList = MediaDatabase.getInstance(sUUID).deleteFiles(fileList, inRecycleBin);
            	if(undeletedList.size()>0) throw new Exception();
            	items.clear();
        	} catch (Exception e) {
        		logger.error("deleteImagesById Exception");
        		json.put("result", "-705321");
        		// The list is still empty when the failure happened before deleteFiles returned.
        		// The body then carries an empty fileName and 0.
        		if(undeletedList.size() > 0) {
            		json.put("fileName", undeletedList.get(0).getName());
            		json.put("numOfUndeleted", undeletedList.size());
        		}else {
        			json.put("fileName", "");
        			json.put("numOfUndeleted", 0);
        		}
        		setJsonContentLength(request, response, json);
        		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
        	}

    		json.put("result", "OK");
    		try {
                if("close".equalsIgnoreCase(request.getHeader("Connection"))){
                    response.setContentLength(json.toString(2).length());
                }
            }catch (Exception e) {  
                logger.error(e.getMessage(), e);
            }

    		logger.info("deleteImagesById : End of Update DB ");
    		
	        } else if (PeerChecker.isDirectPeer(sPeerId)) {
	        	try {
	        		MediaDatabase pMediaDB = MediaDatabase.getInstance(sUUID);
	        		request.getRequestURI();
	        		// A direct peer gets the selection through deleteOnPeer. That call's JSON
	        		// becomes the response body, and any result other than OK is passed back as a
	        		// 500.
	        		json = pMediaDB.deleteOnPeer(sPeerId, iPostDeleteJson, "IMAGE");
	        		
	        		if (!"OK".equals(json.getString("result"))) {
	        			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
	        		}
	        	} catch(Exception e) {
	        		logger.error(e.getMessage());
	        		// Both remote branches answer an exception with an empty JSON object and only
	        		// the exception message logged.
	        		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, new JSONObject(), "application/json").build();
	        	}
	        } else {
	        		try {
		        		MediaDatabase pMediaDB = MediaDatabase.getInstance(sUUID);
		        		String aContextPath = request.getRequestURI();
		        		// Other peers receive the selection and this request's URI through
		        		// relayDelete. The reply is returned as the body.
		        		json = pMediaDB.relayDelete(sPeerId, iPostDeleteJson, aContextPath, "IMAGE");
	        		} catch(Exception e) {
	        			logger.error(e.getMessage());
	        			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, new JSONObject(), "application/json").build();
	            }
	        }
    		
    		// All three branches meet here. The local branch returns {"result":"OK"}, and the
    		// remote branches return what the peer call gave back.
    		return Response.ok(json).build();
	}    
    
    
    /**
     * Lists the media items picked by a posted selection. The raw body string is parsed, and its
     * items object holds view and depth1.
     */
    @POST
	@Produces("application/json")
	@Path("/images/itemList") 
	public Response getPhotoImagesItemList(@HeaderParam("PEER_ID") String sPeerId, String iPostCopyJsonString, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		logger.info("PhotoManagerService getPhotoImagesItemList Start");		        
        String sUUID = AllSharePlayClient.getGroupId(request);
        JSONObject json = new JSONObject();
        JSONArray selectedList = new JSONArray();
        
        try	
		{
            // An empty body is rejected before parsing. A body with no items object makes
            // getJSONObject throw, which the catch maps to -708390 with status 500.
            if (iPostCopyJsonString == null || "".equals(iPostCopyJsonString)) {
                logger.error("jData is Empty");
                json.put("result", "-608390");                                
                response.setContentLength(json.toString(2).length());
                return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
            } 
            
            JSONObject iPostCopyJson = new JSONObject(iPostCopyJsonString);  
            iPostCopyJson = iPostCopyJson.getJSONObject("items");
			
            String sResult =  "OK";
            
    		if(iPostCopyJson.isNull("view")) {
				logger.error("view, depth1 and device are mandatory Parameter.");
				sResult = "-608391";
			}else if(iPostCopyJson.isNull("depth1") || (iPostCopyJson.getJSONObject("depth1").isNull("status")) || (iPostCopyJson.getJSONObject("depth1").isNull("items"))){
				logger.error("view, depth1 and device are mandatory Parameter.");
				sResult = "-608391";
			}else{
		  		// The status is compared ignoring case here. So "include" passes, while the delete
		  		// endpoint would reject it.
		  		if(!(iPostCopyJson.getJSONObject("depth1").getString("status").equalsIgnoreCase("EXCLUDE") || iPostCopyJson.getJSONObject("depth1").getString("status").equalsIgnoreCase("INCLUDE"))){
		  			logger.error("status of depth1 is invalid");
			        sResult = "-608390";
		  		}else{
		  			try{
		  				// This call only checks that items is a JSONArray. An object or a string
		  				// in that place gives -708390 and a 400.
		  				iPostCopyJson.getJSONObject("depth1").getJSONArray("items"); 
		  	        } catch (JSONException e) {
		  	        	logger.error("items is not JSONArray type"); 
		  			    sResult = "-708390";
		  	        }
		  		}
			}
	
			if(!sResult.equals("OK")){
				json.put("result", sResult);
				response.setContentLength(json.toString(2).length());
				return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
			}
			
    		if(iPostCopyJson.getString("view").equals("FOLDER")){
    			iPostCopyJson.remove("view");
    			iPostCopyJson.put("view", "IMAGE");
    			// Here isFolderView is set as a boolean. The delete endpoint sets it as the string
    			// "true".
    			iPostCopyJson.put("isFolderView", true);
    		}

	        // The helper fills the response from the selection and the empty selectedList. Its
	        // return value replaces json.
	        json = MediaJsonHelper.putMediaItemList(sUUID, sPeerId, iPostCopyJson, selectedList, json);
	      
		} catch(JSONException e) {
            json.put("result", "-708390");
            response.setContentLength(json.toString(2).length());
            return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
        }catch(NullPointerException e) {
		    json.put("result", "-708390");
		    response.setContentLength(json.toString(2).length());
		    return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
		}

		logger.debug("PhotoManagerService getPhotoImagesItemList End");

		return Response.ok(json, "application/json").build();
	}   
    
    /**
     * Returns one page of folders with up to maxThumbnails thumbnails each. It also returns the
     * total image count across folders that match the search.
     */
    @GET
	@Produces("application/json")
	@Path("/folders")
	public Response getViewFolder(@HeaderParam("PEER_ID") String sPeerId, @QueryParam("sort") String sSortType, @QueryParam("id") String sLastId, @QueryParam("maxItems") int _nMaxItems, @QueryParam("search") String search, @QueryParam("forceRefresh") String forceRefresh, @QueryParam("maxThumbnails") int _nMaxThumbnails, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{ 		
		logger.info("/media/photo/folders (start)");		        
        String sUUID = AllSharePlayClient.getGroupId(request);
        if(sSortType == null || sSortType.isEmpty()) {
        	// Folders default to ATOZ order, while both image listings default to RECENT.
        	sSortType = "ATOZ";
        }
        
        response.setCharacterEncoding("UTF-8");
        
        /**
         * Sharing change
         */
        boolean isSharingChange = AllSharePlayClient.isSharedFolderChanged(sUUID);
        if(isSharingChange == true){
        		JSONObject json = new JSONObject();
        		logger.error("Shared folder changed");
        		json.put("result", "-704351");
        		setJsonContentLength(request, response, json);
        		return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
        }
        
        JSONObject json = new JSONObject();
		
        /**
         * Parameter check(required)
         */
		String sResult = ClipQuery.validateParams("images", _nMaxItems, sSortType, null, search, null);
		if(!sResult.equals("OK")){
			json.put("result", sResult); 
    		logger.error("Prameter error : -6043A0");
    		response.setContentLength(json.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
		}        
		// JAX-RS gives 0 for a missing int query parameter. So an absent or non-positive
		// maxThumbnails becomes 1 thumbnail per folder.
		if(_nMaxThumbnails <= 0) _nMaxThumbnails = 1;
		
		if(sLastId == null || sLastId.isEmpty()){
			sLastId = "";
		}
		 
		if(search == null || search.isEmpty()) {
			search = "";
		}		
		
		///////////////// check for Query Parameter /////////////////
		logger.debug("view       : " + sSortType);
		logger.debug("id         : " + sLastId);		
		logger.debug("maxItems   : " + _nMaxItems);
		logger.debug("maxThumbnails\t: " + _nMaxThumbnails);
		logger.debug("search     : " + search);
		
        try {
        	boolean bOrderBy = ClipQuery.isDescending(sSortType);
        	// Here the criteria are asked for with true, while the image listings pass false.
        	String sOrderByCriteria = ClipQuery.getSortOrder(sSortType, true);
        	MediaDatabase mediaDB = MediaDatabase.getInstance(sUUID);
        	List<FolderItem> itemList = mediaDB.getItems(MediaType.FOLDER, sPeerId, search, null, sOrderByCriteria, bOrderBy, sLastId, null, _nMaxItems);
        	int totalCount = mediaDB.countItems(MediaType.FOLDER, sPeerId, search, null);   
        	// This total counts images, not folders. The page flags below use the folder count
        	// from the line above.
        	int totalImageCount = mediaDB.getTotalImageCount(MediaType.FOLDER, sPeerId, search, null, true);   
        	
    		boolean isScanning = mediaDB.isScanning(sPeerId);
    		boolean isFirstpage = MediaDatabase.isFirstPage(sLastId, null, _nMaxItems, itemList, totalCount);
    		boolean isLastpage = MediaDatabase.isLastPage(sLastId, null,  _nMaxItems, itemList, totalCount);
    		
    		// Each FolderItem is turned into JSON with at most _nMaxThumbnails thumbnails. The
    		// helper appends the folders to the new array it is given.
    		json.put("folders", MediaJsonHelper.toFolderJsonArray(itemList, _nMaxThumbnails, new JSONArray()));    	    
    		json.put("totalImageCount", totalImageCount);
        	json = MediaJsonHelper.putPageInfo(mediaDB, json, totalCount, isFirstpage, isLastpage, isScanning, sPeerId);
    		itemList.clear();
        } catch (JSONException e) {
    		logger.error(e.getMessage(), e);
    		json.put("result", "-7043A0");
    		response.setContentLength(json.toString(2).length());
    		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
    	} catch (Exception e) {
    		logger.error(e.getMessage(), e);
    		json.put("result", "-7043A0");
    		response.setContentLength(json.toString(2).length());
    		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
    	}
        
    	try {
    		if("close".equalsIgnoreCase(request.getHeader("Connection"))){	
    			response.setContentLength(json.toString(2).length());
    		}
    	}catch (Exception e) {	
    		logger.error(e.getMessage(), e);
    	}
		logger.info("/media/photo/folders (end)");
		return Response.ok(json, "application/json").build();
	}
    
    /**
     * Returns one page of the images inside a folder, taken from the FolderItem itself rather than
     * from a database-wide query.
     */
    @GET
	@Produces("application/json")
	@Path("/folders/{folderId}/images")
	public Response getFolderImage(@HeaderParam("PEER_ID") String sPeerId, @PathParam("folderId") String sFolderId, @QueryParam("sort") String sSortType, @QueryParam("id") String sLastId, @QueryParam("maxItems") int _nMaxItems, @QueryParam("forceRefresh") String forceRefresh, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{ 

		logger.info("/media/photo/folders/{id}/images (start)");
		String sUUID = AllSharePlayClient.getGroupId(request);
        
        boolean isHomeSyncRequest = false;
        String sSource = request.getHeader("X-Source");
        if(sSource != null && (sSource.equals("HomeSync") || sSource.equals("SamsungLink"))) {
        	isHomeSyncRequest = true;
        }
        
        if(sSortType == null || sSortType.isEmpty()) {
        	sSortType = "RECENT";
        }
        
        response.setCharacterEncoding("UTF-8");
        
        /**
         * Sharing change
         */
        boolean isSharingChange = AllSharePlayClient.isSharedFolderChanged(sUUID);
        if(isSharingChange == true){
        		JSONObject json = new JSONObject();
        		logger.error("Shared folder changed");
        		json.put("result", "-704351");
        		setJsonContentLength(request, response, json);
        		return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
        }
        
        JSONObject json = new JSONObject();
		
        /**
         * Parameter check(required)
         */
		String sResult = ClipQuery.validateParams("images", _nMaxItems, sSortType, null, null, null);
		if(!sResult.equals("OK")){
			json.put("result", sResult); 
    		logger.error("Prameter error : -6043A0");
    		response.setContentLength(json.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, json, "application/json").build();
		}             

		if(sLastId == null || sLastId.isEmpty()){
			sLastId = "";
		}
		///////////////// check for Query Parameter /////////////////
		logger.debug("view       : " + sSortType);
		logger.debug("id         : " + sLastId);		
		logger.debug("maxItems   : " + _nMaxItems);
		
        try {
        	boolean bOrderBy = ClipQuery.isDescending(sSortType);
        	String sOrderByCriteria = ClipQuery.getSortOrder(sSortType, false);
        	MediaDatabase mediaDB = MediaDatabase.getInstance(sUUID);
        	// A folder id that matches nothing leaves folderItem null. The method then answers 200
        	// with an empty object, with no images array and no page info.
        	FolderItem folderItem = (FolderItem)mediaDB.getItem(MediaType.FOLDER, sPeerId, sFolderId);
        	if(folderItem != null){
        	  List<MediaItem> arrayList = folderItem.getImages(sOrderByCriteria, bOrderBy, sLastId, null, _nMaxItems, false, null, false);
        	  // The total comes from the folder's own image count. Paging flags therefore describe
        	  // this folder only.
        	  int totalCount = folderItem.getImageCount(false, null);
			  boolean isFirstpage = MediaDatabase.isFirstPage(sLastId, null, _nMaxItems, arrayList, totalCount);
			  boolean isScanning = mediaDB.isScanning(sPeerId);
			  boolean isLastpage = MediaDatabase.isLastPage(sLastId, null,  _nMaxItems, arrayList, totalCount);
			
			  JSONArray jArList = new JSONArray();
			  JSONObject jAr;
			  int count = arrayList.size();
      		  for (int i = 0; i <count; i++ ) {
  			     MediaItem item = arrayList.get(i);
  					
  			     jAr = new JSONObject();
  						
			     jAr.put("id", item.getId());
			     jAr.put("index", i+1);
			     jAr.put("uri", item.getUri());
			     jAr.put("thumbnailUri", item.getThumbnail());
			     jAr.put("createdDate", item.getCreatedDate());
			     jAr.put("recordedDate", DateFormatter.format(item.getRecordedDate())); 
			     jAr.put("title", item.getTitle());
			     jAr.put("size", item.getSize());
			     jAr.put("fileName", item.getFileName());
			     jAr.put("mtime", item.getModifiedDate());
			     jAr.put("orientation", item.getOrientation());
			     jAr.put("mimeType", item.getMimeType());
			     jAr.put("width", item.getWidth());
			     jAr.put("height", item.getHeight());
				
			     if(isHomeSyncRequest == true) {
	    			String filePath = item.getPath();
	    			jAr.put("filePath", Base64.encodeBase64URLSafeString(filePath.getBytes("UTF-8")));
	    		 }
				
			     jArList.put(jAr);	
      		  }
        	  json.put("images", jArList);
        	  json = MediaJsonHelper.putPageInfo(mediaDB, json, totalCount, isFirstpage, isLastpage, isScanning, sPeerId);
      		  arrayList.clear();
        	}
        } catch (Exception e) {
    		logger.error(e.getMessage(), e);
    		json.put("result", "-7043A0");
    		response.setContentLength(json.toString(2).length());
    		return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, json, "application/json").build();
    	}  
    	
        try {
    		if("close".equalsIgnoreCase(request.getHeader("Connection"))){	
    			response.setContentLength(json.toString(2).length());
    		}
    	}catch (Exception e) {	
    		logger.error(e.getMessage(), e);
    	}
		logger.info("/media/photo/folders/{id}/images (end)");
		
		return Response.ok(json, "application/json").build();
	}  
    
    /**
     * Sets Content-Length only for Connection: close. The shared-folder and delete paths use it,
     * while the other error paths set the length without checking that header.
     */
    public void setJsonContentLength(HttpServletRequest request, HttpServletResponse response, JSONObject json){
    	try {
    		if("close".equalsIgnoreCase(request.getHeader("Connection"))){	
    			response.setContentLength(json.toString(2).length());
        	}
    	}catch (Exception e) {	
    		logger.error(e.getMessage(), e);
    	}
    }
}

/*
 * Serves the download-and-action endpoints: a GET that streams or proxies one file, and a POST
 * that starts a download session and returns its JSON. It also serves session status lookup,
 * single-session cancel and bulk session deletion. The GET checks its query parameters, works out
 * a peer ID and a storage mode, then hands off to one ContentDownloadService serve method chosen
 * by thumbnail, LOCAL, storage and URL scheme. The POST checks the JSON payload and routes by its
 * device type to a session-creating download. Cancel and delete both go through stopSession, which
 * clears the session's DownloadRegistry entries and stops its worker thread. Failures are reported
 * as string result codes in a JSON body.
 */
package pcloud.device.service;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import query.ClipQuery;
import link.util.action.ActionClient;
import link.util.http.ErrorResponse;
import link.util.system.PlayerSettings;
import pcloud.core.download.DownloadThread;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.transfer.TransmitThread;
import pcloud.core.peer.PeerChecker;
import pcloud.core.session.DownloadRegistry;
import pcloud.db.MediaDatabase;
import pcloud.device.service.response.MediaJsonHelper;
import pcloud.net.turn.TurnNotSupportedException;

@Path("/downloadAndAction")
public class DownloadAndActionService
{
	/**
	 * One static logger shared by every request handled by this resource.
	 */
	private static Logger logger	= LoggerFactory.getLogger(DownloadAndActionService.class);
	
	/**
	 * Each validation step below is an else-if, so only the first failing check's code is
	 * returned. When device is non-null, only its emptiness is checked and the size, SPName and
	 * storageUserID checks are never reached.
	 */
	@GET
	@Produces({"application/json"})
	public Response downloadAndAction(
			@HeaderParam("PEER_ID") String peerID,
			@QueryParam("relay") String relay,
			@QueryParam("device") String device,
			@QueryParam("cache-control") String cacheControl,
			@QueryParam("fileID") String fileID,
			@QueryParam("fileName") String fileName,
			@QueryParam("fileSize") long fileNodeSize,
			@QueryParam("fileUrl") String fileUrl,	// request file url from server
			@QueryParam("SPName") String SPName,		// cloud ID
			@QueryParam("UserID") String storageUserID,	// storage userID 
			@QueryParam("token") String token,
			@QueryParam("GUID") String GUID,
			@QueryParam("currentTab") String currentTab,			
			@QueryParam("mtime") String creationDate,
			@QueryParam("isThumbnail") boolean thumbnail,
			@QueryParam("rotation") String rotation,
			@QueryParam("orientation") int orientation,
			@QueryParam("resize") String resize, 
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) {

		logger.debug("GET /devcie/downloadAndAction (start)");
		// Stays "OK" unless a validation branch replaces it with an error code.
		String result = "OK"; // error code -606390 ~ -60639A
		
		// get download destination, if directory doesn't exists, create new one. 
		File downloadDir = new File(PlayerSettings.downloadPath);
		// The download directory is created before validation, so even a rejected request can
		// create it.
		if (!downloadDir.exists() ) {			
			downloadDir.mkdirs();
		}
		
		long currentTime = System.currentTimeMillis();
		// mtime is read as epoch milliseconds. If it is absent or does not parse (for example
		// "abc"), the request time is kept, because the exception is swallowed.
		if(creationDate != null && !creationDate.isEmpty()) {
			try {
				currentTime = Long.parseLong(creationDate);
			} catch(Exception e) {
			}
		}			
	
		// check mandatory parameters 
		if( relay == null || fileID == null || fileName == null || currentTab == null || rotation == null ) {
			logger.error("Mandatory Parameter is missing");
			result = "-606390";
		} else if( relay.isEmpty( ) ){	
			result = "-606391";	
		} else if( fileID.isEmpty( ) ) {	
			result = "-606392";
		} else if( fileName.isEmpty( ) ) {
			result = "-606393";		
		} else if( currentTab.isEmpty( ) ) {
			result = "-606394";	
		} else if( rotation.isEmpty( ) ) {
			result = "-606395";
		} else if( device == null && (SPName == null || storageUserID == null) ) {
			result = "-606396";			
		} else if( device != null ) {
			if( device.isEmpty( )) {
				result = "-606397";
			}
		} else if( fileNodeSize < 0 ) {
			result = "-606398";
		} else if( SPName.isEmpty( )) {
			result = "-606399";
		} else if( storageUserID.isEmpty()) {
			result = "-60639A";
		}

		// Every validation code is returned as a JSON body with HTTP 400.
		if (!result.equals("OK")) {
			return MediaJsonHelper.buildJsonResponse(result, 400, request, response);
		}
		
		boolean useStorage = (SPName != null && !SPName.isEmpty());
		
		// target device can be a storage
		String userId = AllSharePlayClient.getGroupId(request);
		// Inside this branch useStorage is false, so SPName is null or empty and the ternary
		// always takes the peer's name. A direct peer is thus treated as a storage named after
		// itself.
		if( !useStorage && PeerChecker.isDirectPeer(peerID)) {
			useStorage = true;
			SPName = (SPName != null && !SPName.isEmpty())? SPName : PeerChecker.getPeerName(peerID);
		}
		
		// update peerID for the device. 
		if(useStorage == true) {  
			// If no checker is registered under SPName, peerID keeps the PEER_ID header value.
			PeerChecker checker = PeerChecker.find(SPName);
			if(checker != null) {		
				peerID = checker.resolvePeerId(userId);
			}
		} else {
			// "LOCAL" maps to this host's own peer ID, any other device string is used as the peer
			// ID itself, and a null device leaves the header value.
			if( device != null) {
				if(device.equals("LOCAL")) 
					peerID = AllSharePlayClient.getCurrentPeerId();
				else 
					peerID = device;
			}
		}

		// check mandatory parameter according to the request type 
		if(useStorage == false) {
			// Device-to-device requests need an explicit fileUrl to fetch from.
			if(device == null || fileUrl == null) {
				logger.error("Mandatory Parameter is missing");
				return MediaJsonHelper.buildJsonResponse("-606390", 400, request, response);
			}		
		} else {								// content is stored in the storage
			// Storage requests without an http(s) URL are fetched through the storage API, which
			// needs the storage user ID and token.
			if(fileUrl == null || !fileUrl.toLowerCase().startsWith("http")) {
				if ( storageUserID == null || token == null) {
					logger.error("Mandatory Parameter is missing");
					return MediaJsonHelper.buildJsonResponse("-606390", 400, request, response);
				}	
			}
		}
			
		// Only "OFF" in any letter case is kept as given. Any other value becomes "ON", so "yes"
		// becomes "ON" while "off" stays "off".
		if(relay == null || !relay.equalsIgnoreCase("OFF")) {
			relay	= "ON";																				// default 
		}	
		
		if(relay == null || relay.trim().isEmpty()) {
			relay 	= "ON";
		}

		// Downstream serve methods receive an empty string rather than null when no cache-control
		// is given.
		if(cacheControl == null) {
			cacheControl = "";
		}
		
		String authType = "idm"; 		
		// The authType header wins unless it is missing or empty, in which case "idm" is used.
		if((authType = request.getHeader("authType")) == null || authType.isEmpty()) {
			authType = "idm";
		}
		
		// requests from HomeSync or SamsungLink authenticate with osp2
		boolean fromLinkClient = false;
         // Either of the two listed X-Source values marks a link client and forces osp2,
         // overriding any authType header.
         String source = request.getHeader("X-Source");
             if (source != null && (source.equals("HomeSync") ||
                 source.equals("SamsungLink"))) {
                 fromLinkClient = true;
         }
         if(fromLinkClient) {
                 authType = "osp2";
         }		

		Response jsonResponse = null;
		try {
			// thumbnail of an item known to the media database
			if(fileID != null && thumbnail == true && ((fromLinkClient == false) || (device != null && device.equals("LOCAL"))) && MediaDatabase.getInstance(userId).getItem(peerID, fileID) != null) {
				if(rotation != null) {
					jsonResponse = ContentDownloadService.serveProxiedContent(peerID, fileID, cacheControl, rotation, orientation, resize, request, response);
				}
			} else if(device != null && device.equals("LOCAL")) {
				jsonResponse = ContentDownloadService.serveFile(fileUrl, cacheControl, request, response);
			} else if(useStorage == false) {		
				// An http(s) fileUrl is fetched via the cache path, and any other URL is pulled
				// from the peer device, honouring the relay setting.
				if(fileUrl.toLowerCase().startsWith("http")) {
					if(rotation != null) {
						jsonResponse = ContentDownloadService.serveCachedContent(device, cacheControl,  fileName, fileUrl, SPName, currentTime, thumbnail, rotation, resize, token, storageUserID,request, response);
					}
				} else {
					if(fileID != null && fileName != null) {
						jsonResponse = ContentDownloadService.serveDeviceContent(peerID, relay, device, cacheControl, fileID, fileName, fileUrl, SPName, currentTime, thumbnail, rotation, orientation, resize, request, response);
					} else {
						jsonResponse = ContentDownloadService.serveDeviceContent(peerID, relay, device, cacheControl, "", "", fileUrl, SPName, currentTime, thumbnail, rotation, orientation, resize, request, response);
					}
				}
			} else {	
				// Storage mode uses the same cache path for http(s) URLs. Otherwise it calls the
				// storage API with token, authType and fileNodeSize.
				if(fileUrl != null && fileUrl.toLowerCase().startsWith("http"))
				{
					if(rotation != null) {
						jsonResponse = ContentDownloadService.serveCachedContent(device, cacheControl,  fileName, fileUrl, SPName, currentTime, thumbnail, rotation, resize, token, storageUserID,request, response);
					}
				} else {
					if(rotation != null) {
						jsonResponse = ContentDownloadService.serveStorageContent(cacheControl, fileID, fileName, fileNodeSize, SPName, storageUserID, token, authType, currentTime, thumbnail, rotation, resize, request, response);
					}
				}
			}		
		} catch(Exception e) {
			// Any failure from a serve method becomes a bare 404 without a JSON result code.
			logger.error(e.getMessage(), e);
			jsonResponse =  Response.status(Response.Status.NOT_FOUND).build();
		}
		
		return jsonResponse; 
	}
	
	/**
	 * relay defaults to "ON" when omitted. Unlike the GET, the "OFF" comparison here is
	 * case-sensitive, so "off" becomes "ON".
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response downloadAndAction(@DefaultValue("ON") @QueryParam("relay") String relay, 
			JSONObject payload, @Context HttpServletRequest request, @Context HttpServletResponse response) {	

		logger.info("POST:/devcie/downloadAndAction (start)");
		
		// initialization. 
		JSONObject errorPayload = new JSONObject();
	
		if(!relay.equals("OFF"))
			relay = "ON";
		
		// get download destination, if directory doesn't exists, create new one. 
		File downloadDir = new File(PlayerSettings.downloadPath);
		if ( !downloadDir.exists() ) {			
			downloadDir.mkdirs();
		}
		
		// A null current peer ID means the host is signed out. The reply is -606377 with empty
		// sessionId and contentUrl fields and HTTP 400.
		String currentPeerID = AllSharePlayClient.getCurrentPeerId();
		if (currentPeerID == null) {
			logger.error("currentPeerID is null." + "SignOut Status");
			errorPayload.put("sessionId", "");
			errorPayload.put("contentUrl", "");
			errorPayload.put("result", "-606377");
			
			DeviceService.setJsonContentLength(request, response, errorPayload);
			return ErrorResponse.create(Response.Status.BAD_REQUEST, errorPayload, MediaType.APPLICATION_JSON).build();
		}
		
		// A structurally invalid payload is rejected with -606373 before any field is read.
		if (!isValidPayload(payload)) {
			return MediaJsonHelper.buildJsonResponse("-606373", 400, request, response);	
		}
		
		// These keys were confirmed present by isValidPayload. They are read outside the try, so a
		// JSON error here is not mapped to the codes in the handlers below.
		String discardable = payload.getString("discardable");
		String duplication = payload.getString("duplication");
		
		try {
			// get source deviceType
			String deviceType = payload.getString("device");
			
			// For sources other than DMS, the first file's extension is taken. Unless it is empty
			// or "exe" in any case, the action client is queried with IS_ENABLE_EXECUTE.
			if (!deviceType.equals("DMS")) {
				String fileName = payload.getJSONArray("Files").getJSONObject(0).getString("Name") ;
				String fileExtention = FilenameUtils.getExtension(fileName);
				if (fileExtention != null && !fileExtention.isEmpty()) {
					if (!fileExtention.equalsIgnoreCase("exe")) {
						JSONObject executeActionResponse = ActionClient.getActionResult("IS_ENABLE_EXECUTE", fileName);
						if (executeActionResponse != null) {
							executeActionResponse.getString("result");
						}
					}
				}
			}
			
			// DMS sources and cloud or shared devices (per ClipQuery) start sessions that honour
			// discardable, and only the device path receives relay. Every other source goes to
			// storage and uses duplication.
			if (deviceType.equals("DMS")) {
				return ContentDownloadService.downloadDMSContentsWithSession(payload, discardable, request, response);
			} else if (ClipQuery.isCloudDevice(deviceType) || ClipQuery.isSharedDevice(deviceType)) {
				return ContentDownloadService.downloadDeviceContentsWithSession(payload, discardable, request, response, relay);
			} else {
				return ContentDownloadService.downloadStorageContentsWithSession(payload, duplication, request, response);
			}	
		
		} catch(TurnNotSupportedException e) {
			logger.error("DownloadAndAction TurnNotSupportedException");
			return MediaJsonHelper.buildJsonResponse("-706380", 404, request, response);
		} catch(InterruptedIOException e) {
			logger.error("InterruptedIOException");
			return MediaJsonHelper.buildJsonResponse("-70637B", 404, request, response);		
		} catch(IOException e ) { 
			logger.error(e.getMessage(), e);
			return MediaJsonHelper.buildJsonResponse("-70637A", 404, request, response);	
		} catch(Exception e ) { 
			logger.error(e.getMessage(), e);
			return MediaJsonHelper.buildJsonResponse("-706381", 400, request, response);	
		} 	
	}
	
	/**
	 * Requires the Files, rotation, discardable and duplication keys, plus a non-empty Files array
	 * whose first element has a Name. Wrong JSON types throw JSONException, which also yields
	 * false. For example, "Files": [] returns false. The device key is not checked here.
	 */
	private static boolean isValidPayload(JSONObject payload) {
		try {
			if(!payload.has("Files") || !payload.has("rotation") || !payload.has("discardable") || !payload.has("duplication"))
			{
				return false;
			}
			
			if(payload.getJSONArray("Files").length() <= 0 || !payload.getJSONArray("Files").getJSONObject(0).has("Name"))
			{
				return false;
			}
			
			return true;
		} catch(JSONException e) {
			logger.error(e.getMessage(), e);
			return false;			
		}
	}

	/**
	 * Sessions are looked up by ID and the caller's group ID. A blank ID gives -606380 with HTTP
	 * 400, and an unknown session gives -706383 with HTTP 404.
	 */
	@Path("/sessions/{sessionId}")
	@GET
	@Produces({"application/json"})
	public Response getDownloadAndActionSession(
			@PathParam("sessionId") String sessionId, 
			@Context HttpServletRequest request, @Context HttpServletResponse response) {

		logger.debug("GET /downloadAndAction/sessions/" + sessionId + "(start)");
		
		if(sessionId == null || sessionId.trim().isEmpty()) {
			return MediaJsonHelper.buildJsonResponse("-606380", 400, request, response);
		}
		
		String userId = AllSharePlayClient.getGroupId(request);
		JSONObject response_payload = DownloadRegistry.getSession(sessionId, userId); 
		if(response_payload==null){
			return MediaJsonHelper.buildJsonResponse("-706383", 404, request, response);
		}
		logger.debug("GET /downloadAndAction/sessions/" + sessionId + "(end)");

		DeviceService.setJsonContentLength(request, response, response_payload);
		
		// The stored session JSON is returned as it is, after its content length is set.
		return Response.ok(response_payload, MediaType.APPLICATION_JSON).build();
	}


	/**
	 * Returns "" for a completed session, which is skipped entirely, including its worker.
	 * Otherwise it returns "OK". Any exception outside the inner cache-clearing block is logged
	 * and rethrown to the caller.
	 */
	private static String stopSession(String sessionId, String userId) throws Exception {

		try {
			JSONObject sessionObj = DownloadRegistry.getSession(sessionId, userId);
			if(sessionObj != null){
				
				if(sessionObj.getString("status").equalsIgnoreCase("COMPLETED")){
					logger.info("Download completed Session (skip!): "+sessionId);
					return "";
				}

				// A failure while clearing the in-progress cache entry is logged and swallowed, so
				// the session is still marked STOPPED and removed.
				try{
					String macFileName = sessionObj.getString("cacheFileName");
					if(macFileName!=null && !macFileName.isEmpty()){
						String res = DownloadRegistry.clearInProgress(macFileName);
						if(res!=null){
							logger.info(macFileName+" 's session is removed");
						}else{
							logger.error(macFileName+"'s DownlaodAndAction session is null");
						}
					}
				}catch(Exception e){
					logger.error(e.getMessage(), e);
				}

				sessionObj.put("status", "STOPPED");				
				DownloadRegistry.removeSession(sessionId, userId);			
			} else
				logger.info("deleteSessionAndFile: can't find session: " + sessionId);


			// stop thread
			Object worker = DownloadRegistry.findWorker(sessionId);
			// The worker is looked up even when no session was found, so a running thread can
			// still be stopped. A DownloadThread is cancelled and then joined, so the request
			// waits for it to end. A TransmitThread is shut down and interrupted without waiting.
			if(worker != null){
				if(worker instanceof DownloadThread){
					((DownloadThread)worker).cancel();
					((DownloadThread)worker).join();
				} else if(worker instanceof TransmitThread){
					((TransmitThread)worker).shutdown();
					((TransmitThread)worker).interrupt();
				}
			}

		}catch(Exception e){
			logger.error(e.getMessage(), e);
			throw e;
		}
		
		return "OK";
	}	
	
	@Path("/sessions/{sessionId}")
	@DELETE
	@Produces({"application/json"})
	public Response cancelDownloadAndActionSession(
			@PathParam("sessionId") String sessionId, 
			@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		logger.info("Cancel" + ":/downloadAndAction/sessions/" + "sessionId:" + sessionId+" (start)");
		String error=null;
		String userId = AllSharePlayClient.getGroupId(request);
		JSONObject canceledPayload = new JSONObject();
		
		try{
			error = stopSession(sessionId, userId);
		} catch(Exception e) {
			logger.error("** Fail to stop thread. SessionId : "+sessionId);
			error = "-706389"; 
		}

		// error is never null here: stopSession returns "" or "OK", and the catch sets -706389. A
		// cancel therefore reports "OK" unless stopSession threw, always with HTTP 200.
		if(error.length()>0)
			canceledPayload.put("result", error);
		else
			canceledPayload.put("result", "OK");

		DeviceService.setJsonContentLength(request, response, canceledPayload);

		logger.info("Cancel" + ":/downloadAndAction/sessions/" + "sessionId:" + sessionId+" end)");
		return Response.ok(canceledPayload, MediaType.APPLICATION_JSON).build();
	}
	
	@Path("/deleteSessions")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteDownloadAndActionSessions( 
			JSONObject payload, 
			@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		logger.info("DELETE" + ":/downloadAndAction/sessions (start)");

		String userId = AllSharePlayClient.getGroupId(request);
		JSONObject canceledPayload = new JSONObject();
		String error = "";
		
		// A missing or empty JSON object is rejected with -606390 and HTTP 400.
		if(payload == null || payload.length() == 0) {
			logger.error("Json payload is wrong!!");
			canceledPayload.put("result", "-606390");
			DeviceService.setJsonContentLength(request, response, canceledPayload);
			return ErrorResponse.create(Response.Status.BAD_REQUEST, canceledPayload, MediaType.APPLICATION_JSON).build();
		}
		
		String deleteDiscardable = "";
		if(payload.has("deleteDiscardable")) {
			deleteDiscardable = payload.getString("deleteDiscardable");
		}
		
		// sessions must be present. getJSONArray throws otherwise, and nothing in this method
		// catches that.
		JSONArray sessions = payload.getJSONArray("sessions");
		// An empty list without deleteDiscardable=true needs no work and returns OK at once.
		if(sessions.length() == 0 && !deleteDiscardable.equalsIgnoreCase("true")) {
			canceledPayload.put("result", "OK");
			DeviceService.setJsonContentLength(request, response, canceledPayload);
			logger.info("DELETE" + ":/downloadAndAction/sessions(end)-Nothing");
			return Response.ok(canceledPayload, MediaType.APPLICATION_JSON).build();
		}
		
		// delete selected session 
		for(int i = 0; i < sessions.length(); i++) {
			// stopSession only returns "" or "OK", so only thrown exceptions set an error code.
			// The last failure's code wins, -706391 here or -706392 below.
			String sessionId = sessions.getString(i);
			try{
				String stopResult = stopSession(sessionId, userId);
				if(!stopResult.isEmpty() && error.isEmpty())
					error = stopResult;
			} catch(Exception e) {
				logger.error("** Fail to stop thread. SessionId : "+sessionId);
				error = "-706391"; 
			}
		}

		// delete all the discardable session 
		if(deleteDiscardable.equalsIgnoreCase("true")) {
			// Only sessions marked discardable "true" and not COMPLETED are stopped. Other
			// sessions are left untouched.
			JSONArray sessionsDis = DownloadRegistry.listSessions(null, userId);
			for(int i = 0; i < sessionsDis.length(); i++) {
				JSONObject session = sessionsDis.getJSONObject(i);
				if(!session.has("discardable") || !session.getString("discardable").equalsIgnoreCase("true")) {
					continue;
				}
				
				if(session.getString("status").equalsIgnoreCase("COMPLETED")){
					logger.info("Ignore. Completed session");
					continue;
				}

				String sessionId = session.getString("id");
				try{
					String stopResult = stopSession(sessionId, userId);
					if(!stopResult.isEmpty() && error.isEmpty())
						error = stopResult;
				} catch(Exception e) {
					logger.error("** Fail to stop thread. SessionId : "+sessionId);
					error = "-706392";
				}
			}
		}

		// With no thrown failures this is "OK". Either way the reply is HTTP 200 with the code in
		// result.
		if(error.length() > 0)
			canceledPayload.put("result", error);
		else
			canceledPayload.put("result", "OK");

		DeviceService.setJsonContentLength(request, response, canceledPayload);
		logger.info("DELETE" + ":/downloadAndAction/sessions(end)");
		return Response.ok(canceledPayload, MediaType.APPLICATION_JSON).build();
	}
}

/*
 * Exposes JAX-RS endpoints under /player that start playback of music, video and single files,
 * serve streamed and downloaded content with HEAD probes, drive HLS transcoding sessions, and
 * return metadata lists. The music and video handlers follow the same path: validate the request
 * body, build a MediaItem list from MediaDatabase (local entries as stored, remote entries
 * rewritten to a localhost forward URL), fall back to PlaybackListHelper when the database has
 * nothing, or build the list from a supplied metaList; then preparePlayList, then send a
 * MEDIA_PLAY action. Each play handler finishes by reporting usage statistics and, for Connection:
 * close requests, setting Content-Length. Streaming and file GETs bracket their work with
 * beginTransfer and endTransfer. The only shared state is the static logger, stats reporter and
 * multi-user flag.
 */
package pcloud.device.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.action.ActionClient;
import link.util.stats.StatsReporter;
import link.util.system.PlayerSettings;
import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaType;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.playback.PlaybackListHelper;
import pcloud.core.playback.StreamingHandler;
import pcloud.db.MediaDatabase;
import pcloud.device.service.response.MediaJsonHelper;
import pcloud.video.hls.HlsTranscodingManager;

/**
 * Resource root for every endpoint below; instances hold no fields, so all state shared across
 * requests is static.
 */
@Path("/player")
public class ContentsLocalPlayService {
	private static Logger logger = LoggerFactory.getLogger(ContentsLocalPlayService.class);	
	/**
	 * Singleton reporter fed once per successful play request; its failures are caught locally so
	 * they never change the HTTP result.
	 */
	private static StatsReporter statsReporter = StatsReporter.getInstance();
	/**
	 * Read once at class load; Boolean.parseBoolean yields false when the property is absent or
	 * anything other than "true" in any case. When true, musicPlay skips the MEDIA_PLAY action and
	 * answers from preparePlayList alone.
	 */
	private static boolean isMultiUser = Boolean.parseBoolean(System.getProperty("isMultiUser"));
		
	/**
	 * Plays music from a JSON body holding "device", an optional "items" object with "view", and
	 * an optional "metaList". Errors come back as an error-code body through buildJsonResponse;
	 * success returns {"result": ...}, where result carries either the action's reply or a failure
	 * code.
	 */
	@POST	
	@Path("/music")
	@Produces("application/json")
	public Response musicPlay(
			@HeaderParam ("PEER_ID") String peerId,
			JSONObject dataJsonObject, 
			@QueryParam("relay") String relayType,
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
		logger.info("/player/music (start)");
		// The group id scopes which MediaDatabase instance is used, so two groups never share a
		// library lookup.
		String userId = AllSharePlayClient.getGroupId(request);
		logger.debug(dataJsonObject.toString());

		// Get Media Library
		MediaDatabase mediaDatabase = MediaDatabase.getInstance(userId);
		
		// Parameter Check
		String parameter = MediaJsonHelper.validateMusicRequest(dataJsonObject);
		// The validator returns the literal "OK" or an error code string, and that code goes
		// straight into the 400 body.
		if (!parameter.equals("OK")) {
			return MediaJsonHelper.buildJsonResponse(parameter, HttpServletResponse.SC_BAD_REQUEST, request, response);
		}

		// Stays null until one of the branches below fills it; both null and empty are rejected
		// after the branches.
		ArrayList<MediaItem> mediaItemList = null;

		// Get Device Info
		String deviceId = dataJsonObject.getString("device");
		logger.info("device : " + deviceId);
		
		// Get Browse Info
		JSONObject itemsJSONObject = dataJsonObject.optJSONObject("items");
		// Without "items" the view defaults to "SONG", so itemsJSONObject is non-null whenever
		// view is "FOLDER" and the folder rewrite below can dereference it. An "items" object
		// lacking "view" throws JSONException here, before any try block.
		String view = itemsJSONObject == null ? "SONG" : itemsJSONObject.getString("view");
		// Only the metaList branch reads this; ALBUM, ARTIST and GENRE map to their own types, and
		// every other view, SONG and FOLDER included, stays MUSIC.
		MediaType tab = MediaType.MUSIC;			
		
		// Check Tab
		if ("ALBUM".equals(view)) {
			tab = MediaType.ALBUM;
		} else if ("ARTIST".equals(view)) {
			tab = MediaType.ARTIST;
		} else if ("GENRE".equals(view)) {
			tab = MediaType.GENRE;
		}
					
		// When the first metaList entry carries "numOfVideos", the list is dropped so the request
		// takes the database path instead. An empty metaList makes getJSONObject(0) throw.
		if (dataJsonObject.has("metaList")) {
			JSONArray metaList = dataJsonObject.getJSONArray("metaList");
			JSONObject metaInfo = metaList.getJSONObject(0);
			
			if (metaInfo.has("numOfVideos")) {
				dataJsonObject.remove("metaList");
			}
		}
		
		// Get Music List
		if (!dataJsonObject.has("metaList")) {
			// Any failure during lookup, including a ClassCastException from an entry that is not
			// a MediaItem, becomes a 400 with code -706310.
			try {
				// Saved so the remote fallback below can restore the caller's view after the
				// FOLDER rewrite.
				String origView = view;
				// Check isFolderView
				if (view.equals("FOLDER")) {
					// Change MediaType folder to All	
					// - Change Tab Type From FOLDER to SONG
					// - Insert isFolderView Param
					String type = "SONG";					
					// Rewrites FOLDER to SONG plus an isFolderView flag. This mutates the same
					// object nested in dataJsonObject, so getMediaList sees the change.
					itemsJSONObject.remove("view");
					itemsJSONObject.put("view", type);
					itemsJSONObject.put("isFolderView", "true");
				}				
				
				// Case-sensitive match; a "local" device id in another case takes the forwarding
				// branch.
				if (deviceId.equals("LOCAL")) {
					mediaItemList = new ArrayList<MediaItem>();

					// Local entries are keyed by the caller's PEER_ID header, not by deviceId.
					ArrayList<MediaEntry> tempList = mediaDatabase.getMediaList(peerId, dataJsonObject);
					
					for (MediaEntry mediaEntry : tempList) {
						mediaItemList.add((MediaItem) mediaEntry);
					}
				} else {
					// Change Stream URL
					mediaItemList = new ArrayList<MediaItem>();
					final String streamAddress = "http://localhost:" + System.getProperty("pcloud.forwardPort", "16716") + "/api/pCloud/forward/";
					
					// Remote entries are keyed by deviceId; each is marked non-local and its URL
					// replaced so playback pulls through the local forward endpoint.
					ArrayList<MediaEntry> tempList = mediaDatabase.getMediaList(deviceId, dataJsonObject);
										
					for (MediaEntry mediaEntry : tempList) {
						MediaItem mediaItem = (MediaItem) mediaEntry;
						mediaItem.setLocal(false);
						String contentId = mediaItem.getContentId();
						String contentUrl = new StringBuilder(streamAddress).append(deviceId).append("/").append(contentId).toString();
						mediaItem.setUrl(contentUrl);
						
						mediaItemList.add(mediaItem);
					}
					
					// Check Item List if Forward Fail
					if (mediaItemList.size() == 0) {						 
						// Restore Original View
						itemsJSONObject.remove("view");
						// Restoring the original view means the remote device receives FOLDER
						// rather than the rewritten SONG, while isFolderView stays set.
						itemsJSONObject.put("view", origView);	
						// Runs only when the database had no cached items for that device; a reply
						// containing an "error" key ends the request with 404 and code -606312.
						JSONObject mediaJSONObject = PlaybackListHelper.fetchRemoteMediaList(deviceId, dataJsonObject, relayType);						
						
						if (mediaJSONObject.has("error")) {
							logger.error("404 NOT_FOUND");
							
							return MediaJsonHelper.buildJsonResponse("-606312", HttpServletResponse.SC_NOT_FOUND, request, response);
						} else {
							// The parsed list can still be empty, which the check after the
							// branches turns into a 406.
							mediaItemList = PlaybackListHelper.parseMediaList(mediaJSONObject, deviceId);
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return MediaJsonHelper.buildJsonResponse("-706310", HttpServletResponse.SC_BAD_REQUEST, request, response);
			}
		} else {
			// Get the metaInfo from JSON string and create a MediaItemList.
			JSONArray metaList = dataJsonObject.getJSONArray("metaList");
			
			// Builds items directly from caller-supplied metadata, using the tab chosen from the
			// view above.
			mediaItemList = PlaybackListHelper.buildMediaList(tab, peerId, metaList, deviceId, userId);
		}
		
		// Reached by every branch, so an empty database hit, an empty remote reply and an empty
		// metaList all end as a 406 with code -706314.
		if (mediaItemList == null || mediaItemList.size() == 0) {
			logger.error("Content List is zero");
			return MediaJsonHelper.buildJsonResponse("-706314", Response.Status.NOT_ACCEPTABLE.getStatusCode(), request, response);
		}
						
		// Play
		boolean isRequestOK = PlaybackListHelper.preparePlayList(mediaItemList, PlayerSettings.MUSIC_PLAYER, null, null);
		JSONObject jsonResponse = new JSONObject();

		// In multi-user mode the result depends only on list preparation; no action is sent to the
		// player.
		if (isMultiUser) {
			if (isRequestOK) {
				jsonResponse.put("result", "OK");
			} else {
				jsonResponse.put("result", "-A03101");
			}
		} else {
			if (isRequestOK) {
				try {
					// Sends MEDIA_PLAY only after a successful prepare and copies the action's own
					// "result" string. A null reply becomes a 500 with -7083A1, while an
					// interruption still answers 200 with -A03101 in the body.
					JSONObject resultJSONObject = ActionClient.sendAction("MEDIA_PLAY", PlayerSettings.MUSIC_PLAYER);
		
					if (resultJSONObject != null) {
						jsonResponse.put("result", resultJSONObject.getString("result"));
					}
					
					else {
						return MediaJsonHelper.buildJsonResponse("-7083A1", 500, request, response);
					}
				} catch (InterruptedException e) {
					jsonResponse.put("result", "-A03101");
				}
			} else {
				jsonResponse.put("result", "-A03101");
			}
		}
		
		
		// Logged at error level whatever the outcome.
		logger.error("JSON:" + jsonResponse);
		// Usage Statistics
		try {
			// Source is always "PC". A LOCAL device gives playMode LOCAL with destination PC; any
			// other gives STREAM with the device id as destination. Both count fields equal the
			// list size, e.g. "12" and "12" for twelve tracks.
			String srcDevice = "PC";
			String dstDevice = "";
			String playMode = "";
			String mediaType = "MUSIC";
			String runOSD = "PLAY";
			
			if (deviceId.equals("LOCAL")) {								
				playMode = "LOCAL";
				dstDevice = "PC";
			} else {
				playMode = "STREAM";
				dstDevice = dataJsonObject.getString("device");				
			}
			
			String errorCode = "";
			String networkState = "NO_ENTRY";	
			String nicChangeState = "";
			String content_totalnum = "";				
			String playCurFilter = Integer.toString(mediaItemList.size());
			String playTotalFilter = Integer.toString(mediaItemList.size());

			// PLAY OSD
			statsReporter.report(dstDevice, srcDevice, mediaType, runOSD, playMode, errorCode, playCurFilter, playTotalFilter, "", networkState, nicChangeState, content_totalnum);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}		

		// Must run before the Response is built, because it sets the header on the raw servlet
		// response.
		setContentLengthIfClosing(request, response, jsonResponse);
		
		// Sets the servlet response's character encoding to UTF-8 before the JSON body is
		// returned.
		response.setCharacterEncoding("UTF-8");
		logger.info("/player/music (end)");
		
		// Set Return Value
		return Response.ok(jsonResponse, "application/json").build();
	}
	
	/**
	 * Video counterpart of musicPlay. It requires "items", accepts a DMS device with an optional
	 * "udn", saves bookmarks for remote metaList requests, and always sends MEDIA_PLAY with no
	 * multi-user branch.
	 */
	@POST
	@Path("/video")
	@Produces("application/json")
	public Response videoPlay(
			@HeaderParam ("PEER_ID") String peerId,
			JSONObject dataJsonObject, 
			@QueryParam("relay") String relayType,
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
		logger.info("/player/video (start)");
		String userId = AllSharePlayClient.getGroupId(request);
		
		logger.debug(dataJsonObject.toString());
		
		// Parameter Check
		String parameterString = MediaJsonHelper.validateVideoRequest(dataJsonObject);
		if (!parameterString.equals("OK")) {
			return MediaJsonHelper.buildJsonResponse(parameterString, HttpServletResponse.SC_BAD_REQUEST, request, response);
		}
		
		boolean bookmarkOn = false;
		ArrayList<MediaItem> mediaItemList = null;
		// Stays empty unless a DMS request carries "udn"; it feeds both preparePlayList and
		// saveDmsBookmarks.
		String udn = "";
		// Never set in this method, so statistics always report an empty error code.
		String errorCode = "";

		// Get Device Info
		String deviceId = dataJsonObject.getString("device");
		logger.info("device : " + deviceId);
		
		// Matched case-insensitively, unlike the "LOCAL" test in the lookup branch.
		if (deviceId.equalsIgnoreCase("DMS")) {
			if (dataJsonObject.has("udn")) {
				udn = dataJsonObject.getString("udn");
				logger.info("udn : " + udn);
			}
		}
		
		// Unlike musicPlay, "items" is mandatory here; getJSONObject throws JSONException if it is
		// missing.
		JSONObject itemsJSONObject = dataJsonObject.getJSONObject("items");
		String view = itemsJSONObject.getString("view");	
		
		if (dataJsonObject.has("metaList")) {
			JSONArray metaList = dataJsonObject.getJSONArray("metaList");
			JSONObject metaInfo = metaList.getJSONObject(0);
			
			if (metaInfo.has("numOfVideos")) {
				dataJsonObject.remove("metaList");
			}
		}
		
		// Remote devices are queried with their own peer id
		if (!deviceId.equalsIgnoreCase("LOCAL") && !deviceId.equalsIgnoreCase("DMS") && !deviceId.equals(peerId)) {
			// Only the metaList branch reads peerId after this point for remote devices, because
			// the database branch uses deviceId whenever the device is not LOCAL. Example: PEER_ID
			// "p1" with device "d2" makes buildMediaList run under "d2".
			peerId = deviceId;
		}
		
		// Get Video List
		if (!dataJsonObject.has("metaList")) {
			try {
				// Obtained inside the try, so a failure here also maps to -706320.
				MediaDatabase mediaDatabase = MediaDatabase.getInstance(userId);
				String origView = view;
				// Check isFolderView
				if (view.equals("FOLDER")) {
					// Change MediaType Folder to All	
					// - Change Tab Type From FOLDER to CLIP
					// - Insert isFolderView Param
					String type = "CLIP";					
					// Folder requests are widened to CLIP with the isFolderView flag; the mutation
					// is visible to getMediaList through dataJsonObject.
					itemsJSONObject.remove("view");
					itemsJSONObject.put("view", type);
					itemsJSONObject.put("isFolderView", "true");
				}

				if (deviceId.equals("LOCAL")) {
					mediaItemList = new ArrayList<MediaItem>();
					
					ArrayList<MediaEntry> tempList = mediaDatabase.getMediaList(peerId, dataJsonObject);
					
					for (MediaEntry mediaEntry : tempList) {
						mediaItemList.add((MediaItem) mediaEntry);
					}
				} else {
					// Change Stream URL
					mediaItemList = new ArrayList<MediaItem>();
					final String streamAddress = "http://localhost:" + System.getProperty("pcloud.forwardPort", "16716") + "/api/pCloud/forward/";
					
					ArrayList<MediaEntry> tempList = mediaDatabase.getMediaList(deviceId, dataJsonObject);
					
					for (MediaEntry mediaEntry : tempList) {
						MediaItem mediaItem = (MediaItem) mediaEntry;
						mediaItem.setLocal(false);
						String contentId = mediaItem.getContentId();
						// Produces the same URL form as musicPlay: forward base, device id, slash,
						// content id.
						String contentUrl = streamAddress + deviceId + "/" + contentId;
						mediaItem.setUrl(contentUrl);
						
						mediaItemList.add(mediaItem);
					}
					
					// Check if Item From Database is Proper
					if (mediaItemList.size() == 0) {
						// Restore Original View
						itemsJSONObject.remove("view");
						// Restores the requested view before asking the remote device, as
						// musicPlay does.
						itemsJSONObject.put("view", origView);	
						JSONObject mediaJSONObject = PlaybackListHelper.fetchRemoteMediaList(deviceId, dataJsonObject, relayType);						
						
						if (mediaJSONObject.has("error")) {
							logger.error("404 NOT_FOUND");
							
							// A remote reply with an "error" key gives 404 and code -606326.
							return MediaJsonHelper.buildJsonResponse("-606326", HttpServletResponse.SC_NOT_FOUND, request, response);							
						} else {							
							mediaItemList = PlaybackListHelper.parseMediaList(mediaJSONObject, deviceId);
						}		
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// Lookup failures of any kind, casts included, become 400 with code -706320.
				return MediaJsonHelper.buildJsonResponse("-706320", HttpServletResponse.SC_BAD_REQUEST, request, response);
			}
		} else {
			// Get the metaInfo from JSON string and create a MediaItemList.
			
			MediaType tab = MediaType.VIDEO;
			JSONArray metaList = dataJsonObject.getJSONArray("metaList");
			
			mediaItemList = PlaybackListHelper.buildMediaList(tab, peerId, metaList, deviceId, userId);
			
			// Only the first entry is inspected; the length guard keeps an empty metaList from
			// throwing.
			if (metaList.length() > 0 && metaList.getJSONObject(0).has("bookmark")) {				
				bookmarkOn = true;
			}
			
			// Save Remote Bookmark
			if (deviceId.equalsIgnoreCase("LOCAL") == false && bookmarkOn) {
				JSONObject mediaJsonObject = new JSONObject();
				JSONArray itemsJsonArray = new JSONArray();
				for (MediaItem mediaItem : mediaItemList) {
					itemsJsonArray.put(mediaItem.toJson());
				}
				mediaJsonObject.put("items", itemsJsonArray);
				
				try {
					if (deviceId.equalsIgnoreCase("DMS")) {
						PlaybackListHelper.saveDmsBookmarks(mediaItemList, udn);
					} else {
						PlaybackListHelper.saveRemoteBookmarks(mediaItemList, mediaJsonObject, deviceId, relayType, userId);
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			}
		}
		
		// Covers empty results from every branch; the answer is 406 with code -706324.
		if (mediaItemList == null || mediaItemList.size() == 0) {
			logger.error("Content List is zero");
			return MediaJsonHelper.buildJsonResponse("-706324", Response.Status.NOT_ACCEPTABLE.getStatusCode(), request, response);
		}
		
		// Play
		boolean isRequestOK = PlaybackListHelper.preparePlayList(mediaItemList, PlayerSettings.VIDEO_PLAYER, deviceId, udn);
		JSONObject jsonResponse = new JSONObject();
		
		// Same flow as music single-user mode. A null action reply gives 500 with -7083A1; an
		// interruption or a failed prepare answers 200 with -A03201.
		if (isRequestOK) {
			try {
				JSONObject resultJSONObject = ActionClient.sendAction("MEDIA_PLAY", PlayerSettings.VIDEO_PLAYER);
				
				if (resultJSONObject != null) {					
					jsonResponse.put("result", resultJSONObject.getString("result"));										
				} else {
					return MediaJsonHelper.buildJsonResponse("-7083A1", 500, request, response);
				}
			} catch (InterruptedException e) {
				jsonResponse.put("result", "-A03201");
			}
		} else {
			jsonResponse.put("result", "-A03201");
		}

		// Usage Statistics
		try {
			// Mirrors the music statistics with media type VIDEO; counts equal the list size.
			String srcDevice = "PC";
			String dstDevice = "";
			String playMode = "";
			String mediaType = "VIDEO";
			String runOSD = "PLAY";
			
			if (deviceId.equals("LOCAL")) {				
				playMode = "LOCAL";
				dstDevice = "PC";				
			} else {
				playMode = "STREAM";
				dstDevice = dataJsonObject.getString("device");
			}
			
			String networkState = "NO_ENTRY";	
			String nicChangeState = "";
			String content_totalnum = "";				
			String playCurFilter = Integer.toString(mediaItemList.size());
			String playTotalFilter = Integer.toString(mediaItemList.size());
			
			statsReporter.report(dstDevice, srcDevice, mediaType, runOSD, playMode, errorCode, playCurFilter, playTotalFilter, "", networkState, nicChangeState, content_totalnum);	
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		// Applied to the success body only; early error returns skip it.
		setContentLengthIfClosing(request, response, jsonResponse);
		logger.info("/player/video (end)");
		
		// Set Return Value
		return Response.ok(jsonResponse, "application/json").build();
	}
	
	/**
	 * Opens one file, with relay defaulting to "ON". When PEER_ID equals this host's peer id,
	 * "file" is Base64 of a local path that is checked and played through a FILE_PLAY action.
	 * Otherwise the item is found for the requesting peer and handed to ContentDownloadService,
	 * whose response is returned unchanged, with no statistics recorded.
	 */
	@POST
	@Path("/file")
	@Produces("application/json")
	public Response filePlay(
			@HeaderParam ("PEER_ID") String peerId,
			JSONObject dataJsonObject, 
			@DefaultValue("ON") @QueryParam("relay") String relayType,
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response) {
		logger.info("/player/file (start)");
		
		// Parameter Check
		String parameterString = MediaJsonHelper.validateFileRequest(dataJsonObject);
		if (!parameterString.equals("OK")) {
			return MediaJsonHelper.buildJsonResponse(parameterString, HttpServletResponse.SC_BAD_REQUEST, request, response);
		}
		
		try {
			String fileUrl = dataJsonObject.getString("file");
			String targetDevice = dataJsonObject.getString("device");			
			
			// A null PEER_ID fails this comparison and takes the download branch.
			if (AllSharePlayClient.getLocalPeerId().equals(peerId)) {
				// Start Processing File Play
				String decodeUrl = (new String(Base64.decodeBase64(fileUrl), "UTF-8"));
				File file = new File(decodeUrl);
				
				// A path that does not exist gives 406 with code -706332 before any action is
				// sent.
				if (!file.exists()) {
					return MediaJsonHelper.buildJsonResponse("-706332", Response.Status.NOT_ACCEPTABLE.getStatusCode(), request, response);
				}
				
				// A reply whose "result" equals ERROR in any case gives 400 with -706333; a null
				// reply gives 500 with -7083A1.
				JSONObject resultJSONObject = ActionClient.sendAction("FILE_PLAY", decodeUrl);
				
				if (resultJSONObject != null) {
					String result = resultJSONObject.getString("result");
					
					if (result.equalsIgnoreCase("ERROR")) {
						return MediaJsonHelper.buildJsonResponse("-706333", HttpServletResponse.SC_BAD_REQUEST, request, response);						
					}
				} else {
					return MediaJsonHelper.buildJsonResponse("-7083A1", 500, request, response);
				}
			} else {
				
				// Uses the current user id instead of the request's group id, so this library
				// lookup can differ from the one the play endpoints use.
				final String userId = AllSharePlayClient.getCurrentUserId();
				MediaDatabase allSharePlayLibraryManager = MediaDatabase.getInstance(userId);				
								
				if (allSharePlayLibraryManager != null) {
					// Looks up the still-encoded "file" value under the requesting peer.
					MediaItem contentItem = (MediaItem)allSharePlayLibraryManager.findFileItem(peerId, dataJsonObject.getString("file"));
					
					if (contentItem != null) {
						// Builds an OPEN_CONTENT descriptor with tab DOC, mtime set to now, the
						// peer as device, and a single entry in "Files".
						JSONObject contentInfoObject = new JSONObject();

						contentInfoObject.put("token", "");
						contentInfoObject.put("currentTab", "DOC");
						contentInfoObject.put("rotation", "OFF");
						contentInfoObject.put("duplication", "FALSE");
						contentInfoObject.put("discardable", "FALSE");
						contentInfoObject.put("mtime", System.currentTimeMillis());

						contentInfoObject.put("device", peerId);
						contentInfoObject.put("action", "OPEN_CONTENT");

						JSONArray fileArray = new JSONArray();
						JSONObject fileObject = new JSONObject();
						fileObject.put("Name", contentItem.getName());
						// Url and ID both use URL-safe Base64 without padding. Example: path "a"
						// encodes to "YQ", giving Url "contents/file/YQ".
						fileObject.put("Url", "contents/file/" + Base64.encodeBase64URLSafeString(contentItem.getPath().getBytes("UTF-8")));
						fileObject.put("ID", Base64.encodeBase64URLSafeString(contentItem.getPath().getBytes("UTF-8")));
						fileObject.put("Size", contentItem.getSize());
						fileArray.put(fileObject);
						
						contentInfoObject.put("Files", fileArray);
						// Exact match on "DMS"; only the non-DMS download receives relayType.
						if (targetDevice.equals("DMS")) {
							return ContentDownloadService.downloadDMSContentsWithSession(contentInfoObject, "", request, response);
						} else {
							return ContentDownloadService.downloadDeviceContentsWithSession(contentInfoObject, "", request, response, relayType);
						}	
					} else {
						logger.error("item == null");
						return MediaJsonHelper.buildJsonResponse("-706332", Response.Status.NOT_ACCEPTABLE.getStatusCode(), request, response);
					}
				} else {
					logger.error("allSharePlayLibraryManager == null");
					return MediaJsonHelper.buildJsonResponse("-706332", Response.Status.NOT_ACCEPTABLE.getStatusCode(), request, response);
				}
			}
			
			// Reached only by the local FILE_PLAY path; the download branch returns earlier.
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("result", "OK");
			
			// Usage Statistics
			try {
				// playMode is LOCAL for a LOCAL target in any case, otherwise STREAM, and a LOCAL
				// target reports PC as destination. Both counts are fixed at "1" because exactly
				// one file is played.
				String srcDevicePC = "LOCAL";
				if (!targetDevice.equalsIgnoreCase("LOCAL")) {
					srcDevicePC = "STREAM";
				}
				String srcDevice = "PC";
				String dstDevice = targetDevice;
				String mediaType = "FILES";
				String runOSD = "PLAY";
				String errorCode = "";
				
				if (srcDevicePC.equals("LOCAL")) {
					dstDevice = "PC";
				}
				
				String networkState = "NO_ENTRY";	
				String nicChangeState = "NO_VALUE";
				String content_totalnum = "";				
				String playCurFilter = "1";
				String playTotalFilter = "1";

				statsReporter.report(dstDevice, srcDevice, mediaType, runOSD, srcDevicePC, errorCode, playCurFilter, playTotalFilter, "", networkState, nicChangeState, content_totalnum);		
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			setContentLengthIfClosing(request, response, jsonResponse);
			logger.info("/player/file (end)");
			
			// Set Return Value
			return Response.ok(jsonResponse, "application/json").build();
		} catch (Exception e) {
			// Catches decoding, JSON and action failures alike, answering 400 with code -606330.
			logger.error(e.getMessage(), e);
			return MediaJsonHelper.buildJsonResponse("-606330", HttpServletResponse.SC_BAD_REQUEST, request, response);
		}
		
		
	}
		
	/**
	 * Returns the HLS status object for a stream peer. An empty id, a JSONException or a null
	 * status all give a bare 400 with no JSON body.
	 */
	@GET
    @Path("/video/streaming/status/{peerId}")
    @Produces("application/json")
    public Response getHlsTranscodingStatus(
    		@PathParam("peerId") String streamPeerId,
    		@Context HttpServletRequest request, 
			@Context HttpServletResponse response ) {
    	logger.info("GET /player/video/streaming (start)");
    	
    	// Check Validation
    	if (streamPeerId == null || streamPeerId.isEmpty()) {
    		logger.info("peerId == null || peerId.isEmpty()");
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	
    	JSONObject fileObject = null;
    	try {
    		fileObject = HlsTranscodingManager.getStatus(streamPeerId);
    	} catch (JSONException e) {
    		logger.error(e.getMessage(), e);
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	
    	logger.info("GET /player/video/streaming (end)");
    	
    	if (fileObject != null) {
    		return Response.ok(fileObject, "application/json").build();
    	} else {
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    }
	
	/**
	 * Resets or stops one HLS session. Checks run in order and the first failure picks the code:
	 * nulls, then empty resolution, then empty peer, then a non-alphanumeric file id, then
	 * resolution format. Example: "1280x720" passes, while "720p" gives -606354.
	 */
	@PUT
    @Path("/video/streaming/{id}")
    @Produces("application/json")
    public Response resetHlsBookmark(
    		@PathParam("id") String fileId, 
    		@QueryParam("resolution") String resolution, 
    		@QueryParam("peerId") String streamPeerId,
    		@QueryParam("cmd") String cmd,
    		@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
    	logger.info("PUT /player/video/streaming (start)");
    	final String userId = AllSharePlayClient.getGroupId(request);
    	
    	// Check Parameter Is Exists
    	String parameterString = "OK";
    	// Null checks come first so the isEmpty and matches calls that follow cannot dereference a
    	// null resolution or peer.
    	if (resolution == null || streamPeerId == null) {
    		parameterString = "-606350";
    	} else if (resolution.isEmpty()) { 
    		parameterString = "-606351";
    	} else if (streamPeerId.isEmpty()) { 
    		parameterString = "-606352";
    	} else if (!fileId.matches("[a-zA-Z0-9]*")) {
    		parameterString = "-606353";
    	} else if (!resolution.matches("[0-9]*x[0-9]*")) {
    		parameterString = "-606354";
    	}
    	
    	if (!parameterString.equals("OK")) {
    		return MediaJsonHelper.buildJsonResponse(parameterString, HttpServletResponse.SC_BAD_REQUEST, request, response);
    	}
    	
    	// After the chain above, only an empty file id can still hold here; it gets a bare 400
    	// without a JSON body.
    	if (fileId == null || fileId.isEmpty() || resolution == null || resolution.isEmpty() || streamPeerId == null || streamPeerId.isEmpty()) {
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	
    	JSONObject resultObject = null;
    	try {
    		// A missing or empty cmd means reset, "stop" in any case stops the session, and any
    		// other value gives a bare 400.
    		if (cmd == null || cmd.isEmpty() || cmd.equalsIgnoreCase("reset")) {
    			resultObject = HlsTranscodingManager.resetBookmark(fileId, resolution, streamPeerId, userId);
    		} else if (cmd.equalsIgnoreCase("stop")) {
    			resultObject = HlsTranscodingManager.stopStreaming(fileId, resolution, streamPeerId, userId);
        	} else {
    			return Response.status(Response.Status.BAD_REQUEST).build();
    		}
    		
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
    		return Response.status(Response.Status.BAD_REQUEST).build();
		}
    	
    	logger.info("/player/video/streaming (end)");
    	
    	if (resultObject != null) {
    		return Response.ok(resultObject, "application/json").build();
    	} else {
    		// A null result from the manager becomes 400 with code -706354.
    		return MediaJsonHelper.buildJsonResponse("-706354", HttpServletResponse.SC_BAD_REQUEST, request, response);
    	}
    }
	
    /**
     * Batch form of resetHlsBookmark. The raw body must be JSON with a non-empty "items" array,
     * otherwise codes -60635A (no items), -60635B (empty) or -606355 (malformed) apply. An
     * IOException from the manager gives a bare 500, and a null result gives -706355.
     */
    @POST
    @Path("/video/streaming")
    @Produces("application/json")
    public Response resetHlsBookmarkList(
    		String data, 
    		@QueryParam("resolution") String resolution, 
    		@QueryParam("peerId") String peerId,
    		@QueryParam("cmd") String cmd,
    		@Context HttpServletRequest request,
			@Context HttpServletResponse response) {    	
    	logger.info("POST /player/video/streaming (start)");
    	final String userId = AllSharePlayClient.getGroupId(request);
    	
    	JSONObject jsonRoot = null;
    	JSONObject resultObject = null;
    	
    	// Check Parameter Is Exists
    	String parameterString = "OK";
    	// Same ordered checks as the single-item endpoint, with their own codes and no file id
    	// rule.
    	if (resolution == null || peerId == null) {
    		parameterString = "-606356";
    	} else if (resolution.isEmpty()) { 
    		parameterString = "-606357";
    	} else if (peerId.isEmpty()) { 
    		parameterString = "-606358";
    	} else if (!resolution.matches("[0-9]*x[0-9]*")) {
    		parameterString = "-606359";
    	}
    	
    	if (!parameterString.equals("OK")) {
    		return MediaJsonHelper.buildJsonResponse(parameterString, HttpServletResponse.SC_BAD_REQUEST, request, response);
    	}
    	
    	// Parameter Check
    	if (resolution == null || resolution.isEmpty() || peerId == null || peerId.isEmpty()) {
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	
    	JSONArray jsonArray = null;
    	try {
    		jsonRoot =  new JSONObject(data);
    		
    		if (jsonRoot.has("items")) {
    			try {    			
    				// A non-array "items" throws JSONException, caught by the outer handler as
    				// -606355.
    				jsonArray = jsonRoot.getJSONArray("items");
    			
    				if (jsonArray.length() == 0) { 
    					return MediaJsonHelper.buildJsonResponse("-60635B", HttpServletResponse.SC_BAD_REQUEST, request, response);
    				}
        		
    				// Uses the same cmd dispatch as the single-item endpoint.
    				if (cmd == null || cmd.isEmpty() || cmd.equalsIgnoreCase("reset")) {
    					resultObject = HlsTranscodingManager.resetBookmarks(jsonArray, resolution, peerId, userId);
    				} else if (cmd.equalsIgnoreCase("stop")) {
    					resultObject = HlsTranscodingManager.stopStreamings(jsonArray, resolution, peerId, userId);
    				} else {
    					return Response.status(Response.Status.BAD_REQUEST).build();
    				}
        	
    				logger.info("/player/video/streaming (end)");
    			} catch (IOException e) {
    				logger.error(e.getMessage());
    				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    			}
    		} else {
    			return MediaJsonHelper.buildJsonResponse("-60635A", HttpServletResponse.SC_BAD_REQUEST, request, response);
    		}
    		
    		if (resultObject != null) {  
    			return Response.ok(resultObject, "application/json").build();
    		} else {
    			return MediaJsonHelper.buildJsonResponse("-706355", HttpServletResponse.SC_BAD_REQUEST, request, response);
    		}
    	} catch (JSONException e) {
    		logger.error(e.getMessage());
    		return MediaJsonHelper.buildJsonResponse("-606355", HttpServletResponse.SC_BAD_REQUEST, request, response);
    	}
    } 
    
	/**
	 * Starts transcoding and lets the manager write to the raw response. True gives an empty 200;
	 * false or any exception gives 500. stime is passed through unchecked and may be null.
	 */
	@PUT
    @Path("/video/transcoding/{id}")
    public Response transcodingVideoFile(	
    		@HeaderParam ("PEER_ID") String streamPeerId,
    		@PathParam("id") String fileId, 
    		@QueryParam("resolution") String resolution, 
    		@QueryParam("stime") String stime, 
    		@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
    	logger.info("PUT /player/video/transcoding (start)");
    	final String userId = AllSharePlayClient.getGroupId(request);
    	
    	if (fileId == null || fileId.isEmpty() || resolution == null || resolution.isEmpty()) {
    		return Response.status(Response.Status.BAD_REQUEST).build();
    	}
    	
    	boolean bResult = false;
    	try {
			bResult = HlsTranscodingManager.transcode(fileId, resolution, stime, userId, response);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
    	
    	if (bResult == true) {
    		return Response.ok().build();
    	} else {
    		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    	}
    }
    
    /**
     * Streams content by id; the handler writes the body itself, so nothing is returned.
     * endTransfer sits in finally, so every beginTransfer is matched even when streaming fails.
     */
    @GET
    @Path("/streaming/{id:.*}")
    public void streaming(
    		@HeaderParam ("PEER_ID") String peerId,
    		@PathParam("id") String contentId,
    		@QueryParam("resize") String resizeInfo,
    		@QueryParam("rotation") String rotationMode,
    		@QueryParam("orientation") String orientation,
    		@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
    	logger.info("/player/streaming/{id:.*}:" + contentId + "(start)");
    	
    	try {
			AllSharePlayClient.beginTransfer();
			double morientation = 0.0;
			// A missing rotation defaults to "OFF".
			if(rotationMode == null || rotationMode.isEmpty()) {
				rotationMode = "OFF";
			}
			if(orientation != null && !orientation.isEmpty()) {
				// Example: "90" becomes 90.0. A non-numeric value throws NumberFormatException,
				// which the catch below logs, so streaming never starts but the transfer is still
				// ended.
				morientation =  Double.parseDouble(orientation);
			}
			StreamingHandler.stream(peerId, contentId, resizeInfo, rotationMode, morientation, request, response, false);
    	} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			AllSharePlayClient.endTransfer();
		}
		logger.info("/player/streaming/{id:.*}:" + contentId  + "(end)");
    }
    
    /**
     * Writes only the headers a GET would send for this id, then answers 200.
     */
    @HEAD
    @Path("/streaming/{id:.*}")
    public Response headStreaming (
    		@PathParam("id") String contentId,
    		@Context HttpServletRequest request,
			@Context HttpServletResponse response) {
    	logger.info("Head:/player/streaming/{id:.*}:" + contentId + "(start)");
    	
    	StreamingHandler.writeHeaders(contentId, request, response);
    	logger.info("Head:/player/streaming/{id:.*}:" + contentId + "(end)");
    	
    	return Response.ok().build();
    }
    
    /**
     * Returns an items array and totalCount. A body whose items carry "uri" looks up one MUSIC
     * entry by uri; otherwise the list comes from getMediaList using items.view.
     */
    @Path("/metaInfo")
    @POST
    public Response metaInfo(@HeaderParam ("PEER_ID") String peerId, String data, @QueryParam("isFolderView") String isFolderView, @Context HttpServletRequest request, @Context HttpServletResponse response) {
    	logger.info("/player/metaInfo (start)");
    	final String userId = AllSharePlayClient.getGroupId(request);
    	
    	response.setCharacterEncoding("UTF-8");
    	logger.debug(data);
    	
    	// Parameter Check
		if (data == null || "".equals(data.trim()) || data.trim().length() <= 0) {
			logger.error("Parameter Error");
			return MediaJsonHelper.buildJsonResponse("-606340", HttpServletResponse.SC_BAD_REQUEST, request, response);
		}
    	
    	JSONObject jsonRoot = null, itemsObject = null;
    	
    	ArrayList<MediaEntry> mediaEntryList = null;
    	JSONArray itemsArray = null;
    	
    	if (data != null) {
    		// Parsing happens outside any try, so malformed JSON, or a body without "items",
    		// throws out of the method.
    		jsonRoot = new JSONObject(data);
    		
    		itemsObject = jsonRoot.getJSONObject("items");
    		String uri = null;
    		
    		// URI lookup failures are only logged; the list stays empty and totalCount becomes 0.
    		if (itemsObject != null && itemsObject.has("uri")) {
    			mediaEntryList = new ArrayList<MediaEntry>();
    			
    			try {
    				uri = itemsObject.getString("uri");
    				MediaDatabase mediaDatabase = MediaDatabase.getInstance(userId);
    				MediaEntry mediaEntry = mediaDatabase.findByUri(MediaType.MUSIC, peerId, uri);
    				
    				if (mediaEntry != null) {
    					mediaEntryList.add(mediaEntry);
    				}
    			} catch (Exception e) {
    				logger.error(e.getMessage(), e);
    			}
    		} else {
    			try {   				
    				if (itemsObject != null) {
    					String type = itemsObject.getString("view");

						MediaDatabase mediaDatabase = MediaDatabase.getInstance(userId);
						
						// Folder View Check
						if (type.equals("FOLDER")) {
							// When FolderView Setting ALL View
							itemsObject.remove("view");
							// FOLDER becomes FOLDER_ALL here, unlike the SONG and CLIP rewrites in
							// the play endpoints.
							itemsObject.put("view", "FOLDER_ALL");
							itemsObject.put("isFolderView", "true");
							mediaEntryList = mediaDatabase.getMediaList(peerId, jsonRoot);
						} else {
							// When FolderView Setting SINGLE View
							mediaEntryList = mediaDatabase.getMediaList(peerId, jsonRoot);
						}
    				}    				
    			} catch (Exception e) {
    				logger.error(e.getMessage(), e);
    				return MediaJsonHelper.buildJsonResponse("-606340", HttpServletResponse.SC_BAD_REQUEST, request, response);
    			}
    		}
    	}
    	
    	if (mediaEntryList != null) {
    		itemsArray = PlaybackListHelper.toJsonArray(mediaEntryList);    		
    	}    	
    	
    	JSONObject fileInfoObject = new JSONObject();

		fileInfoObject.put("items", itemsArray);
		// A built list gives a numeric count. With no list, totalCount is the string "0", and
		// putting a null array leaves "items" out of the object.
		if (mediaEntryList != null) {
			fileInfoObject.put("totalCount", itemsArray.length());
		} else {
			fileInfoObject.put("totalCount", "0");
		}
		
		logger.info("/player/metaInfo (end)");
		setContentLengthIfClosing(request, response, fileInfoObject);		    	
		return Response.ok(fileInfoObject, "application/json").build();
    }
    
    /**
     * Sends a whole file by id inside the transfer bracket; errors are logged and no status is set
     * here.
     */
    @Path("/file/{id:.*}")
    @GET
    public void file(@PathParam("id") String contentId, @Context HttpServletRequest request, @Context HttpServletResponse response) {    	
    	AllSharePlayClient.beginTransfer();
    	try {
    		StreamingHandler.sendFile(contentId, response);
    	} catch (Exception e) {
    		logger.error(e.getMessage(), e);
    	} finally {
    		AllSharePlayClient.endTransfer();
    	}        
    }
    
    /**
     * HEAD counterpart of the file GET, sharing the streaming header writer.
     */
    @Path("/file/{id:.*}")
    @HEAD
    public Response fileHead (@PathParam("id") String contentId, @Context HttpServletRequest request, @Context HttpServletResponse response) {
    	logger.info("Head:/player/file/{id:.*} (start)");
    	
    	StreamingHandler.writeHeaders(contentId, request, response);
    	logger.info("Head:/player/file/{id:.*} (end)");
    	
    	return Response.ok().build();
    }

	/**
	 * Only for Connection: close, sets Content-Length to the length of the two-space-indented JSON
	 * text. Any exception is logged and swallowed, so the caller still returns its body.
	 */
	private static void setContentLengthIfClosing(
			HttpServletRequest request, HttpServletResponse response,
			JSONObject responseJSON) {
		try {
			if("close".equalsIgnoreCase(request.getHeader("Connection"))) {
				response.setContentLength(responseJSON.toString(2).length());
			}			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}

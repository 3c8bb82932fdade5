/*
 * Serves the music library as JSON over JAX-RS: paged lists of songs, albums, artists, genres and
 * folders, the songs inside one album, artist, genre or folder, one song's metadata, metadata for
 * a client-chosen selection, and deletion of a selection. Every endpoint first resolves the
 * caller's group with AllSharePlayClient.getGroupId and works on that group's MediaDatabase,
 * filtered by the peer in the PEER_ID header. Listing handlers normalize the query parameters,
 * read one page plus total counts, build item JSON, and let MediaJsonHelper.putPageInfo add the
 * paging fields. Failures return an ErrorResponse whose body holds a "result" code, usually with
 * status 400 for bad input and 500 for failures. When the client sent "Connection: close", the
 * Content-Length is set from the indented JSON text, either inline or through applyCloseHeader.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import query.ClipQuery;
import link.util.http.ErrorResponse;
import pcloud.core.media.AlbumItem;
import pcloud.core.media.ArtistItem;
import pcloud.core.media.FolderItem;
import pcloud.core.media.GenreItem;
import pcloud.core.media.MediaType;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaEntry;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.util.FolderCacheManager;
import pcloud.core.peer.PeerChecker;
import pcloud.db.MediaDatabase;
import pcloud.db.RevisionType;
import pcloud.device.service.response.MediaJsonHelper;

/**
 * All endpoints below are relative to this base path. The class keeps no instance state, so the
 * static logger is the only field the handlers share.
 */
@Path("/media/music")
public class MusicManagerService {
	
	private static Logger logger = LoggerFactory.getLogger(MusicManagerService.class);
	
	/**
	 * Lists one page of songs. The sort defaults to RECENT, a changed shared folder or a failed
	 * validateParams returns 400, and null or empty parameters are then normalized to "". On
	 * success the body holds "songs", the page info from putPageInfo and "docRevision".
	 */
	@GET
	@Path("/songs")
	@Produces("application/json")
	public Response getMusicSongs(
			@HeaderParam("PEER_ID") String peerId,
			@QueryParam("sort") String sort,
			@QueryParam("id") String id,
			@QueryParam("maxItems") int maxItems,			
			@QueryParam("jumpIndex") String jumpIndex,
			@QueryParam("search") String searchTitle,
			@QueryParam("searchAll") String searchSinger,
			@QueryParam("forceRefresh") String forceRefresh,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response
	) {
		logger.info("/media/music/songs (start)");
		String userId=AllSharePlayClient.getGroupId(request);
		
		String src;
		// True only when the X-Source header equals one of the two listed values exactly;
		// comparison is case-sensitive. The flag is handed to putMusicItemWithPeers for each song.
		boolean isHomeSyncSource = (src = request.getHeader("X-Source")) != null && (src.equals("HomeSync") || src.equals("SamsungLink"));
		
		// Songs default to RECENT, while every other listing in this class defaults to ATOZ. The
		// default is applied before validation, so validateParams never sees an empty sort here.
		if(sort == null || sort.isEmpty()) {
			sort = "RECENT";
		}
		response.setCharacterEncoding("UTF-8");
		JSONObject resBodies = new JSONObject();
		
		// Checked before parameter validation, so a changed shared folder takes priority: the
		// client gets 400 with this code even when maxItems or sort is also invalid.
		boolean changedSharedFolder = AllSharePlayClient.isSharedFolderChanged(userId);
		if (changedSharedFolder) {
			JSONObject result = new JSONObject();
			logger.error("Shared folder changed");
			result.put("result", "-704351");
			applyCloseHeader( request,response,result);
			return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
		}
		// Validation sees the raw values, so jumpIndex, search and searchAll may still be null at
		// this point. The call returns the literal "OK" or an error code, and that code becomes
		// the "result" of the 400 reply.
		String validQueryString = ClipQuery.validateParams("songs", maxItems, sort, jumpIndex, searchTitle, searchSinger);
		if(!validQueryString.equals("OK")) {
			JSONObject error = new JSONObject();
			logger.error("***** getMusicSongs:ParamError");
			error.put("result", validQueryString);
			// On this path Content-Length is set whatever the Connection header says, unlike the
			// success path, which only sets it for "close".
			response.setContentLength(error.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, error, "application/json").build();
		}
		
		// Normalization runs only after validation, and from here on the database calls receive
		// non-null strings.
		if(id == null || id.isEmpty())	 id = "";
		// A jump index overrides the requested sort. For example, sort=RECENT&jumpIndex=M is
		// queried as ATOZ, because getSortOrder and isDescending below read the adjusted value.
		if(jumpIndex != null && !jumpIndex.isEmpty()) sort = "ATOZ";
		else if(jumpIndex == null || jumpIndex.isEmpty()) jumpIndex = "";
		if(searchTitle == null || searchTitle.isEmpty()) searchTitle = "";
		if(searchSinger == null || searchSinger.isEmpty()) searchSinger = "";
		
		logger.debug("view_re \t\t: " + sort);
		logger.debug("id_re \t\t\t: " + id);
		logger.debug("maxItems_re \t: " + maxItems);
		logger.debug("jumpIndex_re \t: " + jumpIndex);
		logger.debug("search_re \t\t: " + searchTitle);
		logger.debug("searchAll  \t: " + searchSinger);

		try {
			// Both helpers read the already-adjusted sort. The false flag is the one every
			// non-folder listing passes; getViewFolder passes true.
			boolean isDescending =  ClipQuery.isDescending(sort);
			String sortOrder = ClipQuery.getSortOrder(sort, false);
			
			MediaDatabase database= MediaDatabase.getInstance(userId);
			// The page is selected by peer, the two searches, sort order and direction, the id and
			// jumpIndex values and maxItems. The returned list is both converted to JSON and
			// passed to the page checks.
			List<MediaItem> songs = database.getItems(
					MediaType.MUSIC,
					peerId, searchTitle, searchSinger, sortOrder, isDescending, id, jumpIndex, maxItems
					);

			// The total uses the same peer and search filters but ignores id and jumpIndex, so it
			// counts the whole filtered set rather than the page.
			int totalItemCount = database.countItems(MediaType.MUSIC, peerId, searchTitle, searchSinger);
			
			//determine whether this page is the first and the last one
			boolean isFirstpage = MediaDatabase.isFirstPage(id, null, maxItems, songs, totalItemCount);
			boolean isLastpage = MediaDatabase.isLastPage(id, null, maxItems, songs, totalItemCount);	
			
			// The scanning state is only forwarded to putPageInfo, which places it in the reply.
			boolean isScanning = database.isScanning(peerId);
		
			JSONArray musicArray = new JSONArray();
			JSONObject musicJsonItem;
			
			MediaItem item;
			// Each song is converted with its zero-based position i in the page. This differs from
			// the album, artist and genre lists, which write a 1-based "index" themselves.
			for(int i = 0, len = songs.size(); i < len; ++i) {
				
				item = songs.get(i);
				musicJsonItem = new JSONObject();
				musicJsonItem = MediaJsonHelper.putMusicItemWithPeers(i, musicJsonItem, isHomeSyncSource, item, peerId);
				musicArray.put(musicJsonItem);
				musicJsonItem = null;
				item = null;
			}
			
			resBodies.put("songs", musicArray);
			// putPageInfo returns the object that is used from here on, so later puts go onto its
			// result.
			resBodies = MediaJsonHelper.putPageInfo(database, resBodies, totalItemCount, isFirstpage, isLastpage, isScanning, peerId);
			// The revision is read after the page and the counts. The songs, albums, artists and
			// genres listings add it; the folder listing and the per-album, per-artist, per-genre
			// and per-folder song lists do not.
			resBodies.put("docRevision", database.getRevision(RevisionType.MUSIC, peerId));
			
			// The list is cleared only after every song has been copied into musicArray.
			songs.clear();
			songs = null;
			musicArray = null;			
						
		} catch (JSONException e) {	
			JSONObject result = new JSONObject();			
			result.put("result", "-704320");
			response.setContentLength(result.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, result, "application/json").build();
		}catch (NullPointerException e) {
			JSONObject error = new JSONObject();
			error.put("result", "-704320");
			response.setContentLength(error.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, error, "application/json").build();
		}catch (Exception e) {
			JSONObject error = new JSONObject();
			error.put("result", "-704320");
			response.setContentLength(error.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, error, "application/json").build();
		}
		
		try {
			// Content-Length is only set when the client asked to close the connection. It is the
			// length of toString(2), the JSON indented by two spaces. Any failure here is logged,
			// and the 200 reply is still sent.
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(resBodies.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		logger.info("/media/music/songs (end)");
		return Response.ok(resBodies, "application/json").build();
	}

	//getMusicSong
	@GET
	@Path("/songs/{id}")
	@Produces("application/json")

	public Response getMusicSong(
			@HeaderParam("PEER_ID") String peerId,
			@PathParam("id") String id,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response	
	) {	
		
		// Returns the metadata fields of one song. Unlike the list endpoints, it does no
		// shared-folder check and no parameter validation beyond a non-empty id.
		logger.info("/media/music/songs/{id} (start)");		
		String userId=AllSharePlayClient.getGroupId(request);
		JSONObject resBodies = new JSONObject();

		// An empty id gets 400 before the character encoding is set or the database is opened.
		if(id == null || id.isEmpty()) {
			logger.error("id is Empty");
			resBodies.put("result", "-604320");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, resBodies, "application/json").build();
		}
	
		response.setCharacterEncoding("UTF-8");
	
		try {
			MediaDatabase database= MediaDatabase.getInstance(userId);
			// The cast assumes getItem for MUSIC yields a MediaItem. A ClassCastException or a
			// database failure is turned into 500 by the catch blocks below.
			MediaItem item = (MediaItem) database.getItem(MediaType.MUSIC, peerId, id);
	
			// A song that is not found is not an error: the reply is 200 with an empty object.
			if(item != null) {
				resBodies.put("mime_type"	, item.getMimeType());
				resBodies.put("title"		, item.getTitle());
				resBodies.put("duration"	, item.getDuration());
				resBodies.put("size"			, item.getSize());
				resBodies.put("artist"		, item.getArtist());
				resBodies.put("composer"	, item.getComposer());
				resBodies.put("album"		, item.getAlbum());
				resBodies.put("year"			, item.getYear());
				resBodies.put("thumbnail"	, item.getThumbnail());
				resBodies.put("fileName"	, item.getFileName());
			}
		} catch (JSONException e) {	
			// If a put failed partway through, resBodies may already hold some song fields; the
			// result code is added next to them.
			resBodies.put("result", "-704320");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		} catch (Exception e) {
			resBodies.put("result", "-704320");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}
		
		try {
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(resBodies.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		logger.info("/media/music/songs/{id} (end)");
		return Response.ok(resBodies, "application/json").build();
	}
	
	//getMusicAlbums
	@GET
	@Path("/albums")
	@Produces("application/json")

	public Response getMusicAlbums(	
			@HeaderParam("PEER_ID") String peerId,
			@QueryParam("sort") String sort,			
			@QueryParam("id") String id,			
			@QueryParam("maxItems") int maxItems,				
			@QueryParam("jumpIndex") String indexletter,		
			@QueryParam("search") String searchTitle,	
			@QueryParam("forceRefresh") String forceRefresh,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response	
	) {

		// Lists one page of albums. The sort defaults to ATOZ, and the flow mirrors getMusicSongs.
		// The reply also carries "totalSongCount" next to the album count used for paging.
		logger.info("/media/music/albums (start)");
		String userId=AllSharePlayClient.getGroupId(request);
		
		if(sort == null || sort.isEmpty()) sort = "ATOZ";
		response.setCharacterEncoding("UTF-8");
		JSONObject resBodies = new JSONObject();
		
		boolean changedSharedFolder = AllSharePlayClient.isSharedFolderChanged(userId);
		if (changedSharedFolder) {
			JSONObject result = new JSONObject();
			logger.error("Shared folder changed");
			result.put("result", "-704351");
			applyCloseHeader( request,response,result);
			return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
		}
		
		// Albums take only a title search, so null is passed in the second search slot. The jump
		// index is still validated.
		String validQueryString = ClipQuery.validateParams("albums", maxItems, sort, indexletter, searchTitle, null);
		if(!validQueryString.equals("OK")) {
			logger.error("***** getMusicAlbums:ParamError");
			resBodies.put("result", validQueryString);
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, resBodies, "application/json").build();
		}
				
		
		if(id == null || id.isEmpty()) id = "";
		
		if(searchTitle == null || searchTitle.isEmpty()) searchTitle = "";	
		// As for songs, any jump index forces the ATOZ sort before the order is computed.
		if(indexletter != null && !indexletter.isEmpty()) sort = "ATOZ";
		else if(indexletter == null || indexletter.isEmpty()) indexletter = "";
		
		logger.debug("view_re \t\t: " + sort);
		logger.debug("id_re \t\t\t: " + id);
		logger.debug("maxItems_re \t: " + maxItems);
		logger.debug("jumpIndex_re \t: " + indexletter);
		logger.debug("search_re \t\t: " + searchTitle);
		
		try {
			String sortOrder = ClipQuery.getSortOrder(sort, false);
			boolean isDescending = ClipQuery.isDescending(sort);
			
			MediaDatabase database= MediaDatabase.getInstance(userId);
			List<AlbumItem> albums = database.getItems(MediaType.ALBUM, peerId, searchTitle, null, sortOrder, isDescending, id, indexletter, maxItems);
			
			// albumCount drives the first-page and last-page flags and the page info. songCount is
			// reported separately as totalSongCount.
			int  albumCount		= database.countItems(MediaType.ALBUM, peerId, searchTitle, null);
			// Uses the same filters as the album count, plus a true flag; the resulting figure is
			// sent as totalSongCount.
			int  songCount			= database.countSongs(MediaType.ALBUM, peerId, searchTitle, null, true);
			boolean isScanning = database.isScanning(peerId);
			boolean isFirstpage = MediaDatabase.isFirstPage(id, null, maxItems, albums, albumCount);
			boolean isLastpage= MediaDatabase.isLastPage(id, null, maxItems, albums, albumCount);	
			
			JSONArray albumArray = new JSONArray();
			JSONObject albumJsonItem;
		
			AlbumItem albumItem;
			
			for(int i = 0, len = albums.size(); i < len; ++i) {
				
				albumItem = albums.get(i);
				albumJsonItem = new JSONObject();
				
				// The index is 1-based within the page, so the first album of every page has index
				// 1.
				albumJsonItem.put("index", i+1);
				albumJsonItem.put("id", albumItem.getId());
				albumJsonItem.put("title", albumItem.getTitle());
				albumJsonItem.put("artist", albumItem.getArtist());
				albumJsonItem.put("numOfSongs", albumItem.getNumOfSongs());			
				albumJsonItem.put("thumbnailPeerId", albumItem.getThumbnailPeerId());
				albumJsonItem.put("thumbnailUri", albumItem.getThumbnail());			
				albumJsonItem.put("indexLetter", albumItem.getIndexLetter());				
				albumArray.put(albumJsonItem);
				
				albumItem = null;
				albumJsonItem = null;
			}
			
			resBodies.put("albums", albumArray);
			resBodies.put("totalSongCount", songCount);
			resBodies =	MediaJsonHelper.putPageInfo(database, resBodies,  albumCount, isFirstpage, isLastpage, isScanning, peerId);
			resBodies.put("docRevision", database.getRevision(RevisionType.MUSIC, peerId));

			albums.clear();
			albums = null;
			albumArray = null;
		} catch (JSONException e) {	
			// The result code goes into the same resBodies that may already hold "albums", so a
			// failed reply can carry partial data.
			resBodies.put("result", "-704340");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}catch (NullPointerException e) {
			resBodies.put("result", "-704340");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}catch (Exception e) {
			resBodies.put("result", "-704340");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}
		
		try {
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(resBodies.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		logger.info("/media/music/albums (end)");
		return Response.ok(resBodies, "application/json").build();
	}
	
	/**
	 * Lists one page of the songs in one album. This method validates inline instead of calling
	 * validateParams, and it does no shared-folder check. An unknown album gives 200 with an empty
	 * body.
	 */
	@GET
	@Path("/albums/{albumId}/songs")
	@Produces("application/json")
	
	public Response getSongsByAlbumId(
			@HeaderParam("PEER_ID") String peerId,
			@PathParam("albumId") String albumId,
			@QueryParam("sort") String sort,
			@QueryParam("id") String id,
			@QueryParam("maxItems") int maxItems,
			@QueryParam("forceRefresh") String forceRefresh,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response	
	) {	
		logger.info("/media/music/albums/albumId/songs (start)");
		String userId = AllSharePlayClient.getGroupId(request);
		
		String src;
		boolean isHomeSyncSource = (src = request.getHeader("X-Source")) != null && (src.equals("HomeSync") || src.equals("SamsungLink"));

		if(sort == null || sort.isEmpty()) {
			sort = "ATOZ";
		}
		
		JSONObject resBodies = new JSONObject();
		response.setCharacterEncoding("UTF-8");
		
		// A maxItems query parameter that is absent arrives as 0, the JAX-RS default for an int,
		// so a request without maxItems is rejected here with the first code.
		if(maxItems == 0 || albumId == null) {
			logger.error("maxItems is 0 or albumid is null");
			resBodies.put("result", "-604350");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, resBodies, "application/json").build();
		}
		// The accepted range is -300 to 300 inclusive, with 0 already excluded. For example, -300
		// and 300 pass and 301 fails. Negative values in range reach album.query unchanged.
		if(maxItems < -300 || maxItems > 300) {
			logger.error("maxItems is invalid. ");
			resBodies.put("result", "-604351");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, resBodies, "application/json").build();
		}
		
		if(albumId.isEmpty()) albumId = "";
		if(id == null || id.isEmpty()) id = "";
		logger.debug("albumId_re     : " + albumId);
		logger.debug("view_re \t\t: " + sort);
		logger.debug("id_re \t\t\t: " + id);
		logger.debug("maxItems_re \t: " + maxItems);
		
		try {
			MediaDatabase database= MediaDatabase.getInstance(userId);
			// The cast means a non-album result from getItem is caught below as 500.
			AlbumItem album = (AlbumItem) database.getItem(MediaType.ALBUM, peerId, albumId);
			// If the album is not found, nothing is added, and the reply is 200 with an empty
			// object.
			if(album != null) {
				boolean isDescending = ClipQuery.isDescending(sort);

				// The sort order and direction are derived as in the top-level listings. No search
				// or jump index applies to an album's songs.
				List<MediaItem> songs = album.query(ClipQuery.getSortOrder(sort, false), isDescending, id, null, maxItems, false, null, false);
				// The count covers the whole album, so the paging flags compare the returned page
				// against all of its songs.
				int songsCount =	album.countItems(false, null);
				boolean isFirstpage = MediaDatabase.isFirstPage(id, null, maxItems, songs, songsCount);
				boolean isLastpage = MediaDatabase.isLastPage(id, null, maxItems, songs, songsCount);	
				boolean isScanning = database.isScanning(peerId);
				
				JSONArray musicArray = new JSONArray();
				JSONObject musicJsonItem;
				
				MediaItem item;
				
				for(int i = 0, len = songs.size(); i < len; ++i) {
					
					item = songs.get(i);
					musicJsonItem = new JSONObject();
					musicJsonItem = MediaJsonHelper.putMusicItemWithPeers(i, musicJsonItem, isHomeSyncSource, item, peerId);
					musicArray.put(musicJsonItem);

					musicJsonItem = null;
					item = null;
				}
				
				resBodies.put("songs", musicArray);
				// Only "songs" and the page info are returned; this list carries no docRevision.
				resBodies = MediaJsonHelper.putPageInfo(database, resBodies, songsCount, isFirstpage, isLastpage, isScanning, peerId);
				songs.clear();
				songs = null;
			
				musicArray = null;
			} else {
				logger.error("album != null");
			}
		} catch (JSONException e) {
			logger.error("***** getSongsbyAlbums:JSONException");
			resBodies.put("result", "-704350"); 
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}catch (NullPointerException e) {
			logger.error("***** getSongsbyAlbums:NullPointerException");
			resBodies.put("result", "-704350"); 
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		} catch (Exception e) {
			logger.error(e.getMessage());
			resBodies.put("result", "-704350"); 
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}
		
		try {
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(resBodies.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("/media/music/albums/albumId/songs (end)");
		return Response.ok(resBodies, "application/json").build();
	}
	
	//getMusicArtists
	@GET
	@Path("/artists")
	@Produces("application/json")
	
	public Response getMusicArtists(
			@HeaderParam("PEER_ID") String peerId,
			@QueryParam("sort") String sort,			
			@QueryParam("id") String id,			
			@QueryParam("maxItems") int maxItems,			
			@QueryParam("jumpIndex") String indexletter,		
			@QueryParam("search") String searchTitle,
			@QueryParam("forceRefresh") String forceRefresh,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response	
	) {	
		// Lists one page of artists with the same default sort, shared-folder check, validation
		// and jump-index rule as the album list. The reply holds "artists", "totalSongCount", the
		// page info and "docRevision".
		logger.info("ContentsManager getMusicArtists Start");
		
		String userId=AllSharePlayClient.getGroupId(request);
		
		if(sort == null || sort.isEmpty()) {
			sort = "ATOZ";
		}
		
		response.setCharacterEncoding("UTF-8");
		
		boolean changedSharedFolder = AllSharePlayClient.isSharedFolderChanged(userId);
		if (changedSharedFolder) {
			JSONObject result = new JSONObject();
			logger.error("Shared folder changed");
			result.put("result", "-704351");
			applyCloseHeader( request,response,result);
			return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
		}
		
		// The "artists" type is validated with a title search only; the second search slot is
		// null.
		String validQueryString = ClipQuery.validateParams("artists", maxItems, sort, indexletter, searchTitle, null);
		// The body object is created only after the shared-folder check, which replies with its
		// own object.
		JSONObject resBodies = new JSONObject();

		if(!validQueryString.equals("OK")) {
			logger.error("***** getMusicArtists:ParamError");
			resBodies.put("result", validQueryString);
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, resBodies, "application/json").build();
		}
		
		if(id == null || id.isEmpty()) id = "";

		//ARTISTS ALSO SAME WITH ALBUMS
		if(indexletter != null && !indexletter.isEmpty()) sort = "ATOZ";
		else if(indexletter == null || indexletter.isEmpty()) indexletter = "";
		if(searchTitle == null || searchTitle.isEmpty()) searchTitle = "";
		
		logger.debug("view_re \t\t: " + sort);
		logger.debug("id_re \t\t\t: " + id);
		logger.debug("maxItems_re \t: " + maxItems);
		logger.debug("jumpIndex_re \t: " + indexletter);
		logger.debug("search_re \t\t: " + searchTitle);

		try {
			
			boolean isDescending = ClipQuery.isDescending(sort);
			String sortOrder = ClipQuery.getSortOrder(sort, false);
			
			MediaDatabase database= MediaDatabase.getInstance(userId);
			List<ArtistItem> artists = database.getItems(MediaType.ARTIST, peerId, searchTitle, null, sortOrder, isDescending, id, indexletter, maxItems);
			
			int songCount = database.countSongs(MediaType.ARTIST, peerId, searchTitle, null, true);
			boolean isScanning = database.isScanning(peerId);
			int artistCount = database.countItems(MediaType.ARTIST, peerId, searchTitle, null);
			boolean isFirstpage		= MediaDatabase.isFirstPage(id, null, maxItems, artists, artistCount);
			boolean isLastpage	= MediaDatabase.isLastPage(id, null, maxItems, artists, artistCount);
			
			JSONArray artistArray = new JSONArray();
			JSONObject artistJsonItem;
			
			ArtistItem artistItem;	
			
			for(int i = 0, len = artists.size(); i < len; ++i) {
				artistItem = artists.get(i);
				artistJsonItem = new JSONObject();
				artistJsonItem.put("index", i+1);
				artistJsonItem.put("id", artistItem.getId());
				// The artist's display name is read from getTitle.
				artistJsonItem.put("name", artistItem.getTitle());
				artistJsonItem.put("indexLetter", artistItem.getIndexLetter());
				artistJsonItem.put("numOfSongs", artistItem.getArtist());
				artistJsonItem.put("numOfAlbums", artistItem.getNumOfAlbums());
				artistJsonItem.put("thumbnailPeerId", artistItem.getThumbnailPeerId());
				artistJsonItem.put("thumbnailUri", artistItem.getThumbnail());
				
				artistArray.put(artistJsonItem);
				
				artistItem = null;
				artistJsonItem = null;
			}
			
			// Clearing the source list is safe here because every artist has already been copied
			// into artistArray.
			artists.clear();
			artists = null;
			resBodies.put("artists", artistArray);		
			resBodies.put("totalSongCount", songCount);		
			resBodies = MediaJsonHelper.putPageInfo(database, resBodies, artistCount, isFirstpage, isLastpage, isScanning, peerId);
			resBodies.put("docRevision", database.getRevision(RevisionType.MUSIC, peerId));

		} catch (JSONException e) {
			logger.error("***** getMusicArtists:JSONException");
			resBodies.put("result", "-704360");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}catch (NullPointerException e) {
			logger.error("***** getMusicArtists:NullPointerException");
			resBodies.put("result", "-704360");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}catch (Exception e) {
			// This is the only artists catch block that logs the stack trace.
			logger.error(e.getMessage(), e);
			
			logger.error("***** getMusicArtists:Exception");
			resBodies.put("result", "-704360");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}
		
		try {
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(resBodies.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		logger.debug("ContentsManager getMusicArtists End");
		return Response.ok(resBodies, "application/json").build();
	}
	
	@GET
	@Path("/artists/{artistId}/songs")
	@Produces("application/json")
	
	public Response getSongsByArtistId(	
			@HeaderParam("PEER_ID") String peerId,
			@PathParam("artistId") String artistId,
			@QueryParam("sort") String sort,
			@QueryParam("id") String id,
			@QueryParam("maxItems") int maxItems,
			@QueryParam("forceRefresh") String forceRefresh,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response	
	) {
		// Lists one page of the songs of one artist. It follows getSongsByAlbumId step for step,
		// with its own result codes, and returns 200 with an empty body when the artist is not
		// found.
		logger.info("/media/music/artists/artistId/songs (start)");
		
		String userId=AllSharePlayClient.getGroupId(request);
		
		String src;
		boolean isHomeSyncSource = (src = request.getHeader("X-Source")) != null
    			&& (src.equals("HomeSync") || src.equals("SamsungLink"));
		
		if(sort == null || sort.isEmpty())
			sort = "ATOZ";
		JSONObject resBodies = new JSONObject();
		response.setCharacterEncoding("UTF-8");
		
		// As with albums, an absent maxItems arrives as 0 and is rejected together with a missing
		// artistId.
		if(maxItems == 0 || artistId == null) {
			logger.error("***** getSongsByArtistId: maxItems is 0 or artistId is null");
			resBodies.put("result", "-604370");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, resBodies, "application/json").build();
		}
		
		// maxItems must lie between -300 and 300 inclusive, or the request is rejected with the
		// second code.
		if(maxItems < -300 || maxItems > 300) {
			logger.error("maxItems is invalid. ");
			resBodies.put("result", "-604371");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, resBodies, "application/json").build();
		}
		
		if(artistId.isEmpty())
			artistId = "";
		if(id == null || id.isEmpty())
			id = "";
		logger.debug("artistId_re    : " + artistId);
		logger.debug("view_re \t\t: " + sort);
		logger.debug("id_re \t\t\t: " + id);
		logger.debug("maxItems_re \t: " + maxItems);
		
		try {
			MediaDatabase database= MediaDatabase.getInstance(userId);
			ArtistItem artist = (ArtistItem) database.getItem(MediaType.ARTIST, peerId, artistId);
			if(artist != null) {
				boolean isDescending = ClipQuery.isDescending(sort);
				List<MediaItem> songs = artist.query(ClipQuery.getSortOrder(sort, false), isDescending, id, null, maxItems, false, null, false);
				// The artist-wide count, not the page size, decides the paging flags.
				int songsCount = artist.countItems(false, null);
				boolean isScanning = database.isScanning(peerId);
				boolean isFirstpage = MediaDatabase.isFirstPage(id, null, maxItems, songs, songsCount);
				boolean isLastpage = MediaDatabase.isLastPage(id, null,  maxItems, songs, songsCount);	
				
				JSONArray musicArray = new JSONArray();
				JSONObject musicJsonItem;
				
				MediaItem item;
				
				for(int i = 0, len = songs.size(); i < len; ++i) {
					
					item = songs.get(i);
					musicJsonItem = new JSONObject();
					musicJsonItem = MediaJsonHelper.putMusicItemWithPeers(i, musicJsonItem, isHomeSyncSource, item, peerId);
					musicArray.put(musicJsonItem);
					
					musicJsonItem = null;
					item = null;
				}
				
				resBodies.put("songs", musicArray);
				resBodies = MediaJsonHelper.putPageInfo(database, resBodies, songsCount, isFirstpage, isLastpage, isScanning, peerId);
				songs.clear();
				songs = null;
						
				musicArray = null;
			} else {
				logger.error("artist != null");
			}
		} catch (JSONException e) {
			logger.error("***** getSongsByArtistId: JSONException");
			resBodies.put("result", "-704370"); 
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}catch (NullPointerException e) {
			logger.error("***** getSongsByArtistId: NullPointerException");
			resBodies.put("result", "-704370"); 
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		} catch (Exception e) {
			logger.error(e.getMessage());
			resBodies.put("result", "-704370"); 
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}
		
		try {
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(resBodies.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		logger.info("/media/music/artists/artistId/songs (end)");
		return Response.ok(resBodies, "application/json").build();		
	}
	
	//getMusicGenres
	@GET
	@Path("/genres")
	@Produces("application/json")
	
	public Response getMusicGenres(	
			@HeaderParam("PEER_ID") String peerId,
			@QueryParam("sort") String sort,
			@QueryParam("id") String id,
			@QueryParam("maxItems") int maxItems,
			@QueryParam("search") String search,
			@QueryParam("forceRefresh") String forceRefresh,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response	
	) {
		// Lists one page of genres. Genres have no jump index: validateParams and getItems receive
		// null in that position. A single catch block turns any failure into 500.
		logger.info("ContentsManager getMusicGenres Start");
		
		String userId=AllSharePlayClient.getGroupId(request);
		
		if(sort == null || sort.isEmpty()) sort = "ATOZ";
		response.setCharacterEncoding("UTF-8");
		boolean changedSharedFolder = AllSharePlayClient.isSharedFolderChanged(userId);
		
		if (changedSharedFolder) {
			JSONObject result = new JSONObject();
			logger.error("Shared folder changed");
			result.put("result", "-704351");
			applyCloseHeader( request,response,result);
			return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
		}
		
		JSONObject resBodies = new JSONObject();
		// Validated as the "genres" type with only the title search.
		String validQueryString = ClipQuery.validateParams("genres", maxItems, sort, null, search, null);
		if(!validQueryString.equals("OK")) {
			logger.error("***** getMusicGenres: ParamError");
			resBodies.put("result", validQueryString);
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, resBodies, "application/json").build();
		}
		
		if(id == null || id.isEmpty()) id = "";
		if(search == null || search.isEmpty()) search = "";

		logger.debug("view_re \t\t: " + sort);
		logger.debug("id_re \t\t\t: " + id);
		logger.debug("maxItems_re \t: " + maxItems);
		logger.debug("search_re \t\t: " + search);
		
		try {
			boolean isDescending = ClipQuery.isDescending(sort);
			String sortOrder = ClipQuery.getSortOrder(sort, false);
			
			MediaDatabase database= MediaDatabase.getInstance(userId);
			List<GenreItem> genres = database.getItems(MediaType.GENRE, peerId, search, null, sortOrder, isDescending, id, null, maxItems);
			
			// genreCount drives paging, and countSongs with the same filters fills totalSongCount.
			int genreCount = database.countItems(MediaType.GENRE, peerId, search, null);
			int songCount = database.countSongs(MediaType.GENRE, peerId, search, null, true);
			boolean isScanning = database.isScanning(peerId);
			boolean isFirstpage		= MediaDatabase.isFirstPage(id, null, maxItems, genres, genreCount);
			boolean isLastpage	= MediaDatabase.isLastPage(id, null, maxItems, genres, genreCount);	

			JSONArray genreArray = new JSONArray();
			JSONObject genreJsonItem;
			
			GenreItem genreItem;
			
			for(int i = 0, len = genres.size(); i < len; ++i) {
				genreItem = genres.get(i);
				genreJsonItem = new JSONObject();
				// The index is 1-based within the page, as in the album and artist lists.
				genreJsonItem.put("index", i+1);
				genreJsonItem.put("id", genreItem.getId());
				genreJsonItem.put("name", genreItem.getArtist());
				genreJsonItem.put("numOfSongs", genreItem.getTitle());
				genreJsonItem.put("thumbnailPeerId", genreItem.getThumbnailPeerId());
				genreJsonItem.put("thumbnailUri", genreItem.getThumbnail());
				genreArray.put(genreJsonItem);
				
				genreItem = null;
				genreJsonItem = null;
			}
			genres.clear();
			genres = null;
			resBodies.put("genres", genreArray);
			resBodies.put("totalSongCount", songCount);
			resBodies = MediaJsonHelper.putPageInfo(database, resBodies, genreCount, isFirstpage, isLastpage, isScanning, peerId);
			resBodies.put("docRevision", database.getRevision(RevisionType.MUSIC, peerId));
		} catch (Exception e) {
			logger.error(e.getMessage());
			resBodies.put("result", "-704380");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}
		
		try {
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(resBodies.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		logger.debug("ContentsManager getMusicGenres End");
		return Response.ok(resBodies, "application/json").build();
	}
	
	@GET
	@Path("/genres/{genreId}/songs")
	@Produces("application/json")
	
	public Response getSongsByGenreId(
			@HeaderParam("PEER_ID") String peerId,
			@PathParam("genreId") String genreId,
			@QueryParam("sort") String sort,
			@QueryParam("id") String id,
			@QueryParam("maxItems") int maxItems,
			@QueryParam("forceRefresh") String forceRefresh,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response	
	) {	
		// Lists one page of the songs of one genre, with the same inline checks and the same
		// 200-with-empty-body result for an unknown genre as the album and artist variants.
		logger.info("/genres/{genreId}/songs (start)");
		
		String userId=AllSharePlayClient.getGroupId(request);
		
		String src;
		boolean isHomeSyncSource = (src = request.getHeader("X-Source")) != null
    			&& (src.equals("HomeSync") || src.equals("SamsungLink"));
		        
		if(sort == null || sort.isEmpty()) {
			sort = "ATOZ";
		}
		
		JSONObject resBodies = new JSONObject();
		
		// An absent maxItems is 0 and is rejected together with a missing genreId.
		if(maxItems == 0 || genreId == null) {
			logger.error("***** getSongsByGenreId: maxItems is 0 or genreId is null");
			resBodies.put("result", "-604390");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, resBodies, "application/json").build();
		}
		
		// maxItems must be within -300 to 300 inclusive.
		if(maxItems < -300 || maxItems > 300) {
			logger.error("maxItems is invalid. ");
			resBodies.put("result", "-604391");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, resBodies, "application/json").build();
		}
		
		if(genreId.isEmpty()) genreId = "";
		if(id == null || id.isEmpty()) id = "";
		logger.debug("genreId_re     : " + genreId);
		logger.debug("view_re \t\t: " + sort);
		logger.debug("id_re \t\t\t: " + id);
		logger.debug("maxItems_re \t: " + maxItems);
		
		// The encoding is set only after both checks, so the two 400 replies above are sent
		// without this explicit UTF-8 setting.
		response.setCharacterEncoding("UTF-8");

		try {
			MediaDatabase database= MediaDatabase.getInstance(userId);
			GenreItem genre = (GenreItem) database.getItem(MediaType.GENRE, peerId, genreId);
			if(genre != null) {
				boolean isDescending = ClipQuery.isDescending(sort);
				
				List<MediaItem> songs = genre.query(ClipQuery.getSortOrder(sort, false), isDescending, id, null, maxItems, false, null, false);
				// The genre-wide count is used for the paging flags and the page info.
				int songsCount = genre.countItems(false, null);
				boolean isScanning = database.isScanning(peerId);
				boolean isFirstpage = MediaDatabase.isFirstPage(id, null, maxItems, songs, songsCount);
				boolean isLastpage = MediaDatabase.isLastPage(id, null, maxItems, songs, songsCount);	
				
				JSONArray musicArray = new JSONArray();
				JSONObject musicJsonItem;
				
				MediaItem item;
				
				for(int i = 0, len = songs.size(); i < len; ++i) {
					
					item = songs.get(i);
					musicJsonItem = new JSONObject();
					musicJsonItem = MediaJsonHelper.putMusicItemWithPeers(i, musicJsonItem, isHomeSyncSource, item, peerId);
					musicArray.put(musicJsonItem);
					
					musicJsonItem = null;
					item = null;
				}
				
				resBodies.put("songs", musicArray);
				resBodies = MediaJsonHelper.putPageInfo(database, resBodies, songsCount, isFirstpage, isLastpage, isScanning, peerId);
				songs.clear();
				songs = null;
						
				musicArray = null;
			} else {
				logger.error("artist != null");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			resBodies.put("result", "-704390");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}
		
		try {
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(resBodies.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		logger.info("/genres/{genreId}/songs (end)");
		return Response.ok(resBodies, "application/json").build();
	}

	
	/**
	 * Deletes a selection of songs described by the JSON body. The PEER_ID header picks the path:
	 * none or the local peer is validated and deleted here, a direct peer is handed to
	 * deleteOnPeer, and any other peer is relayed with relayDelete.
	 */
	@POST
	@Path("/songs/delete")
	@Produces("application/json")
	public Response deleteSongsById(
			@HeaderParam("PEER_ID") String peerId,
			JSONObject requestBodies,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response
	) {
		logger.info("deleteSongsById : Start ");
		
		String userId=AllSharePlayClient.getGroupId(request);
		
		response.setCharacterEncoding("UTF-8");
		JSONObject resBodies = new JSONObject();
	
		//Check Device Peer ID
		if( peerId == null || peerId.equals(AllSharePlayClient.getLocalPeerId()) ) {
			
			
			// Validation runs in stages, each only if the previous ones passed, so resultcode
			// holds the code of the first failure.
			boolean checkAllParamFlag = true;
			String resultcode = "OK";
			// view, depth1, depth1.status and depth1.items must be present and not JSON null, or
			// the code is -604331. The short-circuiting || means getJSONObject("depth1") is only
			// reached once depth1 exists.
			if (requestBodies.isNull("view") ||
				requestBodies.isNull("depth1") ||
				requestBodies.getJSONObject("depth1").isNull("status") ||
				requestBodies.getJSONObject("depth1").isNull("items")
			) {
				logger.error("/device/media/music/songs/delete Mandatory Parameter Error");
				resultcode = "-604331";
				checkAllParamFlag=false;
			}
			
			if(checkAllParamFlag) {
				// The view must match one of the five values exactly; the comparison is
				// case-sensitive. For example, "song" fails with -604332.
				if (!(requestBodies.getString("view").equals("ALBUM") 	||
					  requestBodies.getString("view").equals("SONG") 	||
					  requestBodies.getString("view").equals("ARTIST")  ||
					  requestBodies.getString("view").equals("GENRE") ||
					  requestBodies.getString("view").equals("FOLDER")
					  )
					) {	
					logger.error("/device/media/music/songs/delete Invalid view");
					resultcode = "-604332";
					checkAllParamFlag=false;
				} 
			}
			
			if (checkAllParamFlag) {
				// get returns an Object compared with a String literal, so the status must be
				// exactly the string "EXCLUDE" or "INCLUDE". A lowercase or non-string value gets
				// -604333.
				if (!(requestBodies.getJSONObject("depth1").get("status").equals("EXCLUDE") 	||
					  requestBodies.getJSONObject("depth1").get("status").equals("INCLUDE")
					  )
				   ) {
					logger.error("/device/media/music/songs/delete Invalid depth1 staus");
					resultcode = "-604333";
					checkAllParamFlag=false;
				}
				else if (!requestBodies.isNull("depth2")) {
					JSONArray items = requestBodies.getJSONArray("depth2");
					String validStringItems = "OK";
					for (int i=0; i< items.length(); i++) {
						if (items.getJSONObject(i).isNull("id") || items.getJSONObject(i).isNull("status") || items.getJSONObject(i).isNull("items")) {
							validStringItems = "-604334";
							break;
						}
						
						if (items.getJSONObject(i).getString("id").isEmpty()) {
							validStringItems = "-604335";
							break;
						}
						
						if  (!(items.getJSONObject(i).get("status").equals("EXCLUDE") 	||
							  items.getJSONObject(i).get("status").equals("INCLUDE")
							  )
							) {
							validStringItems = "-604336";
							break;
						}
					}
					
					if (!validStringItems.equals("OK")) {
						resultcode = validStringItems;
						checkAllParamFlag=false;
					}
				}
			}
			
			// A FOLDER view is rewritten to SONG, with isFolderView stored as the string "true",
			// before findItems sees the body. The itemList endpoint stores a boolean instead. The
			// rewrite also runs when validation failed, but that request is rejected immediately
			// after.
			if (!requestBodies.isNull("view") && requestBodies.getString("view").equals("FOLDER")) {
				requestBodies.remove("view");
				requestBodies.put("view", "SONG");
				requestBodies.put("isFolderView","true");
			}			
			
			if (!checkAllParamFlag) {
				JSONObject result = new JSONObject();
				result.put("result", resultcode);
				applyCloseHeader( request,response,result);
				return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
			}
			
			// permanent is taken from inRecycleBin. If the key is absent or holds a value
			// getBoolean cannot read, the swallowed exception leaves permanent false.
			boolean permanent = false;
			
			try {
				if (!requestBodies.isNull("inRecycleBin")) {
					permanent = requestBodies.getBoolean("inRecycleBin");
				}
			} catch (Exception e) {
			}		
			
			List<File> deletedEntries = new ArrayList<File>();
			List<File> CantRemovedFiles = new ArrayList<File>();
			
			try {
				MediaDatabase database = MediaDatabase.getInstance(userId);
				
				if (requestBodies.isNull("view")) {
					requestBodies.put("view","SONGS");					
				}
				
				// findItems turns the selection in the body (view, depth1 and any depth2) into
				// media entries for this peer.
				List<MediaEntry> entries = database.findItems(peerId, requestBodies);
								
				// An empty selection gets 406. This return sits inside the try, but a return is
				// not intercepted by the catch below.
				if(entries.size() == 0){
					JSONObject result = new JSONObject();
					result.put("result", "-704331");
					applyCloseHeader( request,response,result);
					return ErrorResponse.create(Status.NOT_ACCEPTABLE, result, "application/json").build();
				}
				
				// collectExistingFiles receives the entries, the deletedEntries list, the user and
				// the permanent flag, and returns the files it could not remove. Any such file
				// triggers the thrown exception so that the catch below can report them.
				CantRemovedFiles = MediaJsonHelper.collectExistingFiles(entries, deletedEntries, userId, permanent);
				if (CantRemovedFiles.size() > 0) {
					throw new Exception("undeleted files");
				}
			
				entries.clear();
				entries = null;
				
			} catch (Exception e) {
				// Every failure in the block lands here. If files remain, the reply names the
				// first one and the count; for example, three leftover files give that first
				// file's name and numOfUndeleted 3. Otherwise the reply carries an empty fileName
				// and 0.
				logger.error("deleteSongsById Exception");
				resBodies.put("result", "-705321");
				if (CantRemovedFiles.size() > 0) {
					resBodies.put("fileName", CantRemovedFiles.get(0).getName());
					resBodies.put("numOfUndeleted", CantRemovedFiles.size());
				}
				else {
					resBodies.put("fileName","");
					resBodies.put("numOfUndeleted", 0);
				}
				applyCloseHeader( request, response, resBodies);
				return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
			}

			// A successful local delete replies with only result "OK".
			resBodies.put("result", "OK");
			try {
				String ConnectionHeaderName = request.getHeader("Connection");
				if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
					response.setContentLength(resBodies.toString(2).length());
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}				
		logger.info("deleteSongs : End of Update DB ");
		}else if(PeerChecker.isDirectPeer(peerId)){
			// For a peer that PeerChecker reports as direct, the body goes to deleteOnPeer as
			// sent, with no validation or FOLDER rewrite in this branch. Its reply replaces
			// resBodies, and any result other than "OK" is returned with status 500.
			try {				
				MediaDatabase database= MediaDatabase.getInstance(userId);
				request.getRequestURI();
				resBodies = database.deleteOnPeer(peerId, requestBodies, "SONG");
				if(!"OK".equals(resBodies.getString("result"))){
					return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();	
				}				
			} catch (Exception e) {
				logger.error(e.getMessage());
				// Exceptions on the direct-peer path give 500 with an empty object and no result
				// code.
				return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, new JSONObject(), "application/json").build();
			}
			
		}
		else
		{
			// Any other peer is reached through relayDelete with the request URI. Its reply is
			// sent as 200 without checking its result.
			try {
				MediaDatabase database= MediaDatabase.getInstance(userId);
				String url = request.getRequestURI();
				resBodies = database.relayDelete(peerId, requestBodies, url, "SONG");
			} catch (Exception e) {
				logger.error(e.getMessage());
				return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, new JSONObject(), "application/json").build();
			}
		}
		// Every branch that did not return early ends here. With no media type argument, @Produces
		// decides the content type.
		return Response.ok(resBodies).build();
	}
	
	@Path("/songs/itemList")
	@POST
	@Produces("application/json")
	public Response getMusicSongsItemList(
			@HeaderParam("PEER_ID") String peerId, String reqBodies,
			@Context HttpServletRequest request, @Context HttpServletResponse response
	){
		// Returns metadata and a content URL for every song in a selection sent as a raw JSON
		// string. The body is checked by validateItemsJson, then depth2 is scanned, a FOLDER view
		// is rewritten, and findItems resolves the entries.
		logger.info("/songs/itemList (start)");
		
		String userId=AllSharePlayClient.getGroupId(request);
		
		// validateItemsJson parses the string on its own; the body is parsed a second time inside
		// the try below.
		String validationCheckResult = validateItemsJson(reqBodies);
		if (!validationCheckResult.equals("OK")) {
			logger.error("Invalid Param");
			return MediaJsonHelper.buildJsonResponse(validationCheckResult, Status.BAD_REQUEST.getStatusCode(), request, response);
		}
		
		JSONObject body = null;
		
		try {
			body = new JSONObject(reqBodies);
			
			// executeResult starts as "OK", so the following if is always entered, and the depth2
			// scan runs whenever depth2 is present.
			String executeResult = "OK";
			JSONObject items = body.getJSONObject("items");
			
			if (executeResult.equals("OK")) {
				
				if( !items.isNull("depth2") ) {
					JSONArray depth2 = items.getJSONArray("depth2");
					
					// An element missing status or items records -608381 and continues, so a later
					// element can still overwrite that code. A bad status gives -608380 and stops
					// the loop, and an element that is not an object gives -708380. For example,
					// [{items:[]},{status:"X",items:[]}] ends with -608380, while [{items:[]}]
					// ends with -608381.
					for(int i = 0; i < depth2.length(); i++) {
						try {
							if(depth2.getJSONObject(i).isNull("status") 
									|| depth2.getJSONObject(i).isNull("items")) {
								executeResult = "-608381";
								continue;
							}
							// The status is compared case-insensitively here, whereas the delete
							// endpoint requires the exact uppercase strings.
							if (!(
									depth2.getJSONObject(i).getString("status").equalsIgnoreCase("EXCLUDE")
									||
									depth2.getJSONObject(i).getString("status").equalsIgnoreCase("INCLUDE")
								)) 
							{
								executeResult = "-608380";
								break;
							}
							
							if (!depth2.getJSONObject(i).has("items")) {
								logger.error("Items is not JSONArray type");
								executeResult = "-708380";
								break;
							}
							
						}catch(JSONException e)
						{
							logger.error("Items is not JSONArray type");
							executeResult = "-708380";
							break;
						}
					}
				}
			}
			
			if (!executeResult.equals("OK")) {
				return MediaJsonHelper.buildJsonResponse(executeResult, Status.BAD_REQUEST.getStatusCode(), request, response);
			}
			
			// validateItemsJson accepts any case of the view, but this comparison is exact. Only
			// "FOLDER" is rewritten to SONG with a boolean isFolderView, and a lowercase "folder"
			// reaches findItems unchanged.
			if (items.getString("view").equals("FOLDER")) {
				items.remove("view");
				items.put("view", "SONG");
				items.put("isFolderView", true);
			}
			
			MediaDatabase database= MediaDatabase.getInstance(userId);
			
			List<MediaEntry> entries = database.findItems(peerId, items);
			
			JSONArray itemList = new JSONArray();
			
			for (MediaEntry entry : entries) {
				// Every entry is cast to MediaItem; a failing cast is not caught by either catch
				// block below and leaves the method.
				MediaItem item = (MediaItem) entry;
				
				JSONObject entryJson = new JSONObject();
				entryJson.put("mime_type", item.getMimeType());
				entryJson.put("title", item.getTitle());
				entryJson.put("duration", item.getDuration());
				entryJson.put("size", item.getSize());
				entryJson.put("artist", item.getArtist());
				entryJson.put("composer", item.getComposer());
				entryJson.put("album", item.getAlbum());
				entryJson.put("year", item.getYear());
				entryJson.put("thumbnail", item.getThumbnail());
				
				// The content URL is the item URI with a leading slash; for example, a URI
				// "a/b.mp3" becomes "/a/b.mp3".
				entryJson.put("contentUrl", "/"+item.getUri());
				
				itemList.put(entryJson);
			}
			
			entries.clear();
			
			JSONObject resBodies = new JSONObject();
			resBodies.put("itemList", itemList);
			
			logger.debug("/songs/itemList (start)");
			
			// The reply holds only "itemList", with no paging fields and no Content-Length
			// handling.
			return Response.ok(resBodies, "application/json").build();
		} catch (JSONException e) {
			// JSON failures and NullPointerExceptions both map to 500 with the same code; other
			// runtime exceptions propagate to the JAX-RS runtime.
			return MediaJsonHelper.buildJsonResponse("-708380", Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		} catch (NullPointerException e) {
			return MediaJsonHelper.buildJsonResponse("-708380", Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		}
	}
	
	//getViewFolder
	@GET
	@Path("/folders")
	@Produces("application/json")

	public Response getViewFolder(	
			@HeaderParam("PEER_ID") String peerId,
			@QueryParam("sort") String sort,			
			@QueryParam("id") String id,			
			@QueryParam("maxItems") int maxItems,				
			@QueryParam("search") String search,	
			@QueryParam("forceRefresh") String forceRefresh,
			@QueryParam("maxThumbnails") int maxThumbnails,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response	
	) {

		// Lists one page of music folders. It validates as the "songs" type, refreshes the folder
		// cache for the group, sorts with the folder flag set, and builds the folder JSON in
		// MediaJsonHelper.toFolderJsonArray.
		logger.info("/media/music/folders (start)");
		String userId=AllSharePlayClient.getGroupId(request);
		if(sort == null || sort.isEmpty()) sort = "ATOZ";
		response.setCharacterEncoding("UTF-8");
		boolean changedSharedFolder = AllSharePlayClient.isSharedFolderChanged(userId);
		
		if (changedSharedFolder) {
			JSONObject result = new JSONObject();
			logger.error("Shared folder changed");
			result.put("result", "-704351");
			applyCloseHeader( request,response,result);
			return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
		}
		
		JSONObject resBodies = new JSONObject();
		// The "songs" type is validated with no jump index; the reply's error object is separate
		// from resBodies.
		String validQueryString = ClipQuery.validateParams("songs", maxItems, sort, null, search, null);
		if(!validQueryString.equals("OK")) {
			JSONObject error = new JSONObject();
			logger.error("***** getMusicSongs:ParamError");
			error.put("result", validQueryString);
			response.setContentLength(error.toString(2).length());
			return ErrorResponse.create(Status.BAD_REQUEST, error, "application/json").build();
		}
			
		// An absent maxThumbnails arrives as 0 and becomes 1, -5 also becomes 1, and 4 stays 4.
		if(maxThumbnails <= 0) maxThumbnails = 1;
		if(id == null || id.isEmpty()) id = "";
		logger.debug("id         : " + id);
		if(search == null || search.isEmpty()) search = "";
		logger.debug("search     : " + search);
		logger.debug("view       : " + sort);
		logger.debug("maxItems   : " + maxItems);
		logger.debug("maxThumbnails\t: " + maxThumbnails);
		
		// The refresh runs outside the try, so an exception from it does not become the JSON error
		// reply below.
		FolderCacheManager.getInstance().refresh(userId);

		try {
			boolean isDescending = ClipQuery.isDescending(sort);
			// true here marks the folder sort mapping; every other listing passes false.
			String sortOrder = ClipQuery.getSortOrder(sort, true);	
			
			MediaDatabase database= MediaDatabase.getInstance(userId);
			List<FolderItem> folders = database.getItems(MediaType.FOLDER, peerId, search, null, sortOrder, isDescending, id, null, maxItems);

			// The folder count drives the paging flags, and the song count with the same filters
			// fills totalSongCount.
			int folderCount	=  database.countItems(MediaType.FOLDER, peerId, search, null);	
			int songCount =  database.countSongs(MediaType.FOLDER, peerId, search, null, true);	
			boolean isScanning = database.isScanning(peerId);
			boolean isLastpage = MediaDatabase.isLastPage(id, null, maxItems, folders, folderCount);
			boolean isFirstpage = MediaDatabase.isFirstPage(id, null, maxItems, folders, folderCount);
				
			JSONArray jArray = new JSONArray();
			
			// toFolderJsonArray fills the passed array from the folder list using maxThumbnails
			// and returns it; its result replaces jArray.
			jArray = MediaJsonHelper.toFolderJsonArray(folders, maxThumbnails, jArray);
			
			resBodies.put("folders", jArray);
			resBodies.put("totalSongCount", songCount);
			resBodies = MediaJsonHelper.putPageInfo(database, resBodies, folderCount, isFirstpage, isLastpage, isScanning, peerId);
			
			folders.clear();
			folders = null;			
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
			resBodies.put("result", "-704320");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			resBodies.put("result", "-704320");
			response.setContentLength(resBodies.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, resBodies, "application/json").build();
		}
		
		try {
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(resBodies.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		logger.info("/media/music/folders (end)");
		return Response.ok(resBodies, "application/json").build();
	}
	
	//getFolderImage 
	@GET
	@Path("/folders/{folderId}/songs")
	@Produces("application/json")

	public Response getFolderImage(	
			@HeaderParam("PEER_ID") String peerId,
			@PathParam("folderId") String folderId,
			@QueryParam("sort") String sort,			
			@QueryParam("id") String id,
			@QueryParam("maxItems") int maxItems,	
			@QueryParam("forceRefresh") String forceRefresh,
			@QueryParam("search") String search,	
			@Context HttpServletRequest request,
			@Context HttpServletResponse response	
	) {
		// Lists one page of the songs in the folder named by folderId. It does the shared-folder
		// check and validateParams, and on success returns "songs" with the page info. An unknown
		// folder gives 200 with an empty body.
		logger.info("/media/music/folders/{id}/songs (start)");
		
		String userId=AllSharePlayClient.getGroupId(request);
		
		String src;
		boolean isHomeSyncSource = (src = request.getHeader("X-Source")) != null 
				&& (src.equals("HomeSync") || src.equals("SamsungLink"));
		
		if(sort == null || sort.isEmpty()) sort = "ATOZ";
		response.setCharacterEncoding("UTF-8");
		
		String songsType = "songs";
		
		boolean changedSharedFolder = AllSharePlayClient.isSharedFolderChanged(userId);
		if (changedSharedFolder) {
			JSONObject result = new JSONObject();
			logger.error("Shared folder changed");
			result.put("result", "-704351");
			applyCloseHeader( request,response,result);
			return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
		}
		// The same result object carries the validation error, the exception error and the
		// successful page.
		JSONObject result = new JSONObject();
		String validQueryString = ClipQuery.validateParams(songsType, maxItems, sort, null, search, null);
		if(!validQueryString.equals("OK")) {
			logger.error("Parameter error : -604320");		
			result.put("result", validQueryString);
			applyCloseHeader( request,response,result);
			return ErrorResponse.create(Status.BAD_REQUEST, result, "application/json").build();
		}
		
		
		if(id == null || id.isEmpty()) id = "";
		if(search == null || search.isEmpty()) search = "";
		
		logger.debug("view       : " + sort);
		logger.debug("id         : " + id);
		logger.debug("maxItems   : " + maxItems);
		logger.debug("search     : " + search);
		
		try {
			boolean isDescending = ClipQuery.isDescending(sort);
			// The non-folder sort mapping is used for songs inside a folder, while the folder
			// listing itself uses the folder mapping.
			String sortOrder = ClipQuery.getSortOrder(sort, false);
			
			MediaDatabase database= MediaDatabase.getInstance(userId);
			// The folder is looked up by peer and path id; a non-folder result fails the cast and
			// becomes 500.
			FolderItem folder = (FolderItem) database.getItem(MediaType.FOLDER, peerId, folderId);
			
			if(folder !=null) {
				List<MediaItem> songs = folder.query(sortOrder, isDescending, id, null, maxItems, false, null, false);
				
				// The folder-wide song count decides the first-page and last-page flags.
				int songCount = folder.countItems(false, null);
				boolean isScanning = database.isScanning(peerId);
				//determine whether this page is the first and the last one
				boolean isFirstpage= MediaDatabase.isFirstPage(id, null,  maxItems, songs, songCount);
				boolean isLastpage= MediaDatabase.isLastPage(id, null, maxItems, songs, songCount);	
					
				JSONArray jArray = new JSONArray();					
				JSONObject obj = null;
				
				MediaItem item;
				
				for(int i = 0, len = songs.size(); i < len; ++i) {
					
					item = songs.get(i);
					obj = new JSONObject();
					// Songs here go through putMusicItem, which is not given the peer id that the
					// other song lists pass to putMusicItemWithPeers.
					obj = MediaJsonHelper.putMusicItem(i, obj, isHomeSyncSource, item);
					jArray.put(obj);
	
					obj = null;
					item = null;
				}
				
				result.put("songs", jArray);
				result = MediaJsonHelper.putPageInfo(database, result,  songCount, isFirstpage, isLastpage, isScanning, peerId);
				
				songs.clear();
				songs = null;
				
				jArray = null;
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result.put("result", "-704320");
			response.setContentLength(result.toString(2).length());
			return ErrorResponse.create(Status.INTERNAL_SERVER_ERROR, result, "application/json").build();
		}
	
		try {
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(result.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		logger.info("/media/music/folders/{id}/songs (end)");
		return Response.ok(result, "application/json").build();
	}
	
	/**
	 * Checks the raw itemList body. It returns "OK"; -608381 when items, view, depth1,
	 * depth1.status or depth1.items is missing or null; -608380 for an unknown view or status,
	 * both compared case-insensitively; and -708380 on any JSONException. For example, a body
	 * whose depth1.items is an object fails getJSONArray and yields -708380.
	 */
	private static String validateItemsJson(String body) {
		try {
			JSONObject items = new JSONObject(body);
			
			// isNull is true both for an absent key and for an explicit JSON null, so either one
			// gives -608381.
			if (items.isNull("items")) return "-608381";
			else 
			{
				items = items.getJSONObject("items");
				if (items.isNull("view") || items.isNull("depth1")) return "-608381";
				else
				{
					JSONObject depth1 = items.getJSONObject("depth1");
					if (depth1.isNull("status") || depth1.isNull("items")) return "-608381";
					else {
						String view, status;
						view = items.getString("view");
						// The view is checked case-insensitively, so "song" and "Folder" both pass
						// here.
						if (!(view.equalsIgnoreCase("SONG") || view.equalsIgnoreCase("ALBUM") || view.equalsIgnoreCase("ARTIST") || view.equalsIgnoreCase("GENRE") || view.equalsIgnoreCase("FOLDER"))) {
							return "-608380";
						}
						status = depth1.getString("status");
						if (!(status.equalsIgnoreCase("EXCLUDE") || status.equalsIgnoreCase("INCLUDE"))) {
							return "-608380";
						}
						// throws if depth1 items is not an array
						items.getJSONObject("depth1").getJSONArray("items");
					}
				}
			}
		} catch (JSONException e) {
			// An unparseable body, a non-object items or depth1, or a non-array depth1.items all
			// end here.
			return "-708380";
		}
		
		return "OK";
	}
	
	/**
	 * Sets Content-Length from the two-space indented JSON when the request's Connection header is
	 * "close", matching the blocks inlined in the handlers. A failure is only logged, so callers
	 * always go on to send their reply.
	 */
	private static void applyCloseHeader(HttpServletRequest request, HttpServletResponse response,JSONObject result) {
		try {
			String ConnectionHeaderName = request.getHeader("Connection");
			if ("close".equalsIgnoreCase(ConnectionHeaderName)) {
				response.setContentLength(result.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}		
	}
}

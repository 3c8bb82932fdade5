/*
 * Static helpers for the device media endpoints: validators that return "OK" or a negative code
 * string for music, video, file and sort requests; builders that copy media items, folders and
 * page and revision data into org.json objects; and utilities for building a JSON Response,
 * resolving a Base64 path, deleting files that exist on disk and closing streams. Each request
 * validator maps a JSONException to its own code instead of throwing. The put and toFolder
 * builders write into caller-supplied objects and return them, so callers can keep filling the
 * same JSONObject or JSONArray.
 */
package pcloud.device.service.response;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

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
import pcloud.core.file.PathUtil;
import pcloud.core.meta.MetaValidator;
import pcloud.db.MediaDatabase;
import pcloud.db.RevisionType;

public class MediaJsonHelper {

    private static Logger log = LoggerFactory.getLogger(MediaJsonHelper.class);

    /**
     * Needs device plus items or metaList. When items is present it alone is checked and metaList
     * is ignored; otherwise each metaList entry must carry all fourteen listed fields. Early
     * checks return at once, while the loops record a code and keep scanning.
     */
    public static String validateMusicRequest(JSONObject request) {
        String resultCode = "OK";
        try {
            // isNull is true for a missing key as well as for an explicit JSON null, so both count
            // as absent here.
            if((request.isNull("items") && request.isNull("metaList")) || request.isNull("device")) {
                log.error("/device/player/music Mandatory Field Error");
                return "-606311";
            }
            // check null, size, empty
            if(!request.isNull("items") && request.getJSONObject("items").length() == 0) {
                // An empty items object or empty metaList array gets its own code, distinct from a
                // missing one.
                return "-606312";
            }
            if(!request.isNull("metaList") && request.getJSONArray("metaList").length() == 0) {
                return "-606313";
            }

            if(request.getString("device").isEmpty()) {
                return "-606314";
            }

            if(!request.isNull("items")) {
                JSONObject itemsObj = request.getJSONObject("items");
                // items
                if(itemsObj.isNull("view") || itemsObj.isNull("depth1")) {
                    return "-606315";
                }
                // view type
                if(!itemsObj.getString("view").equalsIgnoreCase("SONG") &&
                        !itemsObj.getString("view").equalsIgnoreCase("ALBUM") &&
                        !itemsObj.getString("view").equalsIgnoreCase("ARTIST") &&
                        !itemsObj.getString("view").equalsIgnoreCase("GENRE") &&
                        !itemsObj.getString("view").equalsIgnoreCase("FOLDER")) {
                    // Reached when view matches none of SONG, ALBUM, ARTIST, GENRE or FOLDER in
                    // any letter case.
                    return "-606316";
                }
                // depth1
                if(itemsObj.getJSONObject("depth1").isNull("status") || itemsObj.getJSONObject("depth1").isNull("items")) {
                    return "-606317";
                }
                // status 1
                if(!itemsObj.getJSONObject("depth1").getString("status").equalsIgnoreCase("INCLUDE") &&
                        !itemsObj.getJSONObject("depth1").getString("status").equalsIgnoreCase("EXCLUDE")) {
                    return "-606318";
                }
                // depth2: every entry is checked, the last failing entry decides the result
                if(!itemsObj.isNull("depth2")) {
                    // depth2 is optional, but when present it must be an array of objects;
                    // getJSONArray or getJSONObject throw otherwise and the catch returns -606310.
                    JSONArray depth2 = itemsObj.getJSONArray("depth2");
                    int depth2Size = depth2.length();
                    for(int i = 0; i < depth2Size; i++) {
                        // The else-if chain keeps at most one code per entry; e.g. entries
                        // [missing id, status MAYBE] end with -60631B because the second entry
                        // overwrites the first.
                        if(depth2.getJSONObject(i).isNull("id") || depth2.getJSONObject(i).isNull("status") ||
                                depth2.getJSONObject(i).isNull("items")) {
                            resultCode = "-606319";
                        }
                        // status 2
                        else if(depth2.getJSONObject(i).getString("id").isEmpty()) {
                            resultCode = "-60631A";
                        } else if(!depth2.getJSONObject(i).getString("status").equalsIgnoreCase("INCLUDE") &&
                                !depth2.getJSONObject(i).getString("status").equalsIgnoreCase("EXCLUDE")) {
                            resultCode = "-60631B";
                        }
                    }
                }
            } else if(!request.isNull("metaList")) {
                JSONArray metaList = request.getJSONArray("metaList");
                JSONObject jobj = null;
                int size = metaList.length();
                for(int i = 0; i < size; i++) {
                    jobj = metaList.getJSONObject(i);
                    // One entry missing any field sets -60631D; the loop still scans the rest,
                    // which cannot change that result.
                    if(jobj.isNull("id") || jobj.isNull("uri") || jobj.isNull("songTitle") || jobj.isNull("artist") ||
                            jobj.isNull("albumTitle") || jobj.isNull("playingTime") || jobj.isNull("genre") ||
                            jobj.isNull("date") || jobj.isNull("mtime") || jobj.isNull("albumArt") ||
                            jobj.isNull("mimeType") || jobj.isNull("size") || jobj.isNull("displayName") ||
                            jobj.isNull("albumId")) {
                        resultCode = "-60631D";
                    }
                }
            }
            // // // Meta data check // // // // // // 
            if(resultCode.equals("OK") && request.isNull("metaList")) {
                resultCode = MetaValidator.validate(request, "music");
            }

        } catch (JSONException e) {
            resultCode = "-606310";
        }

        return resultCode;
    }

    /**
     * Device must be present and non-empty, items.view must be CLIP or FOLDER in any case, and
     * metadata is validated only when no metaList is given. Unlike the music check, items is
     * required even alongside metaList, since getJSONObject throws on a missing key and the catch
     * returns -606320.
     */
    public static String validateVideoRequest(JSONObject request) {
        String resultCode = "OK";
        try {
            if (request.isNull("device")) {
                resultCode = "-606321";
            } else if (request.getString("device").isEmpty()) {
                resultCode = "-606325";
            }

            if (resultCode.equals("OK")) {
                JSONObject items = request.getJSONObject("items");
                // A missing view reuses -606321, the same code as a missing device.
                if (!items.has("view")) {
                    resultCode = "-606321";
                } else {
                    if( !"CLIP".equalsIgnoreCase(items.getString("view")) && !"FOLDER".equalsIgnoreCase(items.getString("view"))) {
                        resultCode = "-606322";
                    }
                }
                if(resultCode.equals("OK") && request.isNull("metaList")) {
                    // // // Meta data check // // // // // // 
                    resultCode = MetaValidator.validate(request, "video");
                }
            }
        } catch (JSONException e) {
            resultCode = "-606320";
        }
        return resultCode;
    }

    /**
     * All four fields must be present, then non-empty; the first empty one in the order file,
     * fileName, device, uri decides, e.g. empty file and empty uri give -606332.
     */
    public static String validateFileRequest(JSONObject request) {
        String resultCode = "OK";
        try {
            if (request.isNull("file") || request.isNull("fileName") ||
                    request.isNull("device") || request.isNull("uri")) {
                log.error("/device/player Mandatory Field Error");
                return "-606331";
            }

            if(request.getString("file").isEmpty()) {
                return "-606332";
            } else if(request.getString("fileName").isEmpty()) {
                return "-606333";
            } else if(request.getString("device").isEmpty()) {
                return "-606334";
            } else if(request.getString("uri").isEmpty()) {
                return "-606335";
            }
        } catch (JSONException e) {
            resultCode = "-606330";
        }
        return resultCode;
    }

    /**
     * Wraps result as {"result": result} in a JSON Response with the given HTTP status. When the
     * request header Connection is close, the servlet response's content length is first set from
     * toString(2), the form indented by two spaces. Failures there are only logged, so the
     * Response is still built.
     */
    public static Response buildJsonResponse( String result, int status, HttpServletRequest req, HttpServletResponse resp ) {
        JSONObject response = new JSONObject();
        try {
            response.put("result", result);
        } catch (JSONException e) {
            log.error(e.getMessage(), e);
        }
        try {
            if("close".equalsIgnoreCase(req.getHeader("Connection"))) {
                resp.setContentLength(response.toString(2).length());
            }
        } catch(Exception e) {
            log.error(e.getMessage());
        }
        return Response.status(status).entity(response).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Appends one object per folder to itemList and returns it; index is the position in
     * folderList starting at 0, regardless of what itemList already holds, and i is used only to
     * pick thumbnail URIs.
     */
    public static JSONArray toFolderJsonArray(List<FolderItem> folderList, int i, JSONArray itemList) {
        FolderItem f = null;
        int l = folderList.size();
        JSONObject itemJSON = null;
        for(int j = 0; j < l; j++) {
            f = folderList.get(j);
            itemJSON = new JSONObject();
            itemJSON.put("index", j);
            itemJSON.put("id", f.getId());
            itemJSON.put("name", f.getName());
            itemJSON.put("createdDate", f.getCreatedDate());
            itemJSON.put("modified", f.getModifiedDate());
            itemJSON.put("numOfImages", f.getNumOfImages());
            itemJSON.put("path", f.getPath());
            itemJSON.put("thumbnailUris", f.getThumbnailUris(i));
            itemList.put(itemJSON);
        }
        return itemList;
    }

    /**
     * Looks up the items matching condition for aapId in the database named by dbId, appends one
     * summary per item to data, stores data under itemList in json and returns json. contentUrl
     * prefixes the URI with a slash, e.g. a/b.jpg becomes /a/b.jpg. findItems must return a
     * mutable list, since it is cleared once copied.
     */
    public static JSONObject putMediaItemList(String dbId, String aapId,
            JSONObject condition, JSONArray data, JSONObject json) {
        MediaDatabase mdb = MediaDatabase.getInstance(dbId);
        List<MediaItem> items = mdb.findItems(aapId, condition);
        JSONObject json_ = null;
        MediaItem item = null;
        int size = items.size();
        for(int i = 0; i < size; i++) {
            item = items.get(i);
            json_ = new JSONObject();
            json_.put("mime_type", item.getMimeType());
            json_.put("title", item.getTitle());
            json_.put("size", item.getSize());
            json_.put("date", item.getModifiedDate());
            json_.put("resolution", item.getResolution());
            json_.put("thumbnail", item.getThumbnail());
            json_.put("fileName", item.getFileName());
            json_.put("contentUrl", "/" + item.getUri());
            json_.put("orientation", item.getOrientation());
            data.put(json_);
        }
        json.put("itemList", data);
        items.clear();
        return json;
    }

    /**
     * Adds the paging and scan flags and four revision values that mdb reads for dbId, modifying
     * and returning the json passed in.
     */
    public static JSONObject putPageInfo(MediaDatabase mdb, JSONObject json,
            int count, boolean isFirstpage, boolean isLastpage, boolean mediaScan, String dbId) {
        json.put("totalCount", count);
        json.put("isFirstpage", isFirstpage);
        json.put("isLastpage", isLastpage);
        json.put("mediaScan", mediaScan);
        json.put("mdbRevision", mdb.getRevision(RevisionType.MDB, dbId));
        json.put("photoRevision", mdb.getRevision(RevisionType.PHOTO, dbId));
        json.put("videoRevision", mdb.getRevision(RevisionType.VIDEO, dbId));
        json.put("musicRevision", mdb.getRevision(RevisionType.MUSIC, dbId));
        return json;
    }

    @SneakyThrows
    public static JSONObject putMusicItem(int idx, JSONObject obj, boolean isTV, MediaItem mi) {
        obj.put("id", mi.getId());
        obj.put("index", idx + 1);
        obj.put("uri", mi.getUri());
        obj.put("songTitle", mi.getTitle());
        obj.put("artist", mi.getArtist());
        obj.put("albumTitle", mi.getAlbum());
        obj.put("playingTime", mi.getDuration());
        obj.put("indexLetter", mi.getIndexLetter());
        obj.put("genre", mi.getGenre());
        obj.put("date", mi.getCreatedDate());
        obj.put("trackNo", mi.getTrackNo());
        obj.put("mtime", mi.getModifiedDate());
        obj.put("albumArt", mi.getThumbnail());
        obj.put("mimeType", mi.getMimeType());
        obj.put("size", mi.getSize());
        obj.put("displayName", mi.getTitle());
        obj.put("albumId", mi.getAlbumId());
        obj.put("fileName", mi.getFileName());
        obj.put("year", mi.getYear());
        if(isTV) {
            String filePath = mi.getPath();
            obj.put("filePath", new String(Base64.encodeBase64URLSafeString(filePath.getBytes("UTF-8"))));
        }
        return obj;
    }

    /**
     * peerIds is added only when dbId is null or empty; an empty peer list gives an empty array,
     * and a non-empty dbId leaves the plain putMusicItem output.
     */
    public static JSONObject putMusicItemWithPeers(int idx, JSONObject obj, boolean isTV, MediaItem mi, String dbId) {
        JSONObject json_ = putMusicItem(idx, obj, isTV, mi);
        if(dbId == null || dbId.isEmpty()) {
            JSONArray peerIds = new JSONArray();
            List<String> peerList = mi.getPeerIds();
            for(String p : peerList) {
                peerIds.put(p);
            }
            json_.put("peerIds", peerIds);
        }
        return json_;
    }

    @SneakyThrows
    public static JSONObject putVideoItem(int idx, JSONObject obj, boolean isTV, MediaItem mi) {
        obj.put("index", idx + 1);
        obj.put("id", mi.getId());
        obj.put("title", mi.getTitle());
        obj.put("createdDate", mi.getCreatedDate());
        obj.put("recordedDate", mi.getModifiedDate());
        obj.put("playingTime", mi.getDuration());
        obj.put("size", mi.getSize());
        obj.put("thumbnailUri", mi.getThumbnail());
        obj.put("uri", mi.getUri());
        obj.put("indexLetter", mi.getIndexLetter());
        obj.put("mtime", mi.getModifiedDate());
        obj.put("mimeType", mi.getMimeType());
        obj.put("displayName", mi.getTitle());
        obj.put("resolution", mi.getResolution());
        obj.put("bookmark", mi.getBookmark());
        obj.put("fileName", mi.getFileName());

        if(isTV) {
            String filePath = mi.getPath();
            obj.put("filePath", new String(Base64.encodeBase64URLSafeString(filePath.getBytes("UTF-8"))));
        }

        // captionInfo is added only for a non-empty caption type, so getCaptionType must not
        // return null; the sub/idx URL is added only when the type is sub, compared without case.
        if(!mi.getCaptionType().isEmpty()) {
            JSONObject captionInfo = new JSONObject();
            captionInfo.put("captionType", mi.getCaptionType());
            captionInfo.put("captionURL", mi.getCaptionUrl());
            if(mi.getCaptionType().equalsIgnoreCase("sub")) {
                captionInfo.put("captionSubIdxURL", mi.getCaptionSubIdxUrl());
            }
            obj.put("captionInfo", captionInfo);
        }
        return obj;
    }

    @SneakyThrows
    public static List<File> collectExistingFiles(List<?> fileList,
            List<File> existMediaList, String dbId, boolean isTV) {
        for( Object mdbres : fileList )
        {
            File file = new File( ((MediaItem) mdbres).getPath() );	                    
            if ( file.exists() )
                existMediaList.add( file );
        }
        // the files that could not be deleted; the callers answer -705321 with them
        return MediaDatabase.getInstance(dbId).deleteFiles(existMediaList, isTV);
    }

    @SneakyThrows
    public static String resolvePath(String devicePath, String defaultPath) {
        String path = null;
        if ( devicePath == null || devicePath.replace(" ", "").length() <= 0 )
        {
            path = PathUtil.getDefaultPath(defaultPath);		
            log.info( "Using default path: " + path );
        }
        else
        {
            path = new String(Base64.decodeBase64(devicePath), "UTF-8");
        }
        return path;
    }

    /**
     * Closes each non-null stream separately and only logs a failure, so an error closing in still
     * lets out be closed.
     */
    public static void closeStreams(InputStream in, OutputStream out) {
        if (null != in) {
            try {
                in.close();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        if (null != out) {
            try {
                out.close();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Rejects maxItems of 0 first, replaces an unknown sort with RECENT before ClipQuery checks it
     * for files, then requires maxItems within -300 to 300, so negative values in range pass. E.g.
     * sort NAME becomes RECENT, while maxItems 301 gives -605342. The replacement stays local, and
     * sort must not be null.
     */
    public static String validateSortParams(int maxItems, String sort) {
        String resultCode = "OK";

        if(maxItems == 0) {
            log.error("view and maxItems are mandatory parameter.");
            return "-605341";
        }

        // sort type set
        if(!sort.equalsIgnoreCase("RECENT") && !sort.equalsIgnoreCase("OLD") && !sort.equalsIgnoreCase("FILE_TYPE")
                && !sort.equalsIgnoreCase("FILE_TYPE_DESC") && !sort.equalsIgnoreCase("ATOZ") && !sort.equalsIgnoreCase("ZTOA") 
                && !sort.equalsIgnoreCase("ASC_SIZE") && !sort.equalsIgnoreCase("DESC_SIZE")) {
            sort = "RECENT";
        }

        // sort param check
        if(!ClipQuery.isValidSort("files", sort)) {
            log.error("sort param is invalid : " + sort);
            resultCode = "-605340";
            return resultCode;
        }

        // maxItems param check
        if(maxItems < -300 || maxItems > 300) {
            log.error("maxItems is invalid : " + maxItems);
            resultCode = "-605342";
        }
        return resultCode;
    }
}

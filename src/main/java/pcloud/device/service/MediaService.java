/*
 * Serves a JAX-RS resource under /media that answers peer devices with media counts, revision
 * numbers, thumbnails, file URLs, paged item lists and per-peer copies of an item. Most handlers
 * get the group id from the servlet request through AllSharePlayClient.getGroupId and use that
 * group's MediaDatabase from getInstance. They read items for the peer named in the PEER_ID
 * header. JSON replies pass through DeviceService.setJsonContentLength before returning, and most
 * failures become a JSON body with a result code built by ErrorResponse. The thumbnail handler
 * instead writes image bytes straight to the servlet output stream and returns an empty JAX-RS
 * response.
 */
package pcloud.device.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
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

import pcloud.core.media.MediaEntry;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaType;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.request.JsonRequestHandler;
import pcloud.core.image.ImageResizer;
import pcloud.db.MediaDatabase;
import pcloud.db.RevisionType;
import pcloud.device.service.response.MediaJsonHelper;

import query.ClipQuery;

import link.util.http.ErrorResponse;

/**
 * Every method path is relative to /media; the class has no field besides the logger, so each
 * request works only from its parameters and the per-group MediaDatabase.
 */
@Path("/media")
public class MediaService
{
    private static Logger logger = LoggerFactory.getLogger(MediaService.class);

    /**
     * Builds count, total size and save-folder path for each of music, photo, video and document
     * for the PEER_ID peer, plus mediaScan from isScanning, e.g.
     * {"music":{"count":..,"size":..,"path":..},...,"mediaScan":..}.
     */
    @GET
    @Produces({"application/json"})
    public JSONObject getContentTotal(@HeaderParam("PEER_ID") String peerId, @Context HttpServletRequest request,
            @Context HttpServletResponse response)
    {
        logger.info("getContentTotal(ENTER)");

        String groupId = AllSharePlayClient.getGroupId(request);
        MediaDatabase mediaDatabase = MediaDatabase.getInstance(groupId);
        // UTF-8 is set before the body is produced, so non-ASCII folder paths are encoded the same
        // way as the rest of the reply.
        response.setCharacterEncoding("UTF-8");
        JSONObject total = new JSONObject();
        JSONObject music = new JSONObject();
        JSONObject photo = new JSONObject();
        JSONObject video = new JSONObject();
        JSONObject document = new JSONObject();

        String musicFolder = "";
        String photoFolder = "";
        String videoFolder = "";
        String docFolder = "";

        music.put("count", mediaDatabase.getCount(MediaType.MUSIC, peerId));
        music.put("size", mediaDatabase.getTotalSize(MediaType.MUSIC, peerId));

        video.put("count", mediaDatabase.getCount(MediaType.VIDEO, peerId));
        video.put("size", mediaDatabase.getTotalSize(MediaType.VIDEO, peerId));

        // The photo key is filled from MediaType.IMAGE and the document key from
        // MediaType.DOCUMENT, so reply keys and enum names differ.
        photo.put("count", mediaDatabase.getCount(MediaType.IMAGE, peerId));
        photo.put("size", mediaDatabase.getTotalSize(MediaType.IMAGE, peerId));
        
        document.put("count", mediaDatabase.getCount(MediaType.DOCUMENT, peerId));
        document.put("size", mediaDatabase.getTotalSize(MediaType.DOCUMENT, peerId));

        try
        {
            // Folders are read from getFolders(groupId) under folders.savefolders, and the
            // document path comes from the key file.
            JSONObject folders = AllSharePlayClient.getFolders(groupId).getJSONObject("folders");
            JSONObject assignedFolders = folders.getJSONObject("savefolders");

            musicFolder = assignedFolders.getString("music");
            videoFolder = assignedFolders.getString("video");
            photoFolder = assignedFolders.getString("photo");
            docFolder = assignedFolders.getString("file");
        }
        catch (JSONException e1)
        {
            logger.error("Fail to read folders jsonobject.");
            // A missing key makes getString throw JSONException, so all four paths are reset to
            // empty, including those already read, and the reply never carries a partial folder
            // set.
            musicFolder = "";
            videoFolder = "";
            photoFolder = "";
            docFolder = "";
        }

        music.put("path", musicFolder);
        video.put("path", videoFolder);
        photo.put("path", photoFolder);
        document.put("path", docFolder);

        total.put("music", music);
        total.put("photo", photo);
        total.put("video", video);
        total.put("document", document);
        total.put("mediaScan", mediaDatabase.isScanning(peerId));

        // setJsonContentLength receives the finished object, so every put must happen before this
        // call.
        DeviceService.setJsonContentLength(request, response, total);

        return total;
    }

    /**
     * Returns the MDB, photo, video, music and doc revisions as one JSON object; if getInstance
     * fails, the reply is an empty object with status 200 instead of an error.
     */
    @Path("/revision")
    @GET
    @Produces({"application/json"})
    public JSONObject getRevision(@Context HttpServletRequest request, @Context HttpServletResponse response)
    {
        logger.info("getRevision(ENTER)");

        String groupId = AllSharePlayClient.getGroupId(request);
        MediaDatabase mediaDatabase;

        try
        {
            mediaDatabase = MediaDatabase.getInstance(groupId);
        }
        catch (Exception e1)
        {
            logger.error(e1.getMessage(), e1);
            JSONObject obj = new JSONObject();
            DeviceService.setJsonContentLength(request, response, obj);
            return obj;
        }

        response.setCharacterEncoding("UTF-8");

        JSONObject revision = new JSONObject();

        // Revisions are read for the local peer id, not for a PEER_ID header, which this method
        // does not take.
        String peerId = AllSharePlayClient.getLocalPeerId();

        revision.put("mdbRevision", mediaDatabase.getRevision(RevisionType.MDB, peerId));
        revision.put("photoRevision", mediaDatabase.getRevision(RevisionType.PHOTO, peerId));
        revision.put("videoRevision", mediaDatabase.getRevision(RevisionType.VIDEO, peerId));
        revision.put("musicRevision", mediaDatabase.getRevision(RevisionType.MUSIC, peerId));
        revision.put("docRevision", mediaDatabase.getRevision(RevisionType.DOC, peerId));

        DeviceService.setJsonContentLength(request, response, revision);

        return revision;
    }

    /**
     * Sends the item's image as image/jpeg, resized when resize=WxH is valid and otherwise copied
     * as stored, with an ETag that lets a repeat request get 304. An unknown item, a null stream
     * or an exception anywhere ends in 404.
     */
    @Path("/thumbnail/{id}")
    @GET
    public Response getThumbnailFile(@HeaderParam("PEER_ID") String peerId, @PathParam("id") String mediaId,
            @QueryParam("resize") String resizeParam, @QueryParam("rotation") String rotationAvailable,
            @QueryParam("orientation") String orientationVal, @Context HttpServletRequest request,
            @Context HttpServletResponse response)
    {
        logger.debug("/media/thumbnail/{contentsId} (start)");

        String groupId = AllSharePlayClient.getGroupId(request);
        try
        {
            // DB에서 파일 정보(경로, 사이즈)를 읽어옴
            MediaItem obj = (MediaItem) (MediaDatabase.getInstance(groupId).getItem(peerId, mediaId));

            if (obj == null)
            {
                logger.error("Thumbnail is null : " + mediaId + ". Search DB");
                return Response.status(Status.NOT_FOUND).build();
            }

            int rotationVal = 0;
            double orientation = 0;
            boolean rotationAvail = false;

            // The rotation flag is case-sensitive: only the exact value ON enables it.
            if ((rotationAvailable != null) && !rotationAvailable.isEmpty())
                rotationAvail = rotationAvailable.equals("ON");

            // A non-numeric orientation makes parseDouble throw NumberFormatException, which the
            // outer catch turns into 404.
            if ((orientationVal != null) && !orientationVal.isEmpty())
                orientation = Double.parseDouble(orientationVal);

            // rotationVal stays 0 unless rotation=ON and a non-zero orientation query value are
            // both given; then it is the negated stored orientation, e.g. a stored 90 gives -90.
            // The query value itself is only compared with zero.
            if ((orientation != 0) && (rotationAvail))
                rotationVal = -obj.getOrientation();

            // The ETag is computed by sconnect.io.File.MD5 from the media id joined with the
            // item's ETag source, so it changes whenever that source changes for the same id.
            String etag = sconnect.io.File.MD5(mediaId + obj.getETagSource());

            String none_match = request.getHeader("If-None-Match");
            // If-None-Match must equal the ETag exactly, so a quoted, weak or multi-value header
            // never matches and the full image is sent.
            if ((none_match != null) && none_match.equals(etag))
            {
                response.setHeader("Age", "0");
                response.setHeader("ETag", etag);
                // sendError(304) commits the servlet response directly; the NOT_MODIFIED response
                // built next carries the same status back to JAX-RS.
                response.sendError(304);
                return Response.status(Status.NOT_MODIFIED).build();
            }

            // ETag and content type are set before any byte is written, because writing the body
            // commits the headers.
            response.addHeader("ETag", etag);
            response.setContentType("image/jpeg");

            // Contents File or Thumbnail 정보(파일 경로) Streaming
            try
            {
                OutputStream out = response.getOutputStream();
                InputStream stream = MediaDatabase.getInstance(groupId).openStream(peerId, mediaId, resizeParam);
                boolean isDone = false;
                // Requested width and height are each capped at 3000, e.g. resize=5000x200 is
                // treated as 3000x200.
                int maxSize = 3000;

                if (stream == null)
                    return Response.status(Status.NOT_FOUND).build();

                try
                {
                    // resize must split on a lowercase x into exactly two integers, e.g. 320x240;
                    // 320X240 or 320x240x1 skip resizing, and a non-integer part throws into the
                    // catch below.
                    if ((resizeParam != null) && !resizeParam.isEmpty())
                    {
                        String[] sub = resizeParam.split("x");

                        if (sub.length == 2)
                        {
                            int reqWidth = Integer.parseInt(sub[0]);
                            int reqHeight = Integer.parseInt(sub[1]);

                            if (reqWidth > maxSize)
                                reqWidth = maxSize;

                            if (reqHeight > maxSize)
                                reqHeight = maxSize;

                            // A zero width or height is only logged, and control falls through to
                            // stream the bytes unresized.
                            if ((reqWidth == 0) || (reqHeight == 0))
                            {
                                logger.error("Resize param error for the contents (ID:" + mediaId + ", Resize:"
                                        + resizeParam + ")");
                            }
                            else
                            {
                                // ImageResizer writes straight into the response stream, using the
                                // clip type ClipQuery.clipTypeOf gives for the item path and the
                                // rotation computed above; a false result falls through to the
                                // copy loop with the same stream object.
                                isDone = ImageResizer.resizeStream(stream, out, reqWidth, reqHeight,
                                        ClipQuery.clipTypeOf(obj.getPath()), rotationVal);

                                if (isDone == true)
                                {
                                    logger.debug("/media/thumbnail/{contentsId} (end - resize)");
                                    // Both streams are closed here because this return lies
                                    // outside the try whose finally block closes them.
                                    out.close();
                                    stream.close();
                                    return Response.ok().build();
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // After a parse or resize failure the stream is closed and opened again from
                    // the database, so the copy loop starts from the first byte; a null reopen is
                    // answered with 404 below.
                    logger.error(e.getMessage(), e);
                    stream.close();
                    stream = MediaDatabase.getInstance(groupId).openStream(peerId, mediaId, resizeParam);
                }

                try
                {
                    if (stream == null)
                    {
                        logger.error("Stream is null");
                        return Response.status(Status.NOT_FOUND).build();
                    }
                    int read;
                    byte[] bytes = new byte[32 * 1024]; // 32k
                    // Each chunk is flushed as soon as it is written, so bytes reach the client
                    // while the source is still being read.
                    while ((read = stream.read(bytes)) != -1)
                    {
                        out.write(bytes, 0, read);
                        out.flush();
                    }
                }
                catch (Exception e)
                {
                    // A read or write failure during the copy returns 404; the finally block still
                    // closes both streams.
                    logger.error(e.getMessage());
                    return Response.status(Status.NOT_FOUND).build();
                }
                finally
                {
                    if (out != null)
                        out.close();
                    if (stream != null)
                        stream.close();
                }
            }
            catch (Exception e)
            {
                logger.error(e.getMessage());
                return Response.status(Status.NOT_FOUND).build();
            }

            if ("close".equalsIgnoreCase(request.getHeader("Connection")))
            {
                response.setContentLength(0);
            }
        }
        catch (Exception e)
        {
            // This catch covers the database lookup, orientation parsing and ETag computation, and
            // reports each as 404.
            logger.error(e.getMessage());
            return Response.status(Status.NOT_FOUND).build();
        }

        logger.debug("/media/thumbnail/{contentsId} (end)");
        return Response.ok().build();
    }

    /**
     * Reads {"file": name} from the POST body and returns {"url": ..., "totalCount": 1} with the
     * URL getFileUrl gives for that file and the PEER_ID peer. An empty body or any exception,
     * including a missing file key, yields an empty JSON object with status 200.
     */
    @Path("/fileid")
    @POST
    @Produces({"application/json"})
    public JSONObject getFileId(@HeaderParam("PEER_ID") String peerId, String request_ori, @Context HttpServletRequest request,
            @Context HttpServletResponse response)
    {
        String groupId = AllSharePlayClient.getGroupId(request);
        response.setCharacterEncoding("UTF-8");

        if ((request_ori == null) || request_ori.isEmpty())
        {
            JSONObject ret = new JSONObject();
            DeviceService.setJsonContentLength(request, response, ret);
            return ret;
        }

        try
        {
            JSONObject request_json = new JSONObject(request_ori);
            String strFile = request_json.getString("file");
            String strHttp = MediaDatabase.getInstance(groupId).getFileUrl(peerId, strFile);

            JSONObject retObj = new JSONObject();
            retObj.put("url", strHttp);
            retObj.put("totalCount", 1);
            DeviceService.setJsonContentLength(request, response, retObj);
            return retObj;
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            JSONObject ret = new JSONObject();
            DeviceService.setJsonContentLength(request, response, ret);
            return ret;
        }
        
    }

    /**
     * Validates the body with the list rule, runs findItems for the PEER_ID peer and returns a
     * bare JSON array of the matching ids in list order, e.g. ["a1","b2"]. Failed validation gives
     * 400 with {"result": code}; malformed JSON gives 500 with -6043E0.
     */
    @Path("/list")
    @POST
    @Produces({"application/json"})
    public Response getList(@HeaderParam("PEER_ID") String peerId, String request_str, @Context HttpServletRequest request,
            @Context HttpServletResponse response)
    {
        logger.info("/media/list (start)");

        String groupId = AllSharePlayClient.getGroupId(request);
        List<MediaItem> contentList;
        JSONArray arrObj = new JSONArray();
        JSONObject ret = new JSONObject();

        try
        {
            JSONObject request_json = new JSONObject(request_str);
            String result = JsonRequestHandler.getInstance().validate(request_json, "list");
            // validate returns the literal OK on success; any other string is sent back as the
            // result code.
            if (!result.equals("OK"))
            {
                ret.put("result", result);
                DeviceService.setJsonContentLength(request, response, ret);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, ret,
                        "application/json").build();
            }
            MediaDatabase mdbDatabase = MediaDatabase.getInstance(groupId);
            contentList = mdbDatabase.findItems(peerId, request_json);

            for (int ix = 0; ix < contentList.size(); ix++)
            {
                String id = contentList.get(ix).getId();
                arrObj.put(id);
            }

            // The list is cleared only after its ids have been copied into arrObj; the ids are
            // strings, so the array is unaffected.
            contentList.clear();
        }
        catch (JSONException e)
        {
            ret.put("result", "-6043E0");
            DeviceService.setJsonContentLength(request, response, ret);
            return ErrorResponse.create(Response.Status.INTERNAL_SERVER_ERROR,
                    ret, "application/json").build();
        }

        DeviceService.setJsonContentLength(request, response, ret);
        logger.info("/media/list (end)");

        return Response.ok(arrObj).build();
    }

    /**
     * Returns how many items match a validated list.info query and the sum of their sizes, e.g.
     * sizes 100, 200 and 300 give count 3 and size 600. No match still returns 200 with result
     * -6043F7; validation failure gives 400 and malformed JSON 500, both with count 0 and size 0.
     */
    @Path("/list.info")
    @POST
    @Produces({"application/json"})
    public Response getListInfo(@HeaderParam("PEER_ID") String peerId, String request_str, @Context HttpServletRequest request,
            @Context HttpServletResponse response)
    {
        logger.info("/media/list.info (start)");

        String groupId = AllSharePlayClient.getGroupId(request);
        List<MediaItem> contentList;
        // totalSize is a long so the running sum stays exact past the int range.
        long totalSize = 0;

        try
        {
            JSONObject request_json = new JSONObject(request_str);
            String result = JsonRequestHandler.getInstance().validate(request_json, "list.info");

            if (!result.equals("OK"))
            {
                JSONObject retObj = new JSONObject();
                retObj.put("count", 0);
                retObj.put("size", totalSize);
                retObj.put("result", result);
                DeviceService.setJsonContentLength(request, response, retObj);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, retObj,
                        "application/json").build();
            }

            MediaDatabase mdbDatabase = MediaDatabase.getInstance(groupId);
            contentList = mdbDatabase.findItems(peerId, request_json);

            for (int ix = 0; ix < contentList.size(); ix++)
                totalSize += contentList.get(ix).getSize();

            JSONObject retObj = new JSONObject();
            retObj.put("count", contentList.size());
            retObj.put("size", totalSize);
            if (contentList.size() == 0)
            {
                retObj.put("result", "-6043F7");
            }

            contentList.clear();

            DeviceService.setJsonContentLength(request, response, retObj);
            logger.info("/media/list.info (end)");

            return Response.ok(retObj, "application/json").build();
        }
        catch (JSONException e)
        {
            JSONObject retObj = new JSONObject();
            retObj.put("count", 0);
            retObj.put("size", totalSize);
            retObj.put("result", "-6043F0");
            DeviceService.setJsonContentLength(request, response, retObj);
            return ErrorResponse.create(Response.Status.INTERNAL_SERVER_ERROR, retObj,
                    "application/json").build();
        }
    }

    /**
     * Returns one page of metadata from the entries matching a validated list.meta query. The page
     * is placed by startId, maxItems (forward when positive, backward when negative) and
     * backwardMaxItems (extra items before the start). count and size in the reply cover all
     * matches, items holds only the page with each object's index in the full list, and
     * isFirstpage and isLastpage say whether the page touches either end.
     */
    @Path("/list.meta")
    @POST
    @Produces({"application/json"})
    public Response getListMeta(@HeaderParam("PEER_ID") String peerId, String request_str, @Context HttpServletRequest request,
            @Context HttpServletResponse response)
    {
        logger.info("/media/list.meta (start)");

        List<MediaEntry> contentList;
        JSONArray arrObj = new JSONArray();
        String groupId = AllSharePlayClient.getGroupId(request);
        long totalSize = 0;

        // Default page length used when the request has no maxItems.
        final int ALL_LIST = 4001;

        // Parameter
        int count = 0;
        int startItem = 0;
        int lastItemPos = 0;

        // Flag
        boolean isLastpage = false;
        boolean isFirstpage = false;

        try
        {
            JSONObject request_json = new JSONObject(request_str);

            String result = JsonRequestHandler.getInstance().validate(request_json, "list.meta");

            if (!result.equals("OK"))
            {
                JSONObject retObj = new JSONObject();

                retObj.put("count", 0);
                retObj.put("size", 0);
                retObj.put("mtime", 0);
                retObj.put("result", result);

                DeviceService.setJsonContentLength(request, response, retObj);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, retObj,
                        "application/json").build();
            }

            // parameter check
            int maxItems = ALL_LIST;
            int lastItems = 0;
            String startId = "";

            if (request_json.has("maxItems"))
                maxItems = request_json.getInt("maxItems");

            if (request_json.has("backwardMaxItems"))
                lastItems = request_json.getInt("backwardMaxItems");

            if (request_json.has("startId"))
                startId = request_json.getString("startId");

            MediaDatabase mdbDatabase = MediaDatabase.getInstance(groupId);
            contentList = mdbDatabase.findEntries(peerId, request_json, true);

            JSONObject obj;

            // count starts as the number of matches and is reused below as the page length.
            count = contentList.size();

            // Entries are cast to MediaItem, so every entry must be a MediaItem. A
            // ClassCastException is not a JSONException and escapes the catch below.
            for (MediaEntry each : contentList)
                totalSize += ((MediaItem) each).getSize();

            if (count > 0)
            {
                boolean searchID = false;

                // startId is compared case-insensitively with entry ids, and the first match
                // becomes the page start.
                if (!startId.isEmpty())
                {
                    for (int ix = 0; ix < contentList.size(); ix++)
                    {
                        if (startId.equalsIgnoreCase(contentList.get(ix).getId()))
                        {
                            searchID = true;
                            startItem = ix;
                            break;
                        }
                    }

                    // An unknown startId restarts at index 0 with no backward items, and a
                    // negative maxItems becomes 0.
                    if (!searchID)
                    {
                        startItem = 0;
                        lastItems = 0;

                        if (maxItems < 0)
                            maxItems = 0;
                    }
                }
                else
                {
                    // Without startId the sign of maxItems is dropped and backwardMaxItems
                    // ignored, so the page runs forward from index 0; e.g. maxItems -5 over 12
                    // matches gives items 0..4.
                    maxItems = Math.abs(maxItems);
                    lastItems = 0;
                }

                // startItem posision 확인.
                if (maxItems > 0)
                {
                    // Forward paging moves the start back by backwardMaxItems, clipped at 0.
                    // Example: 100 matches, startId at index 50, maxItems 20 and backwardMaxItems
                    // 10 give start 40 and length 30, items 40..69. With startId at index 5 the
                    // start would be -5, so lastItems becomes 5, the start 0 and the length 25,
                    // items 0..24.
                    if (lastItems > 0)
                    {
                        startItem = startItem - lastItems;
                        if (startItem < 0)
                        {
                            lastItemPos = startItem + lastItems;
                            startItem = 0;
                            lastItems = lastItemPos;
                        }
                    }
                    else
                    {
                        lastItems = 0;
                    }

                    // If the window reaches the end, the length is cut to what remains after the
                    // start and the page is last; e.g. start 40 with maxItems 20, backward 10 and
                    // 60 matches gives length 20, items 40..59.
                    if (startItem + maxItems + lastItems >= count)
                    {
                        count = count - startItem;
                        isLastpage = true;
                    }
                    else
                    {
                        count = maxItems + lastItems;
                    }
                }
                else
                {
                    // With maxItems of 0 or less, backwardMaxItems is kept only when start plus it
                    // exceeds the match count, and is then cut to the items left; otherwise it
                    // becomes 0.
                    if ((lastItems > 0) && (lastItems + startItem > count))
                        lastItems = count - startItem;
                    else
                        lastItems = 0;

                    // At index 0 the page length is the surviving backward count, so with none
                    // left the page is empty.
                    if (startItem == 0)
                    {
                        startItem = 0;
                        count = lastItems;
                        isFirstpage = true;
                    }
                    else
                    {
                        // Negative maxItems pages backward and ends at the start item. Example:
                        // 100 matches, startId at 50 and maxItems -10 give start 50-10+1 = 41 and
                        // length min(10, 100-41) = 10, items 41..50. If that start would fall
                        // below 0, e.g. startId at 5, the page is the first start+lastItems items,
                        // here 0..4.
                        if (startItem + maxItems + 1 < 0)
                        {
                            count = startItem + lastItems;
                            startItem = 0;
                        }
                        else
                        {
                            startItem = startItem + maxItems + 1;
                            count = Math.min(Math.abs(maxItems) + lastItems, count - startItem);
                        }
                    }
                }

                // Both flags are recomputed from the final window, so a page covering every match
                // is marked first and last.
                if (startItem == 0)
                    isFirstpage = true;

                if ((startItem + count) >= contentList.size())
                    isLastpage = true;

                logger.debug("startItem[" + startItem + "],count[" + count + "]");
                          
                // Each entry is re-read with getItem for full metadata; a null result is logged
                // and skipped, so items may hold fewer objects than the page length while index
                // keeps the list position.
                for (int ix = startItem; ix < (count + startItem); ix++)
                {
                    MediaItem fullItem = (MediaItem) mdbDatabase.getItem(
                            peerId, ((MediaItem) contentList.get(ix)).getId());

                    if (fullItem != null)
                    {
                        obj = new JSONObject();
                        obj.put("id", fullItem.getId());
                        obj.put("thumbnailUri", fullItem.getThumbnail());
                        obj.put("uri", fullItem.getUri());
                        obj.put("fileName", fullItem.getFileName());
                        obj.put("mtime", fullItem.getModifiedDate());
                        obj.put("index", ix);
                        obj.put("size", fullItem.getSize());
                        obj.put("mimeType", fullItem.getMimeType());

                        // Orientation and resolution are added only for images.
                        if (fullItem.getMediaType() == MediaType.IMAGE)
                        {
                            obj.put("orientation", fullItem.getOrientation());
                            obj.put("resolution", fullItem.getResolution());
                        }

                        arrObj.put(obj);
                    }
                    else
                    {
                        logger.error("item == null");
                    }
                }
            }
            
            JSONObject retObj = new JSONObject();

            // count and size describe all matches, not the page; the page length is the length of
            // items.
            retObj.put("count", contentList.size());
            retObj.put("size", totalSize);
            retObj.put("items", arrObj);
            retObj.put("isLastpage", isLastpage);
            retObj.put("isFirstpage", isFirstpage);

            // An empty match still returns 200, with result -704402 and an empty items array.
            if (contentList.size() <= 0)
            {
                // No contents have been found.
                result = "-704402";
                retObj.put("result", result);
            }

            contentList.clear();

            DeviceService.setJsonContentLength(request, response, retObj);
            logger.info("/media/list.meta (end)");

            return Response.ok(retObj, "application/json").build();
        }
        catch (JSONException e)
        {
            // Malformed JSON returns 500 with result -604400, empty items and no paging flags.
            JSONObject retObj = new JSONObject();

            retObj.put("count", 0);
            retObj.put("size", 0);
            retObj.put("items", new JSONArray());
            retObj.put("result", "-604400");

            DeviceService.setJsonContentLength(request, response, retObj);
            return ErrorResponse.create(Response.Status.INTERNAL_SERVER_ERROR,
                    retObj, "application/json").build();
        }
    }

    /**
     * Checks that the body carries non-empty file and device strings, then replies {"url":
     * "contents/file/" + file} with status 200. A missing or null key gives -606361, an empty file
     * -606362, an empty device -606363 and unparsable JSON -606360, each sent as 400 through
     * MediaJsonHelper.buildJsonResponse.
     */
    @Path("/fileInfo")
    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getFileInfo(String request, @Context HttpServletRequest _request,
            @Context HttpServletResponse response)
    {
        response.setCharacterEncoding("UTF-8");
        JSONObject content = null;
        String returnCode = "OK";
        try
        {
            content = new JSONObject(request);
            if (content.isNull("file") || content.isNull("device"))
            {
                returnCode = "-606361";
            }
            else if (content.getString("file").isEmpty())
            {
                returnCode = "-606362";
            }
            else if (content.getString("device").isEmpty())
            {
                returnCode = "-606363";
            }
        }
        catch (JSONException e)
        {
            returnCode = "-606360";
        }
        if (content == null)
        {
            returnCode = "-606360";
        }

        if (!returnCode.equals("OK"))
        {
            return MediaJsonHelper.buildJsonResponse(returnCode,
                    400, _request, response);
        }

        JSONObject contentInfo = new JSONObject();
        try
        {
            String file = null;
            if (content != null)
            {
                file = content.getString("file");
                if ((file == null) || file.isEmpty())
                {
                    logger.error("file and device are mandatoryParameters.");
                    contentInfo.put("result", "-606361");
                    DeviceService.setJsonContentLength(_request, response,
                            contentInfo);
                    return ErrorResponse.create(
                            Response.Status.BAD_REQUEST, contentInfo,
                            "application/json").build();
                }
                else
                {
                    // For example, file a.jpg gives url contents/file/a.jpg; device is checked
                    // above but is not used to build the url.
                    String path = "contents/file/" + file;
                    contentInfo.put("url", path);
                }
            }
        }
        catch (JSONException e)
        {
            contentInfo.put("result", "-706360");
            DeviceService.setJsonContentLength(_request, response,
                    contentInfo);
            return ErrorResponse.create(Response.Status.INTERNAL_SERVER_ERROR,
                    contentInfo, "application/json").build();
        }

        DeviceService.setJsonContentLength(_request, response, contentInfo);
        return Response.ok(contentInfo).build();
    }

    /**
     * Finds one item by view type and the first string in items, then lists the entries
     * getPeerEntries returns for it, grouped by peer id. view is matched case-insensitively to
     * IMAGE, SONG, CLIP or DOC, and any other value searches MediaType.ALL. The reply is
     * {"id","name","peerlist":[{"peerId","id","uri"},...]}; a missing view or items gives 400, and
     * any exception gives 500 with result -7043A0.
     */
    @Path("/getContentDevices")
    @POST
    public Response getMediaPeerList(String strReceivedData,
            @Context HttpServletResponse response_ori, @Context HttpServletRequest request)
    {
        logger.debug("Call GET /media/peerlist");
        String groupId;

        try
        {
            groupId = AllSharePlayClient.getGroupId(request);
            MediaDatabase mdbDatabase = MediaDatabase.getInstance(groupId);

            JSONObject request_json = new JSONObject(strReceivedData);
            JSONObject json_body = new JSONObject();

            // Parsing...
            if (!request_json.has("view") || !request_json.has("items"))
                return Response.status(Status.BAD_REQUEST).build();

            JSONObject contentInfo = null;
            String str_view = request_json.getString("view");
            MediaType type = MediaType.ALL;
            boolean is_doc = false;

            if ("IMAGE".equalsIgnoreCase(str_view))
            {
                type = MediaType.IMAGE;
            }
            else if ("SONG".equalsIgnoreCase(str_view))
            {
                type = MediaType.MUSIC;
            }
            else if ("CLIP".equalsIgnoreCase(str_view))
            {
                type = MediaType.VIDEO;
            }
            else if ("DOC".equalsIgnoreCase(str_view))
            {
                type = MediaType.DOCUMENT;
                is_doc = true;
            }

            JSONArray src_arr = null;
            String src_name = "";

            // A non-array items value makes getJSONArray throw, which ends in the 500 reply; an
            // empty array leaves the lookup name empty.
            if (((src_arr = request_json.getJSONArray("items")) != null)
                    && (src_arr.length() > 0))
            {
                src_name = src_arr.getString(0);
            }

            MediaItem obj = (MediaItem) mdbDatabase.getItem(
                    type, "", src_name);

            // Device별 peerlist 생성
            if (obj != null)
            {
                json_body.put("id", obj.getId());
                json_body.put("name", obj.getName());

                ArrayList<MediaEntry> src_list = mdbDatabase.getPeerEntries(obj);
                // id_list holds distinct peer ids in first-seen order, and the nested loop then
                // emits each peer's entries together in that order; e.g. entries from peers A, B,
                // A come out as A, A, B.
                Vector<String> id_list = new Vector<String>();

                for (MediaEntry each : src_list)
                {
                    if (!id_list.contains(each.getPeerId()))
                        id_list.add(each.getPeerId());
                }

                JSONArray dev_arr = new JSONArray();

                for (String each_id : id_list)
                {
                    for (MediaEntry each : src_list)
                    {
                        MediaItem item = (MediaItem) each;

                        if (each_id.equals(item.getPeerId()))
                        {
                            contentInfo = new JSONObject();
                            contentInfo.put("peerId", item.getPeerId());
                            contentInfo.put("id", item.getId());

                            // For documents on the local peer, uri is the item path as URL-safe
                            // Base64 of its UTF-8 bytes; every other entry uses its stored URI.
                            if (is_doc
                                    && item.getPeerId().equals(
                                            AllSharePlayClient.getLocalPeerId()))
                            {
                                contentInfo.put("uri",
                                        Base64.encodeBase64URLSafeString(item.getPath().getBytes("UTF-8")));
                            }
                            else
                            {
                                contentInfo.put("uri", item.getUri());
                            }

                            dev_arr.put(contentInfo);
                        }
                    }
                }

                json_body.put("peerlist", dev_arr);
            }
            else
            {
                // No match still returns 200, echoing the requested name as id with an empty name
                // and an empty peerlist.
                json_body.put("id", src_name);
                json_body.put("name", "");
                json_body.put("peerlist", new JSONArray());
            }

            logger.info("/media/peerlist (end)");

            return Response.ok(json_body, "application/json").build();
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);

            JSONObject retObj = new JSONObject();
            retObj.put("result", "-7043A0");

            String returnStr = retObj.toString(2);
            // Content-Length is taken from the two-space-indented text of retObj.
            response_ori.setContentLength(returnStr.length());

            return ErrorResponse.create(
                    Response.Status.INTERNAL_SERVER_ERROR, retObj,
                    "application/json").build();
        }
    }
}

/*
 * Serves media bytes over HTTP and starts background downloads that fill a local cache directory.
 * The serve methods write a file straight to the servlet output stream. That file is either a
 * local path, a media-database entry, or content first fetched into PlayerSettings.cacheDir
 * through a temporary file, which is then moved into place and stamped with the source mtime.
 * These methods answer with 304 when If-None-Match equals an ETag built as MD5 of a name plus a
 * modification time. The download*WithSession methods instead register a session in
 * DownloadRegistry, start a daemon thread for missing content and return JSON with the session id
 * and a contentUrl that Base64-encodes the cache path. DownloadRegistry.activeDownloads is both
 * the lock and the record of cache names being fetched, so every check and update of it here
 * happens inside a synchronized block.
 */
package pcloud.device.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import link.util.action.ActionClient;
import link.util.common.ClipType;
import link.util.stats.StatsReporter;
import link.util.system.MimeTypes;
import link.util.system.PlayerSettings;
import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.io.EofException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import query.ClipQuery;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.download.DownloadTask;
import pcloud.core.download.DownloadThread;
import pcloud.core.download.FileDownloader;
import pcloud.core.image.ImageResizer;
import pcloud.core.media.MediaEntry;
import pcloud.core.metadata.MetadataClient;
import pcloud.core.metadata.MetadataEntry;
import pcloud.core.peer.PeerChecker;
import pcloud.core.session.DownloadRegistry;
import pcloud.core.transfer.ContentBatch;
import pcloud.core.transfer.ContentBean;
import pcloud.core.transfer.ContentFetcher;
import pcloud.core.transfer.StorageDownloadThread;
import pcloud.core.transfer.TransferInfo;
import pcloud.core.transfer.TransmitThread;
import pcloud.data.ExifUtil;
import pcloud.db.MediaDatabase;
import pcloud.device.service.response.MediaJsonHelper;
import pcloud.net.http.client.PeerHttpClient;

public class ContentDownloadService
{
  private static Logger log = LoggerFactory.getLogger(ContentDownloadService.class);
  /**
   * Shared reporter that records a play/stream event for each session download request; its
   * failures are only logged and never change the response.
   */
  private static StatsReporter tracker = StatsReporter.getInstance();

  /**
   * Streams a local file with ETag support. cacheControl must be non-null, since isEmpty is called
   * on it, and it is copied into Cache-Control only when, after trimming, it starts with max-age,
   * e.g. "max-age=3600".
   */
  public static Response serveFile(String filePath, String cacheControl, HttpServletRequest req, HttpServletResponse res)
  {
    FileInputStream is = null;
    ServletOutputStream os = null;
    try {
      File file = new File(filePath);
      if (!file.exists()) {
        // A missing path gets the JSON error body with status 400, not a plain 404.
        return buildErrorResponse("-606373", 400, req, res);
      }

      // The ETag hashes the file name joined with its last-modified millis, so touching or
      // replacing the file changes it. The file content itself is never hashed.
      String md5Str = sconnect.io.File.MD5(file.getName() + file.lastModified());
      String ifNoneMatch = req.getHeader("If-None-Match");
      // A matching If-None-Match returns 304 without opening the file; Age is set to 0 and the
      // ETag is echoed so the client keeps its copy.
      if ((ifNoneMatch != null) && (ifNoneMatch.equals(md5Str))) {
        res.setHeader("Age", "0");
        res.setHeader("ETag", md5Str);
        if ((!cacheControl.isEmpty()) && (cacheControl.trim().startsWith("max-age"))) {
          res.setHeader("Cache-Control", cacheControl);
        }
        return Response.status(Response.Status.NOT_MODIFIED.getStatusCode()).build();
      }
      res.setHeader("ETag", md5Str);
      if ((!cacheControl.isEmpty()) && (cacheControl.trim().startsWith("max-age"))) {
        res.setHeader("Cache-Control", cacheControl);
      }

      // Headers are all set before the output stream is obtained and written, because once the
      // servlet response is committed later header changes are ignored.
      os = res.getOutputStream();
      is = new FileInputStream(file);
      copyStream(is, os, 32768);
      log.debug("GET /devcie/downloadAndAction (end)");
    }
    catch (EofException e) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      return Response.status(Response.Status.NOT_FOUND).build();
    } finally {
      // Runs on every exit path so both streams are released; either may still be null when the
      // failure happened before it was opened.
      MediaJsonHelper.closeStreams(is, os);
    }

    return Response.ok().build();
  }

  /**
   * Serves an item stored in the group's MediaDatabase, optionally rotated and resized. The group
   * comes from the request and the item is looked up by macAddress and openToken. A lookup
   * exception or a missing item yields 404.
   */
  public static Response serveProxiedContent(String macAddress, String openToken, String cacheControl, String rotation, int orientation, String resize, HttpServletRequest req, HttpServletResponse res)
  {
    MediaEntry me = null;
    String groupId = AllSharePlayClient.getGroupId(req);
    try {
      me = MediaDatabase.getInstance(groupId).getItem(macAddress, openToken);
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    String md5Str;
    String ifNoneMatch;
    if (me == null) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }

    // Here the ETag hashes openToken plus the entry's modified date, so it changes when the
    // database record's date changes rather than when bytes on disk do.
    md5Str = sconnect.io.File.MD5(openToken + me.getModifiedDate());
    ifNoneMatch = req.getHeader("If-None-Match");
    if ((ifNoneMatch != null) && (ifNoneMatch.equals(md5Str))) {
      if ((!cacheControl.isEmpty()) && (cacheControl.trim().startsWith("max-age"))) {
        res.setHeader("Cache-Control", cacheControl);
      }
      res.setHeader("Age", "0");
      res.setHeader("ETag", md5Str);
      return Response.status(Response.Status.NOT_MODIFIED.getStatusCode()).build();
    }
    res.setHeader("ETag", md5Str);
    if ((!cacheControl.isEmpty()) && (cacheControl.trim().startsWith("max-age"))) {
      res.setHeader("Cache-Control", cacheControl);
    }

    ByteArrayInputStream bais = null;
    ServletOutputStream os = null;
    try {
      // openStream receives the resize spec. A null stream is reported with the JSON error body at
      // status 400.
      bais = MediaDatabase.getInstance(groupId).openStream(macAddress, me.getUri(), resize);
      if (bais != null)
      {
        os = res.getOutputStream();
        // Rotation applies only when rotation equals "ON", and rotation must be non-null. A
        // non-zero orientation argument takes precedence over the entry's stored orientation, and
        // the value is negated: orientation 90 gives -90.0 degrees. With rotation off, or with
        // both orientations 0, the bytes are copied unchanged.
        double rotationInDegree = 0.0D;
        if (rotation.equals("ON")) {
          if (orientation != 0) {
            rotationInDegree = -orientation;
          }
          else {
            rotationInDegree = -me.getOrientation();
          }
        }

        if (rotationInDegree != 0.0D)
        {
          // Integer.MAX_VALUE in both dimensions is passed when no resize is given. A spec like
          // "640x480" splits on x into width 640 and height 480. A value without an x, or with
          // non-numbers, throws and ends in the 404 catch.
          int width = Integer.MAX_VALUE;
          int height = Integer.MAX_VALUE;
          if ((resize != null) && (!resize.isEmpty())) {
            String[] wh = resize.split("x");
            width = Integer.parseInt(wh[0]);
            height = Integer.parseInt(wh[1]);
          }

          boolean result = ImageResizer.resizeStream(bais, os, width, height, ClipType.DEFAULT, rotationInDegree);

          // When resizeStream reports failure, the entry's alternate path is opened with the same
          // resize spec and copied unrotated as a fallback.
          if (!result)
          {
            bais = MediaDatabase.getInstance(groupId).openStream(macAddress, me.getAlternatePath(), resize);
            copyStream(bais, os, 32768);
          }
        }
        else {
          copyStream(bais, os, 32768);
        }
        log.debug("GET /devcie/downloadAndAction (end)");
      }
      else {
        log.error("Item is not found.)");
        return buildErrorResponse("-606373", 400, req, res);
      }
    }
    catch (EofException e) {
      return Response.status(Response.Status.NOT_FOUND).build();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return Response.status(Response.Status.NOT_FOUND).build();
    } finally {
      MediaJsonHelper.closeStreams(bais, os);
    }

    return Response.ok().build();
  }


  /**
   * Fetches a URL (src) into the cache once, post-processes images, then streams the cached file.
   * Concurrent requests for one key are coordinated through DownloadRegistry.activeDownloads. The
   * first request marks the key in progress and downloads; a later one arriving while the file is
   * absent gets 500 instead of waiting.
   */
  public static Response serveCachedContent(String uuid, String responseCacheControl, String fileName, String src, String internalSrc, long mtime, boolean isThumbnail, String resizeFlag, String resize, String accessToken, String accessTokenSecret, HttpServletRequest req, HttpServletResponse res)
  {
    DownloadState isReady = DownloadState.NONE;
    // The key embeds uuid, internalSrc, src and fileName, so a change in any of them maps to a
    // different file. Thumbnails wrap the key again so they never share a file with full content.
    // The MD5 of the key names the cache file, and that hash plus .tmp names the temp file.
    String filename = String.format("cache-%s_%s_%s_%s_%s_%s", "nosession", "PUBLIC", uuid, internalSrc, src, fileName);
    log.debug("FILE_NAME#1=" + filename);
    if (isThumbnail) {
      filename = String.format("thumbnail_%s.jpg", filename);
    }

    String cacheFileName = sconnect.io.File.MD5(filename);
    String tmpFileName = String.format("%s.tmp", cacheFileName);
    File cacheFile = new File(PlayerSettings.cacheDir, cacheFileName);
    File tempFile = new File(PlayerSettings.cacheDir, tmpFileName);
    try
    {
      // A cache file is fresh when mtime is not newer than its last-modified time and the file is
      // non-empty. Because a completed download is stamped with mtime, a repeat request with the
      // same mtime is served from cache: mtime 1000 against a file stamped 1000 is fresh, while
      // mtime 2000 is stale.
      if (cacheFile.exists()) {
        synchronized (DownloadRegistry.activeDownloads) {
          if ((mtime <= cacheFile.lastModified()) && (cacheFile.length() != 0L)) {
            isReady = DownloadState.CACHED;
            String checksum = sconnect.io.File.MD5(cacheFile.getName() + cacheFile.lastModified());
            String ifNoneMatch = req.getHeader("If-None-Match");
            if ((ifNoneMatch != null) && (ifNoneMatch.equals(checksum))) {
              res.setHeader("Age", "0");
              res.setHeader("ETag", checksum);
              if ((!responseCacheControl.isEmpty()) && (responseCacheControl.trim().startsWith("max-age"))) {
                res.setHeader("Cache-Control", responseCacheControl);
              }
              return Response.status(Response.Status.NOT_MODIFIED.getStatusCode()).build();
            }
            res.setHeader("ETag", checksum);
          }
          else {
            // A stale or empty cache file is deleted and this request becomes the downloader; a
            // failed delete is only logged and the download still proceeds.
            boolean result = cacheFile.delete();
            if (!result)
              log.error("Fail to delete file");
            isReady = DownloadState.STARTED;
            DownloadRegistry.markInProgress(cacheFileName, tmpFileName);
          }
        }
      }
      else {
        synchronized (DownloadRegistry.activeDownloads) {
          if (!DownloadRegistry.activeDownloads.containsKey(cacheFileName)) {
            isReady = DownloadState.STARTED;
            DownloadRegistry.markInProgress(cacheFileName, tmpFileName);
          }
          else
          {
            // Another request already holds this key, so this one returns 500 rather than waiting
            // for that download to finish.
            isReady = DownloadState.DOWNLOADING;
            log.error("Already Donwloading");
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
          }
        }
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // The marker is cleared only by a request that set it itself, so a failure here never
      // removes another request's marker.
      synchronized (DownloadRegistry.activeDownloads) {
        if (isReady == DownloadState.STARTED)
          DownloadRegistry.clearInProgress(cacheFileName);
      }
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    // Only the request in STARTED state downloads; a CACHED request skips straight to streaming.
    if (isReady == DownloadState.STARTED) {
      try {
        if (cacheFile.exists()) {
          cacheFile.delete();
        }
        if (tempFile.exists()) {
          tempFile.delete();
        }
        boolean downloaded = false;
        // internalSrc selects the downloader. One specific value, compared case-insensitively,
        // uses the token-authenticated download with mtime, accessToken and accessTokenSecret.
        // Every other value, null included, uses the plain download.
        if (internalSrc != null) {
          if (internalSrc.toLowerCase().equals("box"))
            downloaded = FileDownloader.downloadWithToken(src, tempFile, mtime, accessToken, accessTokenSecret);
          else {
            downloaded = FileDownloader.download(src, tempFile);
          }
        }
        else {
          downloaded = FileDownloader.download(src, tempFile);
        }
        // A failed download removes the partial temp file and clears the in-progress marker so a
        // later request can retry.
        if (!downloaded) {
          log.error("Fail to download a public content");
          tempFile.delete();
          synchronized (DownloadRegistry.activeDownloads) {
            DownloadRegistry.clearInProgress(cacheFileName);
          }
          return Response.status(Response.Status.NOT_FOUND).build();
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        synchronized (DownloadRegistry.activeDownloads) {
          DownloadRegistry.clearInProgress(cacheFileName);
        }
        return Response.status(Response.Status.NOT_FOUND).build();
      }

      File resizedTmpFile = null;
      try {
        // Images, judged by the MIME type of fileName, are rewritten through ImageResizer into a
        // resized_ file in the cache directory, and the downloaded temp file is then deleted. The
        // image is rotated by the negated EXIF orientation when resizeFlag is "ON". Non-images
        // keep the downloaded temp file as is.
        if (MimeTypes.mimeTypeOf(fileName).contains("image")) {
          int orientation = ExifUtil.readOrientation(tempFile);
          log.debug("Orientation:" + orientation);
          ClipType clipType = ClipQuery.clipTypeOf(fileName);
          int width = Integer.MAX_VALUE;
          int height = Integer.MAX_VALUE;
          if ((resize != null) && (!resize.isEmpty())) {
            String[] wh = resize.split("x");
            width = Integer.parseInt(wh[0]);
            height = Integer.parseInt(wh[1]);
          }

          double rotationInDegree = 0.0D;
          if (resizeFlag.equals("ON")) {
            rotationInDegree = -orientation;
          }
          String dir = PlayerSettings.cacheDir;
          resizedTmpFile = ImageResizer.resizeFile(tempFile, width, height, clipType, dir, "resized_" + tmpFileName, rotationInDegree);
          tempFile.delete();
        }
        else {
          resizedTmpFile = tempFile;
        }
      }
      catch (Exception e1) {
        // If post-processing throws, the raw download is used instead so the request can still be
        // served.
        log.error(e1.getMessage(), e1);
        resizedTmpFile = tempFile;
      }
      try {
        // A null from resizeFile aborts with 500 after clearing the marker.
        if (resizedTmpFile == null) {
          log.error("Resized file is null");
          synchronized (DownloadRegistry.activeDownloads) {
            DownloadRegistry.clearInProgress(cacheFileName);
          }
          return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        // Moving the finished file into place and then stamping it with the source mtime is what
        // lets later requests pass the freshness check. On failure the leftovers are deleted and
        // the method still streams, which ends in 404 when no cache file exists.
        FileUtils.moveFile(resizedTmpFile, cacheFile);
        cacheFile.setLastModified(mtime);
      } catch (Exception e1) { log.error(e1.getMessage(), e1);
        if ((resizedTmpFile != null) && (resizedTmpFile.exists()))
          resizedTmpFile.delete();
        tempFile.delete();
      }
      // The marker is cleared only after the move, so the next request for this key can start a
      // fresh download if the file is still missing.
      synchronized (DownloadRegistry.activeDownloads) {
        DownloadRegistry.clearInProgress(cacheFileName);
      }
    }
    // The ETag was set only on the CACHED path, so a response served right after downloading
    // carries Cache-Control but no ETag.
    if ((!responseCacheControl.isEmpty()) && (responseCacheControl.trim().startsWith("max-age"))) {
      res.setHeader("Cache-Control", responseCacheControl);
    }

    InputStream is = null;
    OutputStream os = null;
    try {
      is = new FileInputStream(cacheFile);
      os = res.getOutputStream();

      // The same chunked copy as copyStream, flushing after each 32 KB chunk.
      byte[] buffer = new byte[32768];
      int length;
      while ((length = is.read(buffer)) != -1) {
        os.write(buffer, 0, length);
        os.flush();
      }
      log.debug("GET /devcie/downloadAndAction (end)");
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      return Response.status(Response.Status.NOT_FOUND).build();
    } finally {
      MediaJsonHelper.closeStreams(is, os);
    }

    return Response.ok().build();
  }

  /**
   * Fetches a file from a peer device through PeerHttpClient into the cache and streams it. No
   * registry lock is taken here. An existing temp file is what signals that another request is
   * already downloading.
   */
  public static Response serveDeviceContent(String openToken, String mediaServer, String macAddress, String responseCacheControl, String fileName, String url, String dlna_filePath, String dlna_category, long mtime, boolean isThumbnail, String rotation, int orientation, String resize, HttpServletRequest req, HttpServletResponse res)
  {
    String groupId = AllSharePlayClient.getGroupId(req);
    String srcUri = null;
    FileInputStream is = null;
    ServletOutputStream os = null;
    try {
      try {
        boolean fromLinkClient = false;
        String xsource = req.getHeader("X-Source");

        // The X-Source header marks requests from either of two named client apps; such requests
        // never use the database thumbnail path below.
        if ((xsource != null) && ((xsource.equals("HomeSync")) || (xsource.equals("SamsungLink")))) {
          fromLinkClient = true;
        }

        String filename = String.format("cache-%s_%s_%s_%s_%s_%s", "nosession", "DEVICE", macAddress, dlna_category, dlna_filePath, url);

        log.debug("FILE_NAME#1=" + filename);
        File cacheFile = null; File tempFile = null;
        String cacheFileName;
        if (isThumbnail) {
          // Thumbnails requested with an openToken by other clients are cached at the path the
          // media database gives for macAddress and fileName. Their temp file is fileName plus
          // .tmp, and getName strips any directory part so it stays in the cache directory. In
          // every other case the MD5 of the key names both files.
          if ((openToken != null) && (!fromLinkClient))
          {
            cacheFileName = String.format("%s.tmp", fileName);
            String filePath = MediaDatabase.getInstance(groupId).thumbnailPath(macAddress, fileName);
            cacheFile = new File(filePath);
            tempFile = new File(PlayerSettings.cacheDir, FilenameUtils.getName(cacheFileName));
          }
          else {
            filename = String.format("thumbnail_%s.jpg", filename);
            cacheFileName = sconnect.io.File.MD5(filename);
            String tmpFileName = String.format("%s.tmp", cacheFileName);
            cacheFile = new File(PlayerSettings.cacheDir, cacheFileName);
            tempFile = new File(PlayerSettings.cacheDir, tmpFileName);
          }
        } else {
          cacheFileName = sconnect.io.File.MD5(filename);
          String tmpFileName = String.format("%s.tmp", cacheFileName);
          cacheFile = new File(PlayerSettings.cacheDir, cacheFileName);
          tempFile = new File(PlayerSettings.cacheDir, tmpFileName);
        }

        // mediaServer "ON" makes the peer URL use port 8080, and any other value leaves the port
        // out. Only url is URL-encoded in the query; the other values, e.g. resize "320x240", are
        // inserted as given.
        String peerPort = mediaServer.equals("ON") ? ":8080" : "";
        srcUri = PeerHttpClient.buildUrl(macAddress, groupId, peerPort, String.format("/%s?relay=%s&mtime=%s&resize=%s&fileName=%s&isThumbnail=%s&rotation=%s&orientation=%s", dlna_filePath, mediaServer, mtime, resize, URLEncoder.encode(url, "UTF-8"), isThumbnail, rotation, orientation));
        if (cacheFile.exists())
        {
          String md5Str;
          // Same freshness rule as for cached content: not older than mtime and non-empty.
          if ((mtime <= cacheFile.lastModified()) && (cacheFile.length() != 0L))
          {
            md5Str = sconnect.io.File.MD5(cacheFile.getName() + cacheFile.lastModified());

            String ifNoneMatch = req.getHeader("If-None-Match");

            if ((ifNoneMatch != null) && (ifNoneMatch.equals(md5Str))) {
              res.setHeader("Age", "0");
              if ((!responseCacheControl.isEmpty()) && (responseCacheControl.trim().startsWith("max-age"))) {
                res.setHeader("Cache-Control", responseCacheControl);
              }
              res.setHeader("ETag", md5Str);
              return Response.status(Response.Status.NOT_MODIFIED.getStatusCode()).build();
            }

            res.setHeader("ETag", md5Str);
          }
          else {
            // A stale file is replaced inline. Exceptions from the download or the move are
            // logged, and the method then streams whatever cacheFile is, which yields 404 if it is
            // gone.
            try {
              cacheFile.delete();
              try {
                // The temp file is created before downloading so that parallel requests see it
                // through tempFile.exists() and take the waiting branch.
                tempFile.createNewFile();
              } catch (Exception e) {
                log.error(e.getMessage(), e);
                return Response.status(Response.Status.NOT_FOUND).build();
              }

              boolean downloaded = FileDownloader.download(srcUri, tempFile);

              if (!downloaded) {
                log.error("Fail to download a device content");
                tempFile.delete();
                return Response.status(Response.Status.NOT_FOUND).build();
              }
              FileUtils.moveFile(tempFile, cacheFile);
              cacheFile.setLastModified(mtime);
            } catch (Exception e) {
              log.error(e.getMessage(), e);
              tempFile.delete();
            }
          }
        }
        else if (!tempFile.exists())
        {
          // Neither file exists, so this request downloads. Failing to create the temp file or to
          // download gives the JSON error body with status 404.
          try {
            try {
              tempFile.createNewFile();
            } catch (Exception e) {
              log.error(e.getMessage(), e);
              return buildErrorResponse("-706390", 404, req, res);
            }

            boolean downloaded = FileDownloader.download(srcUri, tempFile);

            if (!downloaded) {
              log.error("Fail to download a device content");
              tempFile.delete();
              return buildErrorResponse("-706390", 404, req, res);
            }
            FileUtils.moveFile(tempFile, cacheFile);
            cacheFile.setLastModified(mtime);
          } catch (Exception e) {
            log.error(e.getMessage(), e);
            tempFile.delete();
          }
        }
        else {
          // another request is downloading this file; wait up to 20 seconds for it
          int limit = 20;
          // The loop stops early once the file appears. If it never does, opening it below throws
          // and the catch answers 404.
          while (limit > 0) {
            if (cacheFile.exists()) break;
            Thread.sleep(1000L);
            limit--;
          }
        }

        // No ETag is sent on the download or wait paths; only the fresh-cache branch sets one.
        if ((!responseCacheControl.isEmpty()) && (responseCacheControl.trim().startsWith("max-age")))
        {
          res.setHeader("Cache-Control", responseCacheControl);
        }

        is = new FileInputStream(cacheFile);
        os = res.getOutputStream();
        copyStream(is, os, 32768);
        log.debug("GET /devcie/downloadAndAction (end)");
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        return Response.status(Response.Status.NOT_FOUND).build();
      }
    }
    finally {
      MediaJsonHelper.closeStreams(is, os);
    }
    return Response.ok().build();
  }

  /**
   * Downloads a cloud-storage item through ContentFetcher into the cache, post-processes images
   * the same way cached content is handled, and streams the result. A temp file already on disk
   * means another request is fetching, so this one waits for the cache file instead of
   * downloading.
   */
  public static Response serveStorageContent(String responseCacheControl, String fileId, String fileName, long fileSize, String providerName, String providerAccount, String token, String authType, long mtime, boolean isThumbnail, String resizeFlag, String resize, HttpServletRequest req, HttpServletResponse res)
  {
    String groupId = AllSharePlayClient.getGroupId(req);
    InputStream is = null;
    OutputStream os = null;
    File resizedTmpFile = null;
    try
    {
      // The key combines providerName, fileId and fileName, and thumbnails are wrapped again. The
      // MD5 of the key names the cache file, and with .tmp added it names the temp file.
      String filename = String.format("storage_sp%s_%s_%s", providerName, fileId, fileName);
      log.info("FILE_NAME#1=" + filename);
      if (isThumbnail) {
        filename = String.format("thumbnail_%s.jpg", filename);
      }

      String cacheFileName = sconnect.io.File.MD5(filename);
      String tmpFileName = String.format("%s.tmp", cacheFileName);
      String dir = PlayerSettings.cacheDir;
      File cacheFile = new File(dir, cacheFileName);
      File tempFile = new File(dir, tmpFileName);

      // This branch never checks freshness or sets an ETag; it only waits.
      if (tempFile.exists()) {
        log.info("Temporay file exists.");

        // another request is downloading this file; wait up to 20 seconds for it
        int limit = 20;
        while (limit > 0) {
          if (cacheFile.exists()) break;
          Thread.sleep(1000L);
          limit--;
        }
      }
      else if ((cacheFile.exists()) && (mtime <= cacheFile.lastModified()) && (cacheFile.length() != 0L))
      {
        // Reaching here requires the file to exist, not be older than mtime and be non-empty.
        // Anything else, a missing file included, falls to the download branch.
        String md5Str;
        if (cacheFile.exists()) {
          md5Str = sconnect.io.File.MD5(cacheFile.getName() + cacheFile.lastModified());
          String ifNoneMatch = req.getHeader("If-None-Match");
          if ((ifNoneMatch != null) && (ifNoneMatch.equals(md5Str))) {
            res.setHeader("ETag", md5Str);
            res.setHeader("Age", "0");
            if ((!responseCacheControl.isEmpty()) && (responseCacheControl.trim().startsWith("max-age"))) {
              res.setHeader("Cache-Control", responseCacheControl);
            }
            return Response.status(Response.Status.NOT_MODIFIED.getStatusCode()).build();
          }
          res.setHeader("ETag", md5Str);
        }
      }
      else {
        try {
          // The temp file is created before fetching so that concurrent requests take the waiting
          // branch above.
          if (cacheFile.exists())
            cacheFile.delete();
          tempFile.createNewFile();

          // The bean carries provider, account, token and authType for ContentFetcher; fileId is
          // used as both the user id and the path.
          ContentBean cb = new ContentBean(groupId);
          cb.setProviderName(providerName);
          cb.setProviderAccount(providerAccount);
          cb.setCommand("Download");
          cb.setUserId(fileId);
          cb.setFileSize(fileSize);

          cb.setPath(fileId);
          cb.setToken(token);
          cb.setAuthType(authType);

          String result = null;
          boolean fromLinkClient = false;
          String xsource = req.getHeader("X-Source");
          log.info("[03] xsource [" + xsource + "]");
          if ((xsource != null) && ((xsource.equals("HomeSync")) || (xsource.equals("SamsungLink")))) {
            fromLinkClient = true;
          }
          // Any result other than "OK" deletes the temp file and answers 404.
          result = ContentFetcher.fetch(cb, tempFile, fromLinkClient);

          if (!result.equals("OK")) {
            tempFile.delete();
            return Response.status(Response.Status.NOT_FOUND).build();
          }

          // For images the rotation is the negated EXIF orientation only when resizeFlag is "ON",
          // e.g. orientation 90 rotates by -90.0. The resize bounds default to Integer.MAX_VALUE.
          if (MimeTypes.mimeTypeOf(fileName).contains("image")) {
            int orientation = ExifUtil.readOrientation(tempFile);
            log.info("Orientation:" + orientation);
            double rotationInDegree = 0.0D;
            if (resizeFlag.equals("ON")) {
              rotationInDegree = -orientation;
            }

            ClipType clipType = ClipQuery.clipTypeOf(fileName);
            int width = Integer.MAX_VALUE;
            int height = Integer.MAX_VALUE;
            if ((resize != null) && (!resize.isEmpty())) {
              String[] wh = resize.split("x");
              width = Integer.parseInt(wh[0]);
              height = Integer.parseInt(wh[1]);
            }

            resizedTmpFile = ImageResizer.resizeFile(tempFile, width, height, clipType, dir, "resized_" + tmpFileName, rotationInDegree);
            tempFile.delete();
          } else {
            resizedTmpFile = tempFile;
          }

          // A null resize result returns 404, with the temp file already deleted and nothing
          // placed in the cache.
          if (resizedTmpFile == null) {
            log.error("resized file is null");
            return Response.status(Response.Status.NOT_FOUND).build();
          }
          FileUtils.moveFile(resizedTmpFile, cacheFile);
          cacheFile.setLastModified(mtime);
        } catch (Exception e) {
          // Failures here are only logged. Streaming then proceeds and yields 404 if no cache file
          // exists.
          log.error(e.getMessage(), e);
        }
      }
      if ((!responseCacheControl.isEmpty()) && (responseCacheControl.trim().startsWith("max-age")))
      {
        res.setHeader("Cache-Control", responseCacheControl);
      }

      is = new FileInputStream(cacheFile);
      os = res.getOutputStream();

      byte[] buffer = new byte[32768];
      int length;
      while ((length = is.read(buffer)) != -1) {
        os.write(buffer, 0, length);
        os.flush();
      }
      log.debug("GET /devcie/downloadAndAction (end)");
    } catch (EofException e) {
      return Response.status(Response.Status.NOT_FOUND).build();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return Response.status(Response.Status.NOT_FOUND).build();
    } finally {
      MediaJsonHelper.closeStreams(is, os);
    }

    return Response.ok().build();
  }

  @SneakyThrows
  public static Response downloadDeviceContentsWithSession(JSONObject jCmd, String session, HttpServletRequest req, HttpServletResponse res, String mediaServer)
  {
    log.info("downloadDeviceContentsWithSession (start)");
    String groupId = AllSharePlayClient.getGroupId(req);
    DownloadState isReady = DownloadState.NONE;
    String sessionId = null;
    String rotation = jCmd.getString("rotation");
    String resize = "";
    if (jCmd.has("resize")) {
      resize = jCmd.getString("resize");
    }
    String orientation = "";
    if (jCmd.has("orientation")) {
      orientation = jCmd.getString("orientation");
    }
    long mtime = 0L;
    if (jCmd.has("mtime")) {
      mtime = jCmd.getLong("mtime");
    }

    String senderDeviceName = jCmd.getString("device");
    String linkCommand = jCmd.getString("action");
    String storageType = jCmd.getString("currentTab");

    JSONArray jFiles = jCmd.getJSONArray("Files");
    String fileName = jFiles.getJSONObject(0).getString("Name");
    String url = jFiles.getJSONObject(0).getString("Url");

    if (resize == null) {
      resize = "";
    }
    String peerPort = mediaServer.equals("ON") ? ":8080" : "";
    // Builds the query from the non-empty values in the order rotation, resize, orientation, with
    // & separators and a leading ?. Rotation "ON", resize "" and orientation "90" give
    // "?rotation=ON&orientation=90"; all empty gives no query at all.
    StringBuffer sb = new StringBuffer();
    if (!rotation.isEmpty()) {
      sb.append("rotation");
      sb.append("=");
      sb.append(rotation);
    }
    if (!resize.isEmpty()) {
      if (sb.length() > 0) {
        sb.append("&");
      }
      sb.append("resize");
      sb.append("=");
      sb.append(resize);
    }
    if (!orientation.isEmpty()) {
      if (sb.length() > 0) {
        sb.append("&");
      }
      sb.append("orientation");
      sb.append("=");
      sb.append(orientation);
    }

    if (sb.length() > 0) {
      sb.insert(0, "?");
    }
    String srcUri = null;
    // A device name starting with MAC on the FILE tab uses the /contents/file/ path on the peer;
    // every other case puts url directly after the slash.
    if ((senderDeviceName.startsWith("MAC")) && (storageType.equals("FILE"))) {
      srcUri = PeerHttpClient.buildUrl(senderDeviceName, groupId, peerPort, String.format("/contents/file/%s%s", url, sb.toString()));
    }
    else {
      srcUri = PeerHttpClient.buildUrl(senderDeviceName, groupId, peerPort, String.format("/%s%s", url, sb.toString()));
    }

    // The key includes the full srcUri, so different rotation, resize or orientation values
    // produce separate cache files.
    String filename = String.format("cache-%s_%s_%s_%s_%s_%s", "session", "DEVICE", senderDeviceName, "SPNAME", srcUri, fileName);
    String checksum = sconnect.io.File.MD5(filename);
    String extension = FilenameUtils.getExtension(fileName);
    String name = FilenameUtils.getBaseName(fileName);
    // keep the full cache path within 250 characters by shortening the base name
    int length = name.length() + checksum.length() + extension.length() + PlayerSettings.cacheDir.length() + 3;
    // The 3 covers the dash, the dot and the path separator. Example: a 40-character cacheDir, a
    // 32-character checksum, extension "jpg" and a 200-character name total 278, so the name is
    // cut by 28 characters to 172.
    if (length > 250) {
      name = name.substring(0, name.length() - (length - 250));
    }
    String saveFileName = String.format("%s-%s.%s", name, checksum, extension);
    File cacheFile = new File(PlayerSettings.cacheDir, saveFileName);
    // contentUrl is the cache file's absolute path, UTF-8 encoded as URL-safe Base64 and prefixed
    // with contents/file/. The same string is used to find the stored session later.
    String contentUrl = "contents/file/" + Base64.encodeBase64URLSafeString(cacheFile.getAbsolutePath().getBytes("UTF-8"));
    String filePath = cacheFile.getAbsolutePath();
    if (cacheFile.exists()) {
      log.info("Cache file exists");
      synchronized (DownloadRegistry.activeDownloads) {
        // An entry for saveFileName means a download is already running. Its session id is
        // returned with DOWNLOADING, and no new thread starts.
        if (DownloadRegistry.activeDownloads.containsKey(saveFileName)) {
          log.info("downloading file");
          isReady = DownloadState.DOWNLOADING;
          sessionId = DownloadRegistry.activeDownloads.get(saveFileName);
        } else {
          // An empty file left behind is deleted and downloaded again; if it cannot be deleted,
          // 500 is returned.
          if (cacheFile.length() == 0L) {
            log.info("Cache file length is zero");
            try
            {
              boolean deleted = cacheFile.delete();
              if (!deleted) {
                log.info("Cache file length is zero");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
              }
              isReady = DownloadState.STARTED;
              sessionId = startMacDownload(senderDeviceName, storageType, filePath, contentUrl, mtime, session, saveFileName, groupId);
              // The session is registered while the lock is still held, so a concurrent request
              // for the same file sees DOWNLOADING instead of starting a second thread.
              DownloadRegistry.activeDownloads.put(saveFileName, sessionId);
            } catch (Exception e) {
              log.error(e.getMessage(), e);
              return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
          } else {
            isReady = DownloadState.CACHED;
            try {
              JSONObject obj = null;
              long cachedMtime = 0L;
              // A non-empty cache file is reused only if a stored session has the same contentUrl
              // and exactly the requested mtime. With no session or a different mtime, e.g. 1000
              // against 2000, the file and the old session are dropped and a new download starts.
              if ((obj = DownloadRegistry.findByContentUrl(contentUrl, groupId)) != null) {
                sessionId = obj.getString("id");
                cachedMtime = obj.getLong("mtime");
              }

              if ((obj == null) || (mtime != cachedMtime))
              {
                log.info("session or mtime is null");
                log.info("mtime:" + mtime + "/" + cachedMtime);
                try {
                  boolean deleted = cacheFile.delete();
                  log.info("Cache file delete result=" + deleted);
                  DownloadRegistry.removeSession(sessionId, groupId);
                } catch (Exception e) {
                  log.error(e.getMessage(), e);
                }

                isReady = DownloadState.STARTED;
                sessionId = startMacDownload(senderDeviceName, storageType, filePath, contentUrl, mtime, session, saveFileName, groupId);
                DownloadRegistry.activeDownloads.put(saveFileName, sessionId);
              }
            } catch (Exception e) {
              log.error(e.getMessage(), e);
              return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
          }
        }
      }
    } else {
      synchronized (DownloadRegistry.activeDownloads) {
        if (DownloadRegistry.activeDownloads.containsKey(saveFileName)) {
          log.info("downloading file");
          isReady = DownloadState.DOWNLOADING;
          sessionId = DownloadRegistry.activeDownloads.get(saveFileName);
        } else {
          try {
            isReady = DownloadState.STARTED;
            sessionId = startMacDownload(senderDeviceName, storageType, filePath, contentUrl, mtime, session, saveFileName, groupId);
            DownloadRegistry.activeDownloads.put(saveFileName, sessionId);
          } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
          }
        }
      }
    }
    log.info("Status=" + isReady);
    // Only a STARTED request spawns the fetch. DownloadThread writes to a unique
    // TempDaa-<millis>-<sessionId> file, and the DownloadTask handler receives the session, the
    // action, the final cache name and that temp name. The thread is attached to the session
    // before it starts.
    if (isReady == DownloadState.STARTED) {
      fileName = String.format("%s-%s-%s", "TempDaa", System.currentTimeMillis(), sessionId);
      File tempFile = new File(PlayerSettings.cacheDir, fileName);
      DownloadThread thread = new DownloadThread(srcUri, tempFile, new PeerHttpClient());
      DownloadRegistry.attachThread(sessionId, thread);
      HashMap<String, String> headers = new HashMap<>();
      headers.put("Connection", "keep-alive");
      thread.setHeaders(headers);

      DownloadTask handler = new DownloadTask(sessionId, linkCommand, saveFileName, fileName, groupId);

      thread.setHandler(handler);
      thread.setDaemon(true);
      thread.setName("DownloadAndActionWithSession");
      thread.start();
    }
    try {
      // A reporting failure is logged without its stack trace and never changes the response.
      tracker.report(senderDeviceName, "PC", "FILES", "PLAY", "STREAM", "", "1", "1", "", "NO_ENTRY", "", "");
    }
    catch (Exception e) {
      log.error(e.getMessage());
    }
    String result;
    boolean exists;
    // Only when the file was already cached is OPEN_CONTENT run here, by sending FILE_PLAY with
    // the cache path. A null reply gives 500, and a reply whose result is ERROR in any case gives
    // 406.
    if (isReady == DownloadState.CACHED) {
      result = "OK";
      exists = true;
      if (linkCommand.equals("OPEN_CONTENT")) {
        JSONObject obj = null;
        if ((obj = ActionClient.send("FILE_PLAY", filePath)) == null) {
          return buildErrorResponse("-7083A1", 500, req, res);
        }
        if (obj.getString("result").equalsIgnoreCase("ERROR")) {
          return buildErrorResponse("-70637F", 406, req, res);
        }
      }
    }
    else { result = "OK";
      // Started and in-progress downloads both answer OK with existInCache false.
      exists = false;
    }

    JSONObject responseJSON = new JSONObject();
    responseJSON.put("sessionId", sessionId);
    responseJSON.put("contentUrl", contentUrl);
    responseJSON.put("result", result);
    responseJSON.put("existInCache", exists);
    applyCloseHeader(req, res, responseJSON);
    log.info("/DownloadAndAction (end)");
    return Response.ok(responseJSON, "application/json").build();
  }

  /**
   * Prepares a cloud-storage item through ContentBatch, starts a thread that downloads it on the
   * FILE tab or transmits it on other tabs, and returns the session id and contentUrl. SPName and
   * UserID must be present and non-null, otherwise the JSON error body is returned with 501. flag
   * decides what happens when the target file already exists.
   */
  @SneakyThrows
  public static Response downloadStorageContentsWithSession(JSONObject jCmd, String flag, HttpServletRequest req, HttpServletResponse res)
  {
    log.info("downloadStorageContentsWithSession (start)");
    String userId = AllSharePlayClient.getGroupId(req);
    String rotation = jCmd.getString("rotation");
    String resize = "";
    if (jCmd.has("resize")) {
      resize = jCmd.getString("resize");
    }
    // orientation is parsed as a double, and an unparsable value falls back to 0.0.
    double orientation = 0.0D;
    if (jCmd.has("orientation")) {
      try {
        orientation = Double.parseDouble(jCmd.getString("orientation"));
      } catch (Exception e) {
        orientation = 0.0D;
      }
    }

    if ((jCmd.isNull("SPName")) || (jCmd.isNull("UserID"))) {
      log.error("Mandatory Items are null....(command,SPName,UserID)");
      return buildErrorResponse("-80B303", 501, req, res);
    }

    jCmd.put("GroupID", userId);

    // authType is read from the authType header, defaults to idm when absent or empty, and becomes
    // osp2 for requests from the two client apps. It is written into jCmd for batch.prepare, and
    // it is decided again before the thread starts.
    String authType = req.getHeader("authType");
    log.info("[21] authType [" + authType + "]");
    if ((authType == null) || (authType.isEmpty())) {
      authType = "idm";
    }
    log.info("[22] authType [" + authType + "]");
    String xsource = req.getHeader("X-Source");
    log.info("[23] xsource [" + xsource + "]");
    boolean fromLinkClient = (xsource != null) && ((xsource.equals("HomeSync")) || (xsource.equals("SamsungLink")));
    if (fromLinkClient) {
      authType = "osp2";
    }
    log.info("[24] authType [" + authType + "]");
    jCmd.put("authType", authType);

    ContentBatch batch = new ContentBatch();
    // prepare must return "OK" in any case; any other string is sent back as the error result with
    // 501.
    String result = batch.prepare(jCmd, "DAA", userId);
    if (!result.equalsIgnoreCase("OK")) {
      return buildErrorResponse(result, 501, req, res);
    }
    String filePath;
    // filePath is assigned inside this expression from the first batch item, and contentUrl is its
    // URL-safe Base64 form.
    String contentUrl = "contents/file/" + Base64.encodeBase64URLSafeString((filePath = (batch.getItems().get(0)).getFilePath()).getBytes("UTF-8"));
    String sessionId;
    // A session id comes back when the target file exists and a session already points at it. Then
    // flag "TRUE" downloads again under a renamed path. Any other flag reuses the cached file and
    // returns existInCache true, running OPEN_CONTENT first if asked.
    if (((sessionId = findCachedContentId(filePath, contentUrl, userId)) != null) && (!sessionId.equals("RENAME")))
    {
      if (flag.equals("TRUE"))
      {
        String newFilePath = ClipQuery.renamedPath(filePath);

        (batch.getItems().get(0)).setFilePath(newFilePath);
        String newBaseUrl = Base64.encodeBase64URLSafeString(newFilePath.getBytes("UTF-8"));

        contentUrl = "contents/file/" + newBaseUrl;
      } else {
        result = "OK";
        if (jCmd.getString("action").equals("OPEN_CONTENT")) {
          JSONObject obj = null;
          if ((obj = ActionClient.send("FILE_PLAY", filePath)) == null) {
            return buildErrorResponse("-7083A1", 500, req, res);
          }

          if (obj.getString("result").equalsIgnoreCase("ERROR")) {
            return buildErrorResponse("-70637F", 406, req, res);
          }
        }

        JSONObject responseJSON = new JSONObject();
        responseJSON.put("sessionId", sessionId);
        responseJSON.put("contentUrl", contentUrl);
        responseJSON.put("result", result);
        responseJSON.put("existInCache", true);
        applyCloseHeader(req, res, responseJSON);
        log.info("downloadDtoS (end) - OK");
        return Response.ok(responseJSON, "application/json").build();
      }
    }
    else if ((sessionId != null) && (sessionId.equals("RENAME")))
    {
      // RENAME means an old file is in the way and could not be deleted, so the download targets a
      // renamed path. A null result falls through with the original path.
      String newFilePath = ClipQuery.renamedPath(filePath);
      (batch.getItems().get(0)).setFilePath(newFilePath);
      String newBaseUrl = Base64.encodeBase64URLSafeString(newFilePath.getBytes("UTF-8"));
      contentUrl = "contents/file/" + newBaseUrl;
    }

    ContentBean element = batch.getItems().get(0);
    element.setRotation(rotation);
    element.setOrientation(orientation);
    if (!resize.isEmpty()) {
      element.setResize(resize);
    }
    String srcResid = element.getSourceId();
    String fromId = AllSharePlayClient.getLocalPeerId();
    String toId = AllSharePlayClient.getLocalPeerId();
    log.info("[31] authType [" + authType + "]");
    log.info("[32] fileBean.getAuthType() [" + element.getAuthType() + "]");
    // fromId and toId are both this peer. osp2 is chosen when ClipQuery.isOspDevice accepts it or
    // the request comes from one of the two client apps, otherwise idm, overriding the
    // header-derived value.
    if ((ClipQuery.isOspDevice(fromId)) || (fromLinkClient)) {
      authType = "osp2";
    } else {
      authType = "idm";
    }
    log.info("[33] authType [" + authType + "]");
    element.setAuthType(authType);
    // TransferInfo.create supplies the new session id that keys the thread and the stored session
    // below.
    TransferInfo info = TransferInfo.create(fromId, toId, srcResid, "PC", "PC", "STORAGE", 4, userId);
    sessionId = info.getSessionId();

    String type = jCmd.getString("currentTab");
    String spname = jCmd.getString("SPName");
    // For one provider name (any case) on the FILE tab, the item's file id is looked up in the
    // metadata of the peer that the provider resolves for this group. A Document media type
    // switches the tab to DOC so that the transmit path handles it.
    if (("NDRIVE".equalsIgnoreCase(spname)) && (type.equals("FILE"))) {
      ContentBean bean = batch.getItems().get(0);
      String owner = bean.getFileId();
      String target = PeerChecker.find(spname).resolvePeerId(userId);
      MetadataEntry meta = MetadataClient.getInstance(userId).lookup(target, owner);

      // documents on this provider are handled by the transmit path
      if ((meta != null) && ("Document".equals(meta.get("MediaType"))))
      {
        type = "DOC";

        jCmd.remove("currentTab");
        jCmd.put("currentTab", type);
        bean.setStorageType(type);
      }
    }
    // FILE items use StorageDownloadThread, whose prepare must return OK, otherwise its result is
    // sent with 500. All other tabs, DOC included, hand the whole batch to TransmitThread. Both
    // thread types are attached to the session before start.
    if (type.equals("FILE"))
    {
      ContentBean bean = batch.getItems().get(0);
      StorageDownloadThread thread = new StorageDownloadThread(userId);
      thread.setTransferInfo(info);
      thread.setContent(bean);
      String resp = thread.prepare();
      if (!resp.equals("OK")) {
        return buildErrorResponse(resp, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), req, res);
      }
      thread.setOption("NO");
      thread.setAuthType(authType);
      thread.setDaemon(true);
      thread.setName("DownloadStorageFileThread");
      thread.setLinkClient(fromLinkClient);
      DownloadRegistry.attachThread(sessionId, thread);
      thread.start();
    } else {
      TransmitThread thread = new TransmitThread(userId);
      thread.setTransferInfo(info);
      thread.setContents(batch.getItems());
      thread.setOption("NO");

      thread.setAuthType(authType);
      thread.setDaemon(true);
      thread.setName("TransmitThread");

      thread.setLinkClient(fromLinkClient);
      DownloadRegistry.attachThread(sessionId, thread);
      thread.start();
    }

    // The stored session is annotated with contentUrl, mtime and discardable, then saved. mtime is
    // stored as a string, or "NULL" when absent, and jCmd must contain discardable or getString
    // throws.
    JSONObject obj = DownloadRegistry.getSession(sessionId, userId);
    obj.put("contentUrl", contentUrl);
    if (jCmd.has("mtime")) {
      obj.put("mtime", jCmd.optString("mtime"));
    } else {
      obj.put("mtime", "NULL");
    }
    obj.put("discardable", jCmd.getString("discardable"));
    obj.put("isDownloadAndAction", true);

    DownloadRegistry.saveSession(sessionId, userId);

    JSONObject responseJSON = new JSONObject();
    responseJSON.put("sessionId", sessionId);
    responseJSON.put("contentUrl", contentUrl);
    responseJSON.put("result", "OK");
    responseJSON.put("existInCache", false);
    applyCloseHeader(req, res, responseJSON);
    log.info("downloadStorageContentsWithSession (end)");
    return Response.ok(responseJSON, "application/json").build();
  }

  /**
   * Runs the same cache-and-session flow as the device variant, for media-server items. The cache
   * name comes from udn, url and the name plus an extension derived from mimeType, and the
   * download reads url directly with a plain DownloadThread. The sessionId argument is stored only
   * as the session's discardable value; the returned id is one created by startDmsDownload or
   * found in activeDownloads.
   */
  @SneakyThrows
  public static Response downloadDMSContentsWithSession(JSONObject jCmd, String sessionId, HttpServletRequest req, HttpServletResponse res)
  {
    String userId = AllSharePlayClient.getGroupId(req);
    log.info("downloadDMSContentsWithSession (start)");
    DownloadState isReady = DownloadState.NONE;
    String srcResid = null;
    String udn = jCmd.getString("udn");
    String senderDeviceName = jCmd.getString("device");
    String linkCommand = jCmd.getString("action");
    String storageType = jCmd.getString("currentTab");

    JSONArray jFiles = jCmd.getJSONArray("Files");
    String fileName = jFiles.getJSONObject(0).getString("Name");
    String url = jFiles.getJSONObject(0).getString("Url");
    String mime = jFiles.getJSONObject(0).getString("mimeType");
    long mtime = 0L;
    if (jCmd.has("mtime")) {
      mtime = jCmd.getLong("mtime");
    }
    String name = fileName;

    String extension = MimeTypes.extensionOf(mime);
    String fullName = name + extension;

    String filename = String.format("cache-%s_%s_%s_%s_%s_%s", "session", "DMS", udn, "SPNAME", url, fullName);

    String checksum = sconnect.io.File.MD5(filename);
    // getName strips directory parts from name and extension so the cache file stays inside
    // cacheDir; this name is not shortened to a length limit.
    String saveFileName = String.format("%s-%s.%s", FilenameUtils.getName(name), checksum, FilenameUtils.getName(extension));
    File cacheFile = new File(PlayerSettings.cacheDir, saveFileName);
    String contentUrl = "contents/file/" + Base64.encodeBase64URLSafeString(cacheFile.getAbsolutePath().getBytes("UTF-8"));
    String filePath = cacheFile.getAbsolutePath();
    if (cacheFile.exists()) {
      log.info("Cache file exists");
      synchronized (DownloadRegistry.activeDownloads) {
        if (DownloadRegistry.activeDownloads.containsKey(saveFileName)) {
          log.info("downloading file");
          isReady = DownloadState.DOWNLOADING;
          srcResid = DownloadRegistry.activeDownloads.get(saveFileName);
        } else {
          if (cacheFile.length() == 0L) {
            log.info("Cache file length is zero");
            try
            {
              boolean deleted = cacheFile.delete();
              if (!deleted) {
                log.info("Cache file length is zero");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
              }
              isReady = DownloadState.STARTED;
              srcResid = startDmsDownload(senderDeviceName, storageType, filePath, contentUrl, mtime, sessionId, saveFileName, userId);
              DownloadRegistry.activeDownloads.put(saveFileName, srcResid);
            } catch (Exception e) {
              log.error(e.getMessage(), e);
              return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
          } else {
            isReady = DownloadState.CACHED;
            try {
              JSONObject obj = null;
              long cachedMtime = 0L;
              if ((obj = DownloadRegistry.findByContentUrl(contentUrl, userId)) != null) {
                srcResid = obj.getString("id");
                cachedMtime = obj.getLong("mtime");
              }

              // Reuse again requires an exact mtime match with the stored session.
              if ((obj == null) || (mtime != cachedMtime))
              {
                log.info("mtime:" + mtime + "/" + cachedMtime);
                try {
                  boolean deleted = cacheFile.delete();
                  log.info("Cache file delete result=" + deleted);
                  DownloadRegistry.removeSession(srcResid, userId);
                } catch (Exception e) {
                  log.error(e.getMessage(), e);
                }

                isReady = DownloadState.STARTED;
                srcResid = startDmsDownload(senderDeviceName, storageType, filePath, contentUrl, mtime, sessionId, saveFileName, userId);
                DownloadRegistry.activeDownloads.put(saveFileName, srcResid);
              }
            } catch (Exception e) {
              log.error(e.getMessage(), e);
              return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
          }
        }
      }
    } else {
      synchronized (DownloadRegistry.activeDownloads) {
        if (DownloadRegistry.activeDownloads.containsKey(saveFileName)) {
          isReady = DownloadState.DOWNLOADING;
          srcResid = DownloadRegistry.activeDownloads.get(saveFileName);
        } else {
          try {
            isReady = DownloadState.STARTED;
            srcResid = startDmsDownload(senderDeviceName, storageType, filePath, contentUrl, mtime, sessionId, saveFileName, userId);
            DownloadRegistry.activeDownloads.put(saveFileName, srcResid);
          } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
          }
        }
      }
    }
    log.info("Status=" + isReady);

    // This DownloadThread fetches url as given, with no PeerHttpClient and no extra headers.
    if (isReady == DownloadState.STARTED) {
      fileName = String.format("%s-%s-%s", "TempDaa", System.currentTimeMillis(), srcResid);
      File tempFile = new File(PlayerSettings.cacheDir, fileName);
      DownloadThread thread = new DownloadThread(url, tempFile);
      DownloadRegistry.attachThread(srcResid, thread);

      DownloadTask handler = new DownloadTask(srcResid, linkCommand, saveFileName, fileName, userId);

      thread.setHandler(handler);
      thread.setDaemon(true);
      thread.setName("DAA_DMS");
      thread.start();
    }
    try {
      tracker.report("DMS", "PC", "FILES", "PLAY", "STREAM", "", "1", "1", "", "NO_ENTRY", "", "");
    }
    catch (Exception e) {
      log.error(e.getMessage());
    }
    String result;
    boolean exists;
    if (isReady == DownloadState.CACHED) {
      result = "OK";
      exists = true;
      if (linkCommand.equals("OPEN_CONTENT")) {
        JSONObject obj = null;
        if ((obj = ActionClient.send("FILE_PLAY", filePath)) == null) {
          return buildErrorResponse("-7083A1", 500, req, res);
        }
        if (obj.getString("result").equalsIgnoreCase("ERROR")) {
          return buildErrorResponse("-70637F", 406, req, res);
        }
      }
    }
    else { result = "OK";
      exists = false;
    }

    JSONObject responseJSON = new JSONObject();
    responseJSON.put("contentUrl", contentUrl);
    responseJSON.put("sessionId", srcResid);
    responseJSON.put("result", result);
    responseJSON.put("existInCache", exists);
    applyCloseHeader(req, res, responseJSON);
    log.info("downloadDMSContentsWithSession (end)");
    return Response.ok(responseJSON, "application/json").build();
  }

  /**
   * Copies until read returns -1, flushing after every chunk so bytes reach the client as they are
   * read; it neither closes nor rewinds either stream.
   */
  private static void copyStream(InputStream in, OutputStream out, int bufferSize)
    throws IOException
  {
    byte[] buffer = new byte[bufferSize];
    int length;
    while ((length = in.read(buffer)) != -1) {
      out.write(buffer, 0, length);
      out.flush();
    }
  }

  /**
   * Creates and saves a registry session for a media-server download and returns its new id. The
   * session holds status INIT, the contentUrl, the Base64 file path, mtime, the caller's session
   * as discardable and the cache file name. Callers put the returned id into activeDownloads while
   * holding that lock.
   */
  @SneakyThrows
  private static String startDmsDownload(String senderDeviceName, String storageType, String filePath, String contentUrl, long mtime, String sessionId, String saveFileName, String userId)
  {
    String srcResid = DownloadRegistry.newSessionId();
    DownloadRegistry.createSession(srcResid, "controllerId", senderDeviceName, "targetId", "cName", "DMS", "PC", 1, storageType, userId);
    JSONObject obj = DownloadRegistry.getSession(srcResid, userId);
    obj.put("status", "INIT");
    obj.put("contentUrl", contentUrl);
    obj.put("filePath", Base64.encodeBase64URLSafeString(filePath.getBytes("UTF-8")));
    obj.put("mtime", mtime);
    obj.put("discardable", sessionId);
    obj.put("isDownloadAndAction", true);
    obj.put("cacheFileName", saveFileName);
    DownloadRegistry.saveSession(srcResid, userId);
    return srcResid;
  }

  /**
   * Builds the same session record as startDmsDownload, but creates the session with the local
   * host name (PC when the lookup fails) and the target name that ClipQuery derives from the
   * sender device.
   */
  @SneakyThrows
  private static String startMacDownload(String senderDeviceName, String storageType, String filePath, String contentUrl, long mtime, String sessionId, String saveFileName, String userId)
  {
    String hostName = "";
    try {
      hostName = InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      hostName = "PC";
    }
    String targetName = ClipQuery.targetNameOf(senderDeviceName);

    String srcResid = DownloadRegistry.newSessionId();

    DownloadRegistry.createSession(srcResid, "MAC00", senderDeviceName, "MAC00", hostName, targetName, hostName, 1, storageType, userId);

    JSONObject obj = DownloadRegistry.getSession(srcResid, userId);
    obj.put("status", "INIT");
    obj.put("contentUrl", contentUrl);
    obj.put("filePath", Base64.encodeBase64URLSafeString(filePath.getBytes("UTF-8")));
    obj.put("mtime", mtime);
    obj.put("discardable", sessionId);
    obj.put("isDownloadAndAction", true);
    obj.put("cacheFileName", saveFileName);
    DownloadRegistry.saveSession(srcResid, userId);
    return srcResid;
  }

  // returns the session id of a cached download, "RENAME" if the stale file could not be deleted, else null
  private static String findCachedContentId(String filePath, String contentUrl, String userId)
  {
    // Only the first session whose contentUrl matches is returned. If the file exists with no
    // matching session, or listing fails, the file is deleted so the caller downloads afresh. A
    // path that is not an existing file returns null without touching the registry.
    File file = new File(filePath);
    if (file.isFile()) {
      try {
        JSONArray ids = DownloadRegistry.listSessions(null, userId);
        for (int i = 0; i < ids.length(); i++) {
          if (ids.getJSONObject(i).optString("contentUrl").equals(contentUrl)) {
            return ids.getJSONObject(i).getString("id");
          }
        }
      } catch (Exception e) {
        log.error(e.getMessage());
      }

      boolean flag = file.delete();
      if (!flag) {
        return "RENAME";
      }
    }
    return null;
  }

  /**
   * Returns a JSON body whose result is errCode, with the given status. When the client sent
   * Connection: close, Content-Length is set from the length of the two-space indented JSON text;
   * otherwise no length is set here.
   */
  private static Response buildErrorResponse(String errCode, int status, HttpServletRequest req, HttpServletResponse res)
  {
    JSONObject json = new JSONObject();
    try {
      json.put("result", errCode);

      String connection = req.getHeader("Connection");
      if ((connection != null) && ("close".equalsIgnoreCase(connection)))
        res.setContentLength(json.toString(2).length());
    }
    catch (Exception ex) {
      log.error(ex.getMessage());
    }
    return Response.status(status).entity(json).type("application/json").build();
  }

  /**
   * Applies the same Connection: close Content-Length rule to a successful JSON response; any
   * error is logged and ignored.
   */
  private static void applyCloseHeader(HttpServletRequest req, HttpServletResponse res, JSONObject responseJSON)
  {
    try
    {
      String connection = req.getHeader("Connection");
      if ((connection != null) && ("close".equalsIgnoreCase(connection)))
        res.setContentLength(responseJSON.toString(2).length());
    }
    catch (Exception ex) {
      log.error(ex.getMessage());
    }
  }
}

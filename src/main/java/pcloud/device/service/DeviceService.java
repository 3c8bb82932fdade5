/*
 * Serves a root-path JAX-RS resource that a client app calls to manage this PC agent. It covers
 * device identity and MAC validation, peer and group lists, version checks with install and codec
 * tasks, browsing, deleting, renaming and creating files, log level, power-save, remote wakeup,
 * sign-out and shutdown. Most handlers read the group id from the request, build a JSONObject,
 * call setJsonContentLength, and wrap the object in a Response; failures travel as a string
 * "result" code in the body. Handlers share static singletons and static settings such as the
 * PlayerSettings.adminUsers cache and the stored MAC addresses. Slow work runs on daemon threads,
 * so each HTTP call returns at once.
 */
package pcloud.device.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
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

import link.util.action.ActionClient;
import link.util.agent.UserPathResolver;
import link.util.common.DebugLog;
import link.util.common.VersionChecker;
import link.util.common.VersionInfo;
import link.util.http.ErrorResponse;
import link.util.system.CodecHelper;
import link.util.system.DriveInfo;
import link.util.system.LocaleSettings;
import link.util.system.MacAddressManager;
import link.util.system.PlayerSettings;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.client.AllSharePlayClient;
import pcloud.core.device.DeviceInfoManager;
import pcloud.core.relay.RelayService;
import pcloud.core.file.DirectoryHelper;
import pcloud.core.file.PathUtil;
import pcloud.core.store.ConfigStore;
import pcloud.core.store.TokenManager;
import pcloud.core.transfer.TransferMonitor;
import pcloud.device.service.response.MediaJsonHelper;
import pcloud.db.MediaDatabase;
import pcloud.peer.group.GroupList;

import query.ClipQuery;

import sconnect.io.Directory;
import sconnect.system.OS;

import spp.wakeup.client.SppWakeupClient;

/**
 * Resource class whose handlers keep no per-instance state. Everything shared lives in the static
 * fields below or in static helpers, so changes made by one request, such as the MAC address or
 * the admin cache, are seen by later requests.
 */
@Path("/")
public class DeviceService {


    static Logger logger = LoggerFactory.getLogger(DeviceService.class);

    /**
     * Relay singleton taken once when the class loads and exposed through the static getter below
     * for other code.
     */
    private static RelayService connectionManager = RelayService.getInstance();

    public static RelayService getConnectionManger() {
        return connectionManager;
    }

    /**
     * Wakeup client shared by the device-info, MAC-validation and remote-wakeup handlers; whether
     * it is active decides which MAC address those handlers use.
     */
    private static SppWakeupClient sppWakeup = SppWakeupClient.getInstance();

    public static SppWakeupClient getSPPWakeup() {
        return sppWakeup;
    }

    /**
     * Account store used by shutdown, remote wakeup and sign-out to list accounts or fetch one
     * account's JSON by its id.
     */
    private static TokenManager accountStore = TokenManager.getInstance();

    /**
     * GET /meta reports whether the media database of the caller's group is scanning the peer
     * named in the PEER_ID header. When the group has no database instance, it logs the problem
     * and returns an empty object with no IsOnBuilding key.
     */
    @Path("/meta")
    @GET
    @Produces("application/json")
    public JSONObject isBuilding(@HeaderParam("PEER_ID") String peerId, @Context HttpServletResponse response, @Context HttpServletRequest request) {

        String accountId = AllSharePlayClient.getGroupId(request);

        JSONObject json = new JSONObject();

        MediaDatabase mediaDatabase = MediaDatabase.getInstance(accountId);

        if (mediaDatabase != null) {

            json.put("IsOnBuilding", mediaDatabase.isScanning(peerId));
        } else {

            logger.error("allSharePlayLibraryManager == null");
        }

        setJsonContentLength(request, response, json);

        return json;
    }

    /**
     * GET /info returns this PC's device description under "pc" and its capability list under
     * "zCapabilities". Its early error returns skip setJsonContentLength.
     */
    @Path("/info")
    @GET
    @Produces("application/json")
    public JSONObject getDeviceInfo(@Context HttpServletResponse response, @Context HttpServletRequest request) {

        String groupId = AllSharePlayClient.getGroupId(request);


        logger.info("GET:/device/info (start)");

        JSONObject json = new JSONObject();
        try {

            // check is true when SPP is enabled but the wakeup client is not active; in that state
            // an empty regular MAC is tolerated.
            boolean check = MacAddressManager.sppEnabled && !sppWakeup.isActive();

            // With no usable MAC outside that state, the handler returns this result code instead
            // of device data.
            if (!check && MacAddressManager.getMacAddress().isEmpty()) {
                return new JSONObject().put("result", "-703312");
            }

            logger.info("GET:/device/info - DeviceInfoManager.getDeviceInfo(groupId) (start)");
            json.put("pc", DeviceInfoManager.getDeviceInfo(groupId));
            logger.info("GET:/device/info - DeviceInfoManager.getDeviceInfo(groupId) (end)");
            logger.info("GET:/device/info - DeviceInfoManager.getCapabilities() (start)");
            json.put("zCapabilities", DeviceInfoManager.getCapabilities());
            logger.info("GET:/device/info - DeviceInfoManager.getCapabilities() (end)");
        } catch (Exception e) {

            // Any failure while collecting device info or capabilities becomes a body with only a
            // result code, not an HTTP error status.
            return new JSONObject().put("result", "-703310");
        }

        setJsonContentLength(request, response, json);
        logger.info("GET:/device/info (end)");
        return json;
    }

    /**
     * GET /deviceinfolist lists the signed-in user id, the local peer's id and name, and every
     * peer of the remote group with its name.
     */
    @Path("/deviceinfolist")
    @GET
    @Produces("application/json")
    public JSONObject getDeviceInfoList(@Context HttpServletResponse response, @Context HttpServletRequest request) {

        logger.info("GET:/device/deviceinfolist (start)");
        JSONObject json = new JSONObject();

        json.put("userId", AllSharePlayClient.getUserId());

        // Get Local peer info
        String localPeerId = AllSharePlayClient.getLocalPeerId();
        String localPeerName = DeviceInfoManager.getDeviceName();
        JSONObject local = new JSONObject();
        local.put("peerId", localPeerId);
        local.put("name", localPeerName);

        json.put("local", local);

        // Get Remote peer id list & names

        String groupId = AllSharePlayClient.getRemoteGroupId();
        // An empty remote group id yields an empty "remote" array. Otherwise the entries follow
        // HashMap key order, which has no defined sequence.
        if (!groupId.isEmpty()) {
            HashMap<String, String> peerNames = AllSharePlayClient.getPeerNames(groupId);
            Set<String> peerIds = peerNames.keySet();

            JSONArray remotelist = new JSONArray();
            for (String peerId : peerIds) {
                JSONObject remoteDevice = new JSONObject();
                remoteDevice.put("peerId", peerId);
                remoteDevice.put("name", peerNames.get(peerId));

                remotelist.put(remoteDevice);
            }
            json.put("remote", remotelist);
        } else {
            json.put("remote", new JSONArray());
        }
        setJsonContentLength(request, response, json);
        logger.info(json.toString());

        logger.info("GET:/device/deviceinfolist (end)");
        return json;
    }

    /**
     * POST /info optionally checks the caller's MAC list against this machine. It then updates the
     * SPP-valid flag and the stored MAC before returning the same data as GET /info.
     */
    @Path("/info")
    @POST
    @Produces("application/json")
    public JSONObject info(JSONObject data, @Context HttpServletResponse response, @Context HttpServletRequest request) {

        logger.info("POST:/device/info(start)");

        String groupId = AllSharePlayClient.getGroupId(request);

        JSONObject json = new JSONObject();

        try {
            // The optional "MAC" array holds Base64 strings; each decodes to UTF-8 text. A bad
            // entry or non-array value throws and ends in the generic catch.
            if (data.has("MAC")) {
                String validMac = "";

                JSONArray macList = data.getJSONArray("MAC");

                ArrayList<String> macs = new ArrayList<String>();
                for(int i = 0; i < macList.length(); i++) {
                    macs.add(new String(Base64.decodeBase64(macList.getString(i)), "UTF-8"));
                }

                // Same SPP state test as GET /info. It is evaluated again after validation because
                // setMacAddress and clearMacAddress may change what later calls see.
                boolean check = MacAddressManager.sppEnabled && !sppWakeup.isActive();

                // In SPP state the caller's list is compared with the SPP MAC; otherwise with the
                // current regular MAC.
                String myMac = (check) ? MacAddressManager.getSppMacAddress() : MacAddressManager.getMacAddress();

                // Candidates are lowercased but myMac is compared exactly, so a match needs myMac
                // stored in lowercase. For example "AA:BB:CC" becomes "aa:bb:cc" and matches only
                // a stored "aa:bb:cc".
                for(String mac: macs) {
                    String lowerCase = mac.toLowerCase();
                    if (myMac.equals(lowerCase)) {
                        validMac = lowerCase;
                        break;
                    }
                }

                // Outside SPP state, a miss against the current MAC falls back to any address in
                // the machine's adapter set. The first candidate found there wins.
                if (!check && validMac.isEmpty()) {
                    // validateMac

                    HashSet<String> macAddresses = MacAddressManager.getMacAddressSet();
                    for(String mac: macs) {
                        String lowerCase = mac.toLowerCase();
                        if (macAddresses.contains(lowerCase)) {
                            validMac = lowerCase;
                            break;
                        }
                    }
                }

                // revalidateMac
                if (!validMac.isEmpty()) {

                    // A match marks the session valid. Outside SPP state, a match from the adapter
                    // set replaces the stored MAC so later checks use that address; the SPP
                    // address is never rewritten here.
                    AllSharePlayClient.setSppValid(true);

                    // Update MAC address
                    if (!myMac.equals(validMac) && !check) {
                        // Don't update SPP Address
                        MacAddressManager.setMacAddress(validMac);
                    }

                } else {
                    // No match marks the session invalid.
                    AllSharePlayClient.setSppValid(false);

                    // Regenerate MAC address
                    if (!check) {

                        // Outside SPP state, the stored MAC is cleared and then set to whatever
                        // getMacAddress returns after the clear.
                        MacAddressManager.clearMacAddress();
                        MacAddressManager.setMacAddress(MacAddressManager.getMacAddress());
                    }
                }
            }

            // After validation the same empty-MAC guard as GET /info applies, so a regenerated but
            // still empty MAC ends with this error code.
            boolean check = MacAddressManager.sppEnabled && !sppWakeup.isActive();

            if (!check && MacAddressManager.getMacAddress().isEmpty()) {
                return new JSONObject().put("result", "-703312");
            }

            json.put("pc", DeviceInfoManager.getDeviceInfo(groupId) );
            json.put("zCapabilities", DeviceInfoManager.getCapabilities());

            setJsonContentLength(request, response, json);
        } catch (Exception e) {

            // Any exception, including a Base64 decode or JSON type error in the MAC list, returns
            // this result code.
            return new JSONObject().put("result", "-703311");
        }
        logger.info("POST:/device/info(end)");
        return json;
    }

    /**
     * POST /deviceId stores the SPP MAC once, from a body such as {"id":"MAC:aa-bb"}.
     */
    @Path("/deviceId")
    @POST
    public Response setPeerId(JSONObject cmd, @Context HttpServletResponse response, @Context HttpServletRequest request) {
        logger.info("Call POST /deviceId");

        if (cmd.has("id")) {
            String id = cmd.getString("id");
            // Only ids with the "MAC:" prefix are accepted; substring(4) drops those four
            // characters, so "MAC:aa-bb" gives "aa-bb" and "MAC:" alone gives an empty string that
            // falls through to a plain 400.
            if (id.startsWith("MAC:")) {
                String mac =id.substring(4);
                if (mac!=null && !mac.isEmpty()) {

                    // The first non-empty address wins; once an SPP MAC is stored, further calls
                    // get 400 with this result code and the stored value stays.
                    String sppAddress = MacAddressManager.getSppMacAddress();
                    if (sppAddress == null || sppAddress.isEmpty()) {
                        MacAddressManager.setSppMacAddress(mac);
                        return Response.ok().build();
                    } else {

                        JSONObject json = new JSONObject();
                        json.put("result", "-602321");
                        return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
                    }
                }
            }
        }

        // A missing id or an id without the prefix gets a bare 400 with no body.
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    /**
     * GET /peerList hands the response-building to RelayService for the caller's group; the
     * session key is read only so a failure log can name it.
     */
    @Path("/peerList")
    @GET
    public Response getPeerLists(@Context HttpServletResponse response, @Context HttpServletRequest request) {

        logger.debug("Call GET /peerList");
        String groupId = AllSharePlayClient.getGroupId(request);
        String sessionKey = AllSharePlayClient.getSessionKey(groupId);

        JSONObject json = new JSONObject();
        try {
            return RelayService.getPeerList(groupId);
        } catch (Exception e) {

            // Any failure becomes 503 with a result code and errorCode 99.
            logger.error("/peerList " + e.getMessage() + " for " + sessionKey);
            json.put("result", "-703320");
            json.put("errorCode", 99);

            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
        }
    }
    /**
     * GET /groupList copies the group ids that GroupList collects into an "ids" array.
     */
    @Path("/groupList")
    @GET
    public Response getGroupList(@Context HttpServletResponse response, @Context HttpServletRequest request) {

        logger.debug("Call GET /groupList");

        JSONObject json = new JSONObject();
        try {

            JSONArray ids = new JSONArray();
            Vector<String> groupIds = new Vector<String>();

            // init runs on every request before fill loads the ids into the Vector.
            GroupList.init();
            GroupList.fill(groupIds);

            for(String groupId: groupIds) {
                ids.put(groupId);
            }
            json.put("ids", ids);

            setJsonContentLength(request, response, json);
            return Response.ok(json, "application/json").build();
        } catch (Exception e) {

            // Any failure returns a bare 503 without a body.
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
    }

    /**
     * POST /registration always answers 400 with a fixed result code and does nothing else.
     */
    @Path("/registration")
    @POST
    public Response registrationPOST() {

        JSONObject json = new JSONObject();
        json.put("result", "-601310");

        logger.info("registrationPOST");

        return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
    }

    /**
     * PUT /registration ignores its body and always answers 400 with its own fixed result code.
     */
    @Path("/registration")
    @PUT
    @Consumes("application/json")
    public Response registrationPUT(JSONObject registrationData) {

        JSONObject json = new JSONObject();
        json.put("result", "-601311");

        logger.info("registrationPUT");

        return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
    }

    /**
     * PUT /install starts a mode-switch install task in the background. The query key must equal
     * ConfigStore.getKey(); an absent key arrives as 0 because the parameter is a primitive long.
     */
    @Path("/install")
    @PUT
    public Response install(@QueryParam("key") long key, @DefaultValue("") @QueryParam("path") String localUpdateUrl, @DefaultValue("false") @QueryParam("silent") Boolean silent, @Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.info("/device/localupdate (start)");

        if (key != ConfigStore.getKey())
            return Response.status(Response.Status.BAD_REQUEST).build();

        // An absent or empty path falls back to PlayerSettings.defaultInstallPath.
        String installPath = localUpdateUrl;
        if (localUpdateUrl == null || localUpdateUrl.isEmpty()) {

            installPath = PlayerSettings.defaultInstallPath;
        }

        response.setCharacterEncoding("UTF-8");

        JSONObject json = new JSONObject();

        // The task runs on a daemon thread named "VersionChecker". The reply is an empty JSON
        // object sent before the install has any outcome, so success or failure of the install is
        // never reported here.
        Thread installTask = new Thread(new ModeSwitchTask(installPath, silent));
        installTask.setDaemon(true);
        installTask.setName("VersionChecker");
        installTask.start();

        logger.info("/device/localupdate (end)");
        return Response.ok(json, "application/json").build();
    }

    /**
     * GET /versioncheck compares the running version with the version server and answers "OLD" or
     * "SAME". When the version is outdated, it may start an update task.
     */
    @Path("/versioncheck")
    @GET
    @Produces("application/json")
    public Response getVersionCheck(@QueryParam("isSilent") boolean isSilent, @Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.error("/device/versioncheck (start) ");

        String groupId = AllSharePlayClient.getGroupId(request);
        String sessionKey = AllSharePlayClient.getSessionKey(groupId);

        response.setCharacterEncoding("UTF-8");

        JSONObject json = new JSONObject();

        try {
            // The inner catch turns any failure in the check, such as a failed version download,
            // into "SAME". The outer NullPointerException handler covers only what escapes that
            // inner block.
            try {
                // The popup-visibility check runs only for silent requests.
                boolean check = false;
                if (isSilent) {
                    check = AllSharePlayClient.isUpdatePopupVisible(System.currentTimeMillis(), groupId);
                }

                if (!VersionChecker.isUpToDate(AllSharePlayClient.getVersionServer())) {

                    // The update task starts for every non-silent request, or for a silent one
                    // when the popup check returned true. For example isSilent=true with
                    // check=false reports "OLD" but starts nothing.
                    if (!isSilent || check) {
                        Thread updateTask = new Thread(new RetryConnectCheckTask(sessionKey));
                        updateTask.setDaemon(true);
                        updateTask.setName("VersionChecker");
                        updateTask.start();
                    }

                    json.put("result","OLD");
                } else {

                    json.put("result","SAME");
                }
            } catch (Exception e) {

                logger.error("*** Fail to download version XML ***");
                logger.error(e.getMessage());

                json.put("result","SAME");
            }
        } catch (NullPointerException e) {

            logger.error("getVersionCheck NullPointerException");

            json.put("result", "-703330");

            setJsonContentLength(request, response, json);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json).build();
        }

        setJsonContentLength(request, response, json);

        logger.info("/device/versioncheck (end) ");
        return Response.ok(json, "application/json").build();
    }

    /**
     * GET /versioninfo reports the minimum version a client must run and whether a forced update
     * is required.
     */
    @Path("/versioninfo")
    @GET
    @Produces("application/json")
    public Response getVersionInfo(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.info("/device/versioninfo (start) ");

        response.setCharacterEncoding("UTF-8");
        JSONObject json = new JSONObject();
        VersionInfo latest = AllSharePlayClient.getLatestVersion();

        // Without a known latest version, the current version with an empty second field stands
        // in, so the check below compares the build with itself.
        if (latest == null) {
            latest = VersionInfo.create(VersionChecker.CURRENT, "");
        }

        boolean isForceUpdate;
        try {

            isForceUpdate = VersionChecker.isForceUpdateRequired(latest);
        } catch (Exception e) {

            logger.error("versioninfo Exception");

            json.put("minimumVersion", "0.0.0.0");
            json.put("isForceUpdate", false);

            setJsonContentLength(request, response, json);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json).build();
        }

        json.put("minimumVersion",latest.toString());
        json.put("isForceUpdate", isForceUpdate);

        setJsonContentLength(request, response, json);

        logger.info("/device/versioninfo (end) ");
        return Response.ok(json, "application/json").build();
    }

    /**
     * GET /installcodec makes sure a codec is available on Windows, starting a background download
     * task when none is installed.
     */
    @Path("/installcodec")
    @GET
    @Produces("application/json")
    public Response installCodec(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.info("/device/installcodec (start) ");

        String groupId = AllSharePlayClient.getGroupId(request);
        String sessionKey = AllSharePlayClient.getSessionKey(groupId);

        response.setCharacterEncoding("UTF-8");

        JSONObject json = new JSONObject();

        // Other operating systems skip everything below and get a bare 400.
        if (OS.getType() == OS.OSType.Windows) {

            try {
                // A non-empty status means a codec is already present, so OK is returned and no
                // task starts.
                String status = CodecHelper.getCodecStatus(true);

                if (status != null && !status.isEmpty()) {

                    json.put("result","OK");
                } else {

                    // A task can start only with a configured codec server address; without one
                    // the result is an error code and no download happens.
                    String address = AllSharePlayClient.getCodecServer();

                    if (address != null && !address.isEmpty()) {

                        // The daemon thread named "InstallCodec" receives the session key; the
                        // reply says OK before the install finishes.
                        Thread codecTask = new Thread(new RetryOtherCheckTask(sessionKey));
                        codecTask.setDaemon(true);
                        codecTask.setName("InstallCodec");
                        codecTask.start();

                        json.put("result","OK");
                    } else {

                        logger.error("Codec Server Address has not been set");

                        json.put("result","-703331");
                    }
                }
            } catch (Exception e) {

                logger.error(e.getMessage());

                json.put("result","-703332");
            }

            setJsonContentLength(request, response, json);

            logger.info("/device/installCodec (end) ");
            return Response.ok(json, "application/json").build();
        } else {

            logger.error("Unsupported API in this OS");
        }

        logger.info("/device/installCodec (end) ");
        return Response.status(Response.Status.BAD_REQUEST).build();
    }



    /**
     * GET /files summarises the group's listed files: the total byte size, the count, and the
     * default path as URL-safe Base64.
     */
    @Path("/files")
    @GET
    @Produces("application/json")
    public Response allFiles(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        // The Throwable catch, paired with sneakyThrow, lets the checked exception from
        // getBytes("UTF-8") leave unchanged without a throws clause.
        try {

            logger.info("allFiles Start");

            String groupId = AllSharePlayClient.getGroupId(request);

            JSONObject json = new JSONObject();
            JSONObject item = new JSONObject();

            List<File> fileList = PathUtil.listFiles(groupId);
            long totalFileSize = 0;
            long fileCount = 0;

            // File.length() is 0 for a missing file, so vanished entries count toward "count" but
            // add nothing to "size".
            for (int i = 0; i < fileList.size(); i++) {
                totalFileSize += fileList.get(i).length();
                fileCount++;
            }

            // The sums are computed first, but a null default path still ends with a bare 404.
            String defaultPath = PathUtil.getDefaultPath(groupId);

            if (defaultPath == null) {

                logger.error("Files is null");
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // URL-safe Base64 replaces + and / and omits padding, so the value can be placed in a
            // URL path without escaping.
            String path = Base64.encodeBase64URLSafeString(defaultPath.getBytes("UTF-8"));

            logger.debug("size : " + totalFileSize);
            logger.debug("count : " + fileCount);
            logger.debug("path : " + path);

            json.put("size", totalFileSize);
            json.put("count", fileCount);
            json.put("path", path);

            item.put("files", json);

            setJsonContentLength(request, response, item);

            logger.debug("allFiles End");
            return Response.ok(item, "application/json").build();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * GET /files/{path} lists a folder for the caller's group after validation. It applies a
     * Windows per-user folder rule for non-admin users before returning the listing JSON from
     * Directory.readDirectory.
     */
    @Path("/files/{path:.*}")
    @GET
    @Produces("application/json")
    public Response infoFiles(@PathParam("path") String path, @QueryParam("sort") String sort,
                              @QueryParam("view") String view, @QueryParam("maxItems") int maxItems,
                              @QueryParam("fileName") String fileName, @QueryParam("search") String search,
                              @QueryParam("dir") String dir, @QueryParam("allow") String extension,
                              @Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("/files/{path:.*} (start)");


        String groupId = AllSharePlayClient.getGroupId(request);

        // "view" acts as a fallback name for "sort"; if both are missing, sort becomes an empty
        // string before validation.
        if (sort == null || sort.isEmpty()) {
            if (view == null || view.isEmpty()) {
                sort = "";
            } else {
                sort = view;
            }
        }
        logger.debug("path     : " + path);
        logger.debug("sort     : " + sort);
        logger.debug("dir      : " + dir);
        logger.debug("maxItems : " + maxItems);
        logger.debug("fileName : " + fileName);
        logger.debug("search   : " + search);
        logger.debug("device   : " + request.getRemoteHost());

        try {
            // validateSortParams returns "OK" or a result code; any other value is sent back as a
            // 400 body.
            String checkResult = MediaJsonHelper.validateSortParams(maxItems, sort);
            if (!checkResult.equals("OK")) {

                JSONObject json = new JSONObject();
                json.put("result", checkResult);
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }

            // resolvePath turns the request path into a local path for the group, and surrounding
            // whitespace is trimmed before use.
            String trim_path = MediaJsonHelper.resolvePath(path, groupId).trim();
            logger.info("PATH: " + trim_path);

            //////////////////
            if (fileName == null)
                fileName = "";

            if (search == null)
                search = "";

            // The listing mode is "dir" only when dir equals "yes" in any letter case; any other
            // value, including null, lists everything.
            String type = "all";

            if ("yes".equalsIgnoreCase(dir)) {
                type = "dir";
            }
            logger.debug("search_re : " + search);
            logger.debug("dir_re : " + dir);
            logger.debug("fileName_re : " + fileName);
            ////////

            File file = new File(trim_path);

            // For a missing path, the handler first checks whether it equals the configured
            // default shared folder, ignoring case. If so, it asks isSharedFolderChanged and logs
            // when that returns true. The reply is the same 404 whichever branch runs.
            if (!file.exists()) {

                ConfigStore config = ConfigStore.forUser(groupId);

                // Both "folders" and its "sharedfolders" object are read from the user config. A
                // config with "folders" but no "sharedfolders" throws, and the general catch
                // handles it.
                if ((config.getJson() != null && !config.getJson().isNull("folders"))) {
                    JSONObject folder = config.getJson().getJSONObject("folders");
                    if (!folder.getJSONObject("sharedfolders").isNull("defaultfolder")) {

                        String defaultPath = folder.getJSONObject("sharedfolders").getString("defaultfolder");

                        if (file.toString().equalsIgnoreCase(defaultPath)) {

                            boolean toCheckConfig = AllSharePlayClient.isSharedFolderChanged(groupId);
                            if (toCheckConfig) {

                                logger.info("Folder has been changed.");
                            }
                        }
                    }
                }

                JSONObject json = new JSONObject();
                json.put("result", "-605343");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.NOT_FOUND, json, "application/json").build();
            }
            boolean checkSharedFolder = false;

            // Check shared folder
            if (null != groupId) {
                // Traverse access for the group is passed to readDirectory; with a null group id
                // it stays false.
                checkSharedFolder = AllSharePlayClient.hasTraverseAccess(trim_path, groupId);
            }

            boolean checkPermission = false;

            // The tray agent reports the Windows user it runs as. A null reply or one whose result
            // is "ERROR" throws, and the catch at the end turns that into result -705340.
            ActionClient.init();
            JSONObject certInfo = ActionClient.send("WIN_USER_INFO", "WinUserInfo");

            boolean isSendFailed = false;

            if(null != certInfo) {
                isSendFailed = certInfo.getString("result").equalsIgnoreCase("ERROR");
            }

            if(null ==  certInfo || isSendFailed) {

                    throw new Exception("+ ASPAgentClient.sendtoTrayAgent Error");
            }

            String winUserName = certInfo.getString("userName");

            logger.debug("################ userName ==>" + winUserName);


            // LinuX & MAC : permission check pass
            if (OS.getType() == OS.OSType.Windows) {

                boolean isAdmin = false;

                // adminUsers caches the admin test per Windows user name. The first request for a
                // name computes and stores it; later requests reuse the stored value, so a
                // privilege change is not picked up until the entry is replaced.
                if(!PlayerSettings.adminUsers.containsKey(winUserName)) {
                    // Not were used
                    isAdmin = PlayerSettings.isAdmin(winUserName);
                    PlayerSettings.adminUsers.put(winUserName, isAdmin);

                    logger.info("Windows user changed. reset. winUserName : " + winUserName + ", isAdmin : " + isAdmin);
                } else {
                    // Was used

                    isAdmin = PlayerSettings.adminUsers.get(winUserName);
                }

                if(isAdmin) {

                    // any view access
                    checkPermission = false;
                }
                else {

                    logger.info("################ path ==>" + trim_path);

                    String defualtUser = "";
                    // udrivePath is the text after the first ":" plus separator. For
                    // "C:\Users\bob\Music" that gives "Users\bob\Music". Without that pair,
                    // indexOf is -1, so substring starts at 1 and only the first character is
                    // dropped.
                    String udrivePath = trim_path.substring(trim_path.indexOf(":" + File.separator) + 2 , trim_path.length());

                    logger.info("################ UserFolder ==>" + udrivePath);

                    double windowsVersion = OS.getOSVersion();

                    // Versions above 5.1 keep profiles under "Users"; older ones use "Documents
                    // and Settings".
                    if(windowsVersion > 5.1) {

                        defualtUser = "Users";
                    } else {

                        defualtUser = "Documents and Settings";
                    }
                    logger.info("################ windowsVersion , defaultUser ====> " + windowsVersion + " , " + defualtUser);


                    // The cases are tried in order. Paths outside the profile root allow access,
                    // and so does the root itself. For "Users\bob\Music" the part after the first
                    // backslash, "bob\Music", still holds a backslash, so any depth-two or deeper
                    // path allows access. "Users\<own name>" allows access, and so does a folder
                    // with traverse access. Any other direct child of the profile root is denied.
                    if (!udrivePath.startsWith(defualtUser)) {

                        // ex> UDrive\\\\Temp\\\\MC

                        // any view access
                        checkPermission = false;

                        logger.info("################ CASE1 ==>" );
                    } else if (udrivePath.equals(defualtUser)) {

                        // View access [UDrive\\Users]
                        checkPermission = false;

                        logger.info("################ CASE2 ==>" );
                    } else if (udrivePath.substring(udrivePath.indexOf("\\") + 1).indexOf("\\") >= 0) {

                        // 2Depth, 3Depth Folders which don't match with user name [Users\\aaa]

                        // any view access
                        checkPermission = false;

                        logger.info("################ CASE3 ==>" );
                    } else if (udrivePath.substring(udrivePath.indexOf("\\") + 1).equals(winUserName)) {

                        //  1Depth, user folder, mine [Users\\ME]

                        // any view access
                        checkPermission = false;

                        logger.info("################ CASE4 ==>" );
                    } else if(AllSharePlayClient.hasTraverseAccess(trim_path, groupId)) {

                        // 1Depth, user folder, shared

                        // any view access
                        checkPermission = false;

                        logger.info("################ CASE5 ==>" );
                    }
                    else {

                        //  "Users" | "Document and Setting" folder, not mine

                        // Deny access
                        checkPermission = true;

                        logger.info("################ CASE6 ==>" );
                    }

                    logger.info("################ noAccess ==>" + checkPermission);
                }
            } else if(OS.getType() == OS.OSType.MAC_OS_X) {

                // Linux, Mac
                checkPermission = false;
            }


            // The listing is built before the permission result is acted on. A denied request
            // still reads the directory, but the denial response below replaces the listing.
            String responseJSON = Directory.readDirectory(trim_path, fileName, maxItems, search, sort, checkSharedFolder, type.equals("dir"));

            // Denial uses result -705342 with detail -705343 and status 400.
            if(checkPermission) {

                JSONObject json = new JSONObject();
                json.put("result", "-705342");
                json.put("resultDetail", "-705343");

                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            } else {

                // An empty string or the text of an empty JSON object counts as nothing to show
                // and gets detail -705344.
                if (responseJSON.isEmpty() || responseJSON.equals(new JSONObject().toString())) {

                    logger.info("/files/{path:.*} readDirectory json is empty." + "\npath=" + trim_path + "\nfileName=" + fileName);

                    JSONObject json = new JSONObject();
                    json.put("result", "-705342");
                    json.put("resultDetail", "-705344");

                    setJsonContentLength(request, response, json);
                    return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
                }
            }


            logger.info("/files/{path:.*} (end)");

            return Response.ok(responseJSON, "application/json").build();
        } catch (Exception e) {

            // An exception whose message is exactly "ManyFileList" maps to -705341; any other
            // exception, including one with a null message, maps to -705340. All of them return
            // 400.
            if (e.getMessage() != null) {
                if (e.getMessage().equals("ManyFileList")) {
                    logger.error(e.getMessage(), e);

                    JSONObject json = new JSONObject();
                    json.put("result", "-705341");
                    setJsonContentLength(request, response, json);
                    return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();

                } else {
                    logger.error(e.getMessage(), e);

                    JSONObject json = new JSONObject();
                    json.put("result", "-705340");
                    setJsonContentLength(request, response, json);
                    return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
                }
            } else {

                logger.error(e.getMessage());

                JSONObject json = new JSONObject();
                json.put("result", "-705340");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }
        }
    }

    /**
     * GET /files/folderlist/{path} lists only the folders under a Base64-encoded path. It uses a
     * stricter, simpler per-user rule than /files for non-admin Windows users.
     */
    @Path("/files/folderlist/{path:.*}")
    @GET
    @Produces("application/json")
    public Response infoFilesFolderList(@PathParam("path") String path, @QueryParam("sort") String sort, @QueryParam("view") String view, @QueryParam("maxItems") int maxItems, @QueryParam("fileName") String fileName, @QueryParam("search") String search, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("/files/folderlist/{path:.*} (start)");

        String groupId = AllSharePlayClient.getGroupId(request);

        // Same sort-from-view fallback as /files.
        if (sort == null || sort.isEmpty()) {
            if (view == null || view.isEmpty()) {
                sort = "";
            } else {
                sort = view;
            }
        }

        logger.debug("path     : " + path);
        logger.debug("sort     : " + sort);
        logger.debug("maxItems : " + maxItems);
        logger.debug("fileName : " + fileName);
        logger.debug("search   : " + search);
        logger.debug("device   : " + request.getRemoteHost());

        try {
            String checkResult = MediaJsonHelper.validateSortParams(maxItems, sort);

            if (!checkResult.equals("OK")) {
                logger.info("checkParam: " + checkResult);
                JSONObject json = new JSONObject();
                json.put("result", checkResult);
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }

            String decodedPath;
            // A missing path or one made only of spaces uses the group's default path. Anything
            // else is Base64-decoded as UTF-8, so undecodable text gives an unusable path rather
            // than an exception.
            if (path == null || path.replace(" ", "").length() <= 0) {

                decodedPath = PathUtil.getDefaultPath(groupId);

                logger.info("Using default path: " + decodedPath);
            } else {
                decodedPath = new String(Base64.decodeBase64(path), "UTF-8");

            }
            String trim_path = decodedPath.trim();
            logger.info("PATH: " + trim_path);
            //////////////////
            if (fileName == null)
                fileName = "";

            if (search == null)
                search = "";

            // This endpoint always asks readDirectory for folders only.
            String type = "dir";

            logger.debug("search_re : " + search);
            logger.debug("fileName_re : " + fileName);
            ////////

            File file = new File(trim_path);

            // A missing path gets 404 with -605343, without the default-folder check that /files
            // makes.
            if (!file.exists()) {

                JSONObject json = new JSONObject();
                json.put("result", "-605343");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.NOT_FOUND, json, "application/json").build();
            }

            boolean checkSharedFolder = false;

            // Check shared folder
            if (null != groupId) {
                checkSharedFolder = AllSharePlayClient.hasTraverseAccess(trim_path, groupId);
            }

            ActionClient.init();
            JSONObject certInfo = ActionClient.send("WIN_USER_INFO", "WinUserInfo");

            // The same tray-agent lookup as /files; a null or "ERROR" reply becomes result -705340
            // in the catch.
            if (null == certInfo || certInfo.getString("result").equalsIgnoreCase("ERROR")) {
                throw new Exception("+ ASPAgentClient.sendtoTrayAgent Error");
            }

            String winUserName = certInfo.getString("userName");

            logger.info("################ userName ==>" + winUserName);

            boolean checkPermission = false;

            if (OS.getType() == OS.OSType.Windows) {

                // permission check
                boolean isAdmin = false;

                // Shares the adminUsers cache with /files and setAgentPort, so whichever endpoint
                // sees a user first decides that user's cached flag.
                if(!PlayerSettings.adminUsers.containsKey(winUserName)) {
                    // Not were used
                    isAdmin = PlayerSettings.isAdmin(winUserName);
                    PlayerSettings.adminUsers.put(winUserName, isAdmin);

                    logger.info("Windows user changed. reset. winUserName : " + winUserName + ", isAdmin : " + isAdmin);
                } else {
                    // Was used

                    isAdmin = PlayerSettings.adminUsers.get(winUserName);
                }

                // Admins skip the check entirely, and on other operating systems checkPermission
                // stays false.
                if (!isAdmin) {

                    logger.info("################ path ==>" + trim_path);

                    // Same drive-stripping as /files: "C:\Users\alice\Docs" becomes
                    // "Users\alice\Docs".
                    String udrivePath = trim_path.substring(trim_path.indexOf(":" + File.separator) + 2, trim_path.length());

                    double windowsVersion = OS.getOSVersion();

                    // Access is denied only for paths below the profile root that are not under
                    // the caller's own folder. Appending a separator blocks prefix matches: for
                    // user "bob", "Users\bobby\x\" does not start with "Users\bob\", so it is
                    // denied. "Users" alone does not start with "Users\", so it is allowed.
                    if (windowsVersion > 5.1) {

                        // Check if it's under another user's folder
                        if (udrivePath.startsWith("Users" + File.separator) && !(udrivePath + File.separator).startsWith("Users" + File.separator + winUserName + File.separator)) {
                            checkPermission = true;

                        }
                    } else {
                        // The older profile root "Documents and Settings" follows the same rule.
                        if (udrivePath.startsWith("Documents and Settings" + File.separator) && !(udrivePath + File.separator).startsWith("Documents and Settings" + File.separator + winUserName + File.separator)) {
                            checkPermission = true;
                        }
                    }

                    logger.info("################ noAccess ==>" + checkPermission);
                }
            }


            // As in /files, the listing is read before the permission result is applied.
            String responseJSON = Directory.readDirectory(trim_path, fileName, maxItems, search, sort, checkSharedFolder, type.equals("dir"));

            if (checkPermission) {

                JSONObject json = new JSONObject();
                json.put("result", "-705342");
                json.put("resultDetail", "-705343");

                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }

            if (responseJSON.isEmpty() || responseJSON.equals(new JSONObject().toString())) {
                logger.info("/files/folderlist/{path:.*} readDirectory json is empty." + "\npath=" + trim_path + "\nfileName=" + fileName);

                JSONObject json = new JSONObject();
                json.put("result", "-705342");
                json.put("resultDetail", "-705344");

                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }

            logger.info("/files/folderlist/{path:.*} (end)");
            return Response.ok(responseJSON, "application/json").build();

        } catch (Exception e) {

            if (e.getMessage() != null) {
                if (e.getMessage().equals("ManyFileList")) {
                    logger.error(e.getMessage(), e);

                    JSONObject json = new JSONObject();
                    json.put("result", "-705341");
                    setJsonContentLength(request, response, json);
                    return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();

                } else {
                    logger.error(e.getMessage(), e);

                    JSONObject json = new JSONObject();
                    json.put("result", "-705340");
                    setJsonContentLength(request, response, json);
                    return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
                }
            } else {
                logger.error(e.getMessage());

                JSONObject json = new JSONObject();
                json.put("result", "-705340");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }
        }
    }

    /**
     * POST /files/delete removes requested files for the caller's group, except those under system
     * locations or outside traverse access. It reports the first file not removed and how many
     * were not removed.
     */
    @Path("/files/delete")
    @POST
    @Produces("application/json")
    public Response deleteFiles(JSONObject data, @Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.info("deleteFiles Start");

        try {
            // All three keys must be present even for EXCLUDE requests.
            if (!data.has("status") || !data.has("items") || !data.has("path")) {
                logger.error("status, items and path are mandatory parameters.");
                return MediaJsonHelper.buildJsonResponse("-605321", Response.Status.BAD_REQUEST.getStatusCode(), request, response);
            }

            String status = data.getString("status");
            String path = data.getString("path");
            JSONArray items = data.getJSONArray("items");

            logger.debug("status :" + status);
            logger.debug("path   :" + path);
            logger.debug("items  :" + items.toString());

            // Because && binds tighter than ||, this accepts status "INCLUDE" or "EXCLUDE" in any
            // letter case and rejects every other value with -605322.
            if (status != null && !status.isEmpty() && "INCLUDE".equalsIgnoreCase(status) || "EXCLUDE".equalsIgnoreCase(status)) {

                // An INCLUDE request with an empty items array, or any request with an empty path,
                // is rejected here.
                if ("INCLUDE".equalsIgnoreCase(status) && items.length() <= 0 || path.isEmpty()) {
                    logger.error("Parameter Error");
                    return MediaJsonHelper.buildJsonResponse("-605322", Response.Status.BAD_REQUEST.getStatusCode(), request, response);
                }
            } else {
                logger.error("Parameter Error");
                return MediaJsonHelper.buildJsonResponse("-605322", Response.Status.BAD_REQUEST.getStatusCode(), request, response);
            }

            if (path.isEmpty()) {
                logger.error("Parameter Error");
                return MediaJsonHelper.buildJsonResponse("-605320", Response.Status.BAD_REQUEST.getStatusCode(), request, response);
            }

            // listRequestedFiles turns the status, items and path in the body into concrete files,
            // as either the named items or everything except them.
            List<File> fileList = PathUtil.listRequestedFiles(data);

            logger.debug("fileList : " + fileList);
            if (fileList != null) {
                logger.debug("fileList : " + fileList.size());
            }

            // Nothing to delete answers 406 with -705320, an empty fileName and zero undeleted.
            if (fileList == null || fileList.isEmpty()) {

                logger.error("fileList is empty.");

                JSONObject json = new JSONObject();
                json.put("result", "-705320");
                json.put("fileName", "");
                json.put("numOfUndeleted", 0);
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.NOT_ACCEPTABLE, json, "application/json").build();

            }

            logger.debug("file : " + fileList.toString());

            // System paths whose files must not be deleted
            List<String> filterPath = new ArrayList<String>();

            // On Windows the protected roots come from DriveInfo and are uppercased, so that the
            // match below ignores case; empty or null roots are skipped.
            if (OS.getType() == OS.OSType.Windows) {

                String filter = DriveInfo.getSystemRoot();
                if (filter != null && !filter.isEmpty()) {
                    filterPath.add(filter.toUpperCase());
                }

                filter = DriveInfo.getTempRoot();
                if (filter != null && !filter.isEmpty()) {
                    filterPath.add(filter.toUpperCase());
                }

                filter = DriveInfo.getProgramRoot();
                if (filter != null && !filter.isEmpty()) {
                    filterPath.add(filter.toUpperCase());
                }

                filter = DriveInfo.getUserRoot();
                if (filter != null && !filter.isEmpty()) {
                    filterPath.add(filter.toUpperCase());
                }
            } else {

                // Elsewhere a fixed list of system prefixes is used; these are compared
                // case-sensitively by prefix.
                filterPath.add("/opt");
                filterPath.add("/tmp");
                filterPath.add("/var");
                filterPath.add("/etc");
                filterPath.add("/Applications");
                filterPath.add("/cores");
                filterPath.add("/Network");
                filterPath.add("/System");
                filterPath.add("/sbin");
                filterPath.add("/Library");
                filterPath.add("/private");
                filterPath.add("/bin");
                filterPath.add("/usr");
                filterPath.add("/dev");
                filterPath.add("/net");
            }

            List<File> deleteList = new ArrayList<File>();
            List<File> undeletedList = new ArrayList<File>();
            for (int i = 0; i < fileList.size(); i++) {
                File delete = fileList.get(i);
                boolean checkPath = false;

                // Example on Windows: filter "C:\WINDOWS" and file "c:\windows\a.log" give
                // "C:\WINDOWS\A.LOG", which contains the filter, so the file is kept.
                String pathUpperCase = delete.getPath().toUpperCase();

                for (String filter : filterPath) {

                    if (OS.getType() == OS.OSType.Windows) {

                        if (pathUpperCase.contains(filter)) {
                            checkPath = true;
                            break;
                        }
                    } else {

                        if (delete.getPath().startsWith(filter)) {
                            checkPath = true;
                            break;
                        }
                    }
                }

                // nor outside the folders that the file browser may list
                if (!AllSharePlayClient.hasTraverseAccess(delete.getPath(), AllSharePlayClient.getGroupId(request))) {
                    checkPath = true;
                }

                // Each file lands in exactly one of the two lists, so undeleted plus queued equals
                // the requested count before the database step.
                if (!checkPath) {
                    deleteList.add(delete);
                } else {
                    undeletedList.add(delete);
                }
            }

            // inRecycleBin is optional; a missing, null or non-boolean value leaves false, and the
            // parse error is swallowed.
            boolean isRecycleBin = false;
            try {
                if (!data.isNull("inRecycleBin")) {
                    isRecycleBin = data.getBoolean("inRecycleBin");
                }
            } catch (Exception e) {
            }

            MediaDatabase mediaDatabase = MediaDatabase.getInstance(AllSharePlayClient.getGroupId(request));
            if (mediaDatabase != null) {

                // Only files that passed the filters go to the database; any file it could not
                // delete is added to the undeleted list, after the protected ones.
                List<File> undeleted = mediaDatabase.deleteFiles(deleteList, isRecycleBin);

                for (File file : undeleted) {
                    undeletedList.add(file);
                }
            }

            if (undeletedList.size() > 0) {

                JSONObject json = new JSONObject();
                json.put("result", "-705321");
                // fileName holds the first undeleted file's path as text, which is a protected
                // file if there was one, and the count covers both sources.
                json.put("fileName", undeletedList.get(0));
                json.put("numOfUndeleted", undeletedList.size());
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.NOT_ACCEPTABLE, json, "application/json").build();
            }

            JSONObject json = new JSONObject();
            json.put("result", "OK");
            setJsonContentLength(request, response, json);

            logger.info("deleteFiles : End of Update DB ");

            return Response.ok(json, "application/json").build();
        } catch (Exception e) {

            logger.error(e.getMessage());

            // Any unexpected exception answers 500 with the same code as a partial delete.
            return MediaJsonHelper.buildJsonResponse("-705321", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
        }
    }

    /**
     * POST /files.info totals the size and count of the files selected by status, items and path.
     * An optional search string filters them.
     */
    @Path("/files.info")
    @POST
    @Produces("application/json")
    public Response getInfo(JSONObject data, @Context HttpServletResponse response, @Context HttpServletRequest request) {

        logger.info("getInfo Start");

        JSONObject json = new JSONObject();

        try {
            // The three keys are required, and a path made only of whitespace is rejected with its
            // own code.
            if (!data.has("status") || !data.has("items") || !data.has("path")) {
                logger.error("status, items and path are mandatory parameters.");

                json.put("result", "-605331");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }

            logger.debug("status :" + data.get("status"));
            logger.debug("items :" + data.get("items"));
            logger.debug("path :" + data.get("path"));

            String status = data.getString("status");
            String path = data.getString("path");

            if ((path != null) && ((path.trim().length() <= 0))) {
                logger.error("Parameter Error");
                json.put("result", "-605330");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }

            // Which status words are allowed for "files.info" is decided by ClipQuery.
            if (!ClipQuery.isValidStatus("files.info", status)) {
                logger.error("Parameter Error");
                return MediaJsonHelper.buildJsonResponse("-605332", Response.Status.BAD_REQUEST.getStatusCode(), request, response);
            }

            List<File> fileList = PathUtil.listRequestedFiles(data);
            long totalFileSize = 0;
            long fileCount = 0;

            logger.debug("fileList : " + fileList);
            logger.debug("fileList : " + fileList.size());

            // optString gives "" when "search" is absent, so the unfiltered branch below runs.
            String search = data.optString("search", "");

            if (search == null || search.isEmpty()) {
                for (int i = 0; i < fileList.size(); i++) {
                    totalFileSize += fileList.get(i).length();
                    fileCount++;

                }

            } else {

                // The search is a case-insensitive substring test on the file name only: "MP3"
                // matches "song.mp3" but not a folder path that contains it.
                for (int i = 0; i < fileList.size(); i++) {
                    String fileName = fileList.get(i).getName().toLowerCase();
                    if (fileName.contains(search.toLowerCase())) {

                        totalFileSize += fileList.get(i).length();
                        fileCount++;
                    }
                }
            }

            logger.debug("size : " + totalFileSize);
            logger.debug("count : " + fileCount);

            json.put("size", totalFileSize);
            json.put("count", fileCount);

            setJsonContentLength(request, response, json);
        } catch (Exception e) {
            // A failure here is only logged, and the reply below is still 200 with whatever fields
            // were set before the failure.
            logger.error(e.getMessage());
        }

        logger.debug("getInfo End");
        return Response.ok(json, "application/json").build();
    }

    /**
     * PUT /files/mkdir creates one folder from plain-text loc and dir values.
     */
    @Path("/files/mkdir")
    @PUT
    @Produces("application/json")
    public Response mkdir(@QueryParam("loc") String loc, @QueryParam("dir") String dirname, @Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.info("/files/mkdir (start)");

        if (loc == null || loc.isEmpty() || dirname == null || dirname.isEmpty()) {
            logger.error("loc or dir is mandatory parameter.");
            JSONObject json = new JSONObject();

            json.put("result", "-605350");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();

        }

        try {

            // createFolder sends its own status codes; only an exception it raises is mapped to
            // -605351.
            return createFolder(loc, dirname, request, response);

        } catch (Exception e) {

            logger.error(e.getMessage());

            JSONObject json = new JSONObject();

            json.put("result", "-605351");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
        }

    }

    /**
     * POST /files/mkdir does the same with Base64-encoded loc and dir values.
     */
    @Path("/files/mkdir")
    @POST
    @Produces("application/json")
    public Response mkdirForDMSSetting(@QueryParam("loc") String loc, @QueryParam("dir") String dirname, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {

            logger.info("/files/mkdir (start)");

            // trimToEmpty turns a missing parameter into "", which decodes to "" and then fails
            // the mandatory check below.
            loc = new String(Base64.decodeBase64(StringUtils.trimToEmpty(loc)), "UTF-8");
            dirname = new String(Base64.decodeBase64(StringUtils.trimToEmpty(dirname)), "UTF-8");

            if (loc == null || loc.isEmpty() || dirname == null || dirname.isEmpty()) {
                logger.error("loc is mandatory parameter.");
                JSONObject json = new JSONObject();

                json.put("result", "-605350");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();

            }

            try {

                return createFolder(loc, dirname, request, response);

            } catch (Exception e) {

                logger.error(e.getMessage());

                JSONObject json = new JSONObject();

                json.put("result", "-605351");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }
        } catch (Throwable t) {
            // Rethrows the checked exception from the UTF-8 decoding, and anything else thrown
            // outside the inner try, without wrapping it.
            throw sneakyThrow(t);
        }

    }

    /**
     * GET /files/mycomputer lists the drive roots as a pseudo-folder named "mycomputer".
     */
    @Path("/files/mycomputer")
    @GET
    @Produces("application/json")
    public Response getMyComputer(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.info("/files/mycomputer (start)");
        // The meaning of the two flags is defined by DirectoryHelper.listRoots.
        List drives = DirectoryHelper.listRoots(true, false);

        JSONObject json = new JSONObject();
        json.put("file", drives);
        json.put("totalCount", drives.size());
        json.put("path", "mycomputer");
        json.put("isRoot", "false");
        // dirRevision is the current time in milliseconds, so each call returns a new revision.
        json.put("dirRevision", System.currentTimeMillis());

        logger.info("/files/mycomputer (end)");

        return Response.ok(json, "application/json").build();
    }

    /**
     * POST /files/list.meta returns uri, name, mtime and size for the files in one folder that a
     * request includes or excludes by name, plus their count and total size.
     */
    @Path("/files/list.meta")
    @POST
    @Produces("application/json")
    public Response getListMeta(JSONObject data, @Context HttpServletResponse response, @Context HttpServletRequest request) {
        logger.info("/files/list.meta : getListMeta Start");
        String groupId = AllSharePlayClient.getGroupId(request);
        JSONObject json = new JSONObject();
        JSONObject item = data;
        JSONObject childItem = null;
        String search = "";
        // The directory is read sorted by "RECENT" with no item limit, so the result follows that
        // order.
        String sort = "RECENT";
        try {
            if (!item.has("status") || !item.has("items") || !item.has("path")) {
                logger.error("status, items and path are mandatory parameters.");

                json.put("result", "-705361");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }

            logger.debug("status :" + item.get("status"));
            logger.debug("items :" + item.get("items"));
            logger.debug("path :" + item.get("path"));

            //Request parameter
            String status = item.getString("status");
            if (item.has("search")) {
                search = item.getString("search");
            }

            JSONArray requestitems = item.getJSONArray("items");
            String path = item.getString("path");
            // The path is Base64 of a UTF-8 local path; surrounding spaces are trimmed before
            // decoding.
            String decodingPath = new String(Base64.decodeBase64(path.trim()), "UTF-8");

            JSONArray resmeta = new JSONArray();
            JSONArray file = new JSONArray();

            // The traverse-access result for the group decides what readDirectory may show; false
            // asks for files as well as folders.
            String responseJSON = Directory.readDirectory(decodingPath, "", Integer.MAX_VALUE, search, sort, AllSharePlayClient.hasTraverseAccess(decodingPath, groupId), false);

            item = new JSONObject(responseJSON);

            if (item.has("files")) {
                file = item.getJSONArray("files");
            }

            if (status.equalsIgnoreCase("INCLUDE")) {
                for (int i = 0; i < file.length(); i++) {
                    // Each "files" entry must be a JSON string holding an object, which is parsed
                    // again here; an entry that is not a string throws into the 500 branch.
                    JSONObject childFile = new JSONObject(file.getString(i));
                    String filename = childFile.get("name").toString();
                    String isDirectory = childFile.get("isDirectory").toString();
                    // Directories are never returned, even when named in items; names match
                    // ignoring case.
                    if (!isDirectory.equalsIgnoreCase("true")) {
                        for (int j = 0; j < requestitems.length(); j++) {
                            if (filename.equalsIgnoreCase(requestitems.getString(j))) {
                                childItem = new JSONObject();
                                childItem.put("uri", "contents/file/" + childFile.get("uri"));
                                childItem.put("fileName", childFile.get("name"));
                                childItem.put("mtime", childFile.get("mtime"));
                                childItem.put("size", childFile.get("fileSize"));
                                resmeta.put(childItem);
                                break;
                            }
                        }
                    }
                }
            } else {

                // Any status other than INCLUDE, not just EXCLUDE, returns every non-directory
                // file not named in items. For example, files a.jpg, b.jpg and a folder with items
                // ["A.JPG"] give b.jpg; with INCLUDE they give a.jpg.
                List<String> fildlist = new ArrayList<String>();

                for (int i = 0; i < file.length(); i++) {
                    fildlist.add(file.getString(i));
                }

                for (Iterator<String> it = fildlist.iterator(); it.hasNext(); ) {
                    String f = it.next();
                    for (int j = 0; j < requestitems.length(); j++) {
                        if (new JSONObject(f).getString("name").equalsIgnoreCase(requestitems.getString(j))) {
                            it.remove();
                            break;
                        }
                    }
                }

                for (String list : fildlist) {
                    JSONObject childFile = new JSONObject(list);
                    String isDirectory = childFile.get("isDirectory").toString();

                    if (!isDirectory.equalsIgnoreCase("true")) {
                        childItem = new JSONObject();
                        childItem.put("uri", "contents/file/" + childFile.get("uri"));
                        childItem.put("fileName", childFile.get("name"));
                        childItem.put("mtime", childFile.get("mtime"));
                        childItem.put("size", childFile.get("fileSize"));
                        resmeta.put(childItem);
                    }
                }
            }

            long totalFileSize = 0;
            for (int i = 0; i < resmeta.length(); i++) {
                JSONObject childFile = resmeta.getJSONObject(i);
                // Each size is parsed as a long from its text; a missing or non-numeric fileSize
                // throws and turns the whole reply into the 500 body.
                totalFileSize += Long.parseLong(childFile.get("size").toString());
            }

            json.put("count", resmeta.length());
            json.put("size", totalFileSize);
            json.put("items", resmeta);

            setJsonContentLength(request, response, json);
        } catch (Exception e) {

            // The error body still carries zero count, zero size and an empty items array next to
            // the result code.
            JSONObject errJson = new JSONObject();
            errJson.put("count", 0);
            errJson.put("size", 0);
            errJson.put("items", new JSONArray());
            errJson.put("result", "-604400");
            setJsonContentLength(request, response, errJson);
            return ErrorResponse.create(Response.Status.INTERNAL_SERVER_ERROR, errJson, "application/json").build();
        }

        logger.debug("getInfo End");
        return Response.ok(json, "application/json").build();
    }

    /**
     * GET /files/getSystemPath returns the caller's picture, music, video and document folders on
     * Windows.
     */
    @Path("/files/getSystemPath")
    @GET
    @Produces("application/json")
    public Response getSystemPath(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("### getSystemPath Start ###");

        String groupId = AllSharePlayClient.getGroupId(request);

        JSONObject item = new JSONObject();

        try {

            // On other systems the object stays empty and the reply is still 200.
            if (OS.getType() == OS.OSType.Windows) {
                item.put("MyPicture", UserPathResolver.forUser(groupId).getPicturePath());
                item.put("MySong", UserPathResolver.forUser(groupId).getSongPath());
                item.put("MyVideo", UserPathResolver.forUser(groupId).getVideoPath());
                item.put("MyDocument", UserPathResolver.forUser(groupId).getDocumentPath());
            }

            // A failure reading any of the four paths drops the whole set and answers 503.
            setJsonContentLength(request, response, item);
            logger.info("### getSystemPath End ###");
        } catch (Exception e) {

            logger.error("can't read MyLibrary registry.", e);

            JSONObject errJson = new JSONObject();

            errJson.put("result", "-705362");
            setJsonContentLength(request, response, errJson);
            return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, errJson, "application/json").build();
        }

        return Response.ok(item, "application/json").build();
    }

    /**
     * PUT /files/rmdir removes a folder given as a plain path. The folder must lie within traverse
     * access, and it must be empty unless isRecursive is true.
     */
    @Path("/files/rmdir")
    @PUT
    @Produces("application/json")
    public Response rmdir(@QueryParam("path") String path, @DefaultValue("false") @QueryParam("isRecursive") boolean isRecursive, @Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.info("/files/rmdir (start)");

        if (path == null || path.isEmpty()) {
            logger.error("path is mandatory parameter.");
            JSONObject json = new JSONObject();

            json.put("result", "-705363");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();

        }

        logger.info("rmdir path = " + path);

        // The access check comes before the existence check, so a path outside traverse access
        // gets -705366 whether or not it exists.
        if (!AllSharePlayClient.hasTraverseAccess(path, AllSharePlayClient.getGroupId(request))) {
            logger.error("Folder is outside the shared folders.");
            JSONObject json = new JSONObject();

            json.put("result", "-705366");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
        }

        try {

            File f = new File(path);
            if (!f.exists()) {

                logger.error("Folder is not exist.");
                JSONObject json = new JSONObject();

                json.put("result", "-705364");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
            }

            if (!f.isDirectory()) {
                logger.error("Folder is not exist. The path is file.");
                JSONObject json = new JSONObject();

                json.put("result", "-705364");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
            }

            if (isRecursive) {

                // A false result from deleteDirectory is reported with the same code as a missing
                // folder.
                if (DirectoryHelper.getInstance().deleteDirectory(f)) {
                    JSONObject json = new JSONObject();
                    setJsonContentLength(request, response, json);
                    json.put("result", "OK");

                    logger.info("/files/rmdir (end)");
                    return Response.ok(json, "application/json").build();
                } else {

                    logger.error("Folder is not exist.");
                    JSONObject json = new JSONObject();

                    json.put("result", "-705364");
                    setJsonContentLength(request, response, json);
                    return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
                }
            } else {

                // listFiles returns null on an I/O error, so that case falls through to the "not
                // empty" reply.
                File[] childList = f.listFiles();

                if (childList != null && childList.length == 0) {

                    // A failed delete throws so the catch reports -705366.
                    if (!f.delete()) {
                        throw new IOException("Cannot delete " + f);
                    }

                    JSONObject json = new JSONObject();
                    setJsonContentLength(request, response, json);
                    json.put("result", "OK");

                    logger.info("/files/rmdir (end)");
                    return Response.ok(json, "application/json").build();
                }

                logger.error("Folder is not empty.");
                JSONObject json = new JSONObject();

                json.put("result", "-705365");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
            }
        } catch (Exception e) {
            logger.error("Exception : File Access denied or Unknown error.", e);

            JSONObject json = new JSONObject();

            json.put("result", "-705366");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();

        }

    }

    /**
     * PUT /files/rename renames a file or folder inside one parent folder. It checks the new
     * path's length, forbidden characters, source access and file extensions first.
     */
    @Path("/files/rename")
    @PUT
    @Produces("application/json")
    public Response rename(@QueryParam("path") String path, @QueryParam("oldname") String oldName, @QueryParam("newname") String newName, @DefaultValue("false") @QueryParam("isFolder") boolean isFolder, @Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.info("/files/rename (start)");

        if (path == null || path.isEmpty() || oldName == null || oldName.isEmpty() || newName == null || newName.isEmpty()) {
            logger.error("path, oldName and newName is mandatory parameter.");
            JSONObject json = new JSONObject();

            json.put("result", "-705368");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
        }

        // Both paths join the parent path with the platform separator, so old and new names must
        // be plain names.
        String sourcePath = path + File.separator + oldName;
        String targetPath = path + File.separator + newName;

        logger.info("sourcePath = " + sourcePath);
        logger.info("targetPath = " + targetPath);

        // Paths longer than 259 characters are rejected. For example a 250-character folder plus
        // the separator plus "name.txt" gives 259 and passes, while one more character gives 260
        // and is rejected.
        if (targetPath.length() > 259) {

            logger.error("Target path is too long.");

            JSONObject json = new JSONObject();

            json.put("result", "-705372");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();

        }

        // newName must not contain any of these characters: \ / : * ? " < > |.
        if (newName.contains("\\") || newName.contains("/") || newName.contains(":") || newName.contains("*") || newName.contains("?") || newName.contains("\"") || newName.contains("<") || newName.contains(">") || newName.contains("|")) {
            logger.error("Target file/folder name contains incorrect charactor");

            JSONObject json = new JSONObject();

            json.put("result", "-705373");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
        }

        // An oldName with a slash, or a source outside traverse access for the group, is refused.
        if (oldName.contains("\\") || oldName.contains("/") || !AllSharePlayClient.hasTraverseAccess(sourcePath, AllSharePlayClient.getGroupId(request))) {
            logger.error("Source file/folder is outside the shared folders.");

            JSONObject json = new JSONObject();

            json.put("result", "-705375");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
        }

        // Unless isFolder is set, both names must contain a dot: "a.txt" to "b.txt" passes,
        // "a.txt" to "b" gets -705370.
        if (isFolder || (oldName.contains(".") && newName.contains("."))) {

            try {

                File source = new File(sourcePath);
                File target = new File(targetPath);

                if (source.exists()) {

                    // A file source sent with isFolder=true is a parameter error; a folder with
                    // isFolder=false but dotted names is still renamed.
                    if (source.isFile() && isFolder) {

                        logger.error("Invalid parameter. (isFolder==true && isFile==true)");

                        JSONObject json = new JSONObject();

                        json.put("result", "-705374");
                        setJsonContentLength(request, response, json);
                        return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
                    }

                    // An existing target is never overwritten.
                    if (target.exists()) {

                        logger.error("Target name File already exist.");

                        JSONObject json = new JSONObject();

                        json.put("result", "-705371");
                        setJsonContentLength(request, response, json);
                        return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
                    }

                    // File.renameTo reports failure only as false, which gives the same code as an
                    // exception.
                    if (source.renameTo(target)) {

                        JSONObject json = new JSONObject();
                        setJsonContentLength(request, response, json);
                        json.put("result", "OK");

                        logger.info("/files/rename (end)");
                        return Response.ok(json, "application/json").build();
                    } else {

                        logger.error("rename failed. File Access denied or Unknown error");

                        JSONObject json = new JSONObject();

                        json.put("result", "-705375");
                        setJsonContentLength(request, response, json);
                        return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();

                    }
                } else {

                    logger.error("Source file/folder is not exist.");

                    JSONObject json = new JSONObject();

                    json.put("result", "-705369");
                    setJsonContentLength(request, response, json);
                    return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
                }
            } catch (Exception e) {
                logger.error("Exception : File Access denied or Unknown error.", e);

                JSONObject json = new JSONObject();

                json.put("result", "-705375");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
            }
        } else {
            logger.error("File extension is missing.");

            JSONObject json = new JSONObject();

            json.put("result", "-705370");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
        }
    }

    /**
     * PUT /language takes a raw JSON string such as {"language":"en_US"} and sets the application
     * locale.
     */
    @Path("/language")
    @PUT
    @Produces("application/json")
    public Response setLanguage(String data, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("ContentsManager setLanguage Start");

        JSONObject json = new JSONObject();

        JSONObject item = null;

        if (data == null || data.isEmpty()) {
            return MediaJsonHelper.buildJsonResponse("-601320", Response.Status.BAD_REQUEST.getStatusCode(), request, response);
        }

        // This parse is outside the try, so a non-JSON body throws out of the handler instead of
        // getting a result code.
        item = new JSONObject(data);

        if (item.isNull("language") || item.getString("language").trim().isEmpty()) {
            return MediaJsonHelper.buildJsonResponse("-601321", Response.Status.BAD_REQUEST.getStatusCode(), request, response);
        }

        logger.debug("locale \t: " + item.getString("language"));

        response.setCharacterEncoding("UTF-8");
        try {
            // LocaleUtils accepts forms like "en" or "en_US" and throws IllegalArgumentException
            // for others such as "english", which maps to -601323.
            Locale locale = LocaleUtils.toLocale(item.getString("language"));

            if (locale == null) {
                return MediaJsonHelper.buildJsonResponse("-601323", Response.Status.BAD_REQUEST.getStatusCode(), request, response);
            }

            LocaleSettings.setLocale(locale);

        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
            return MediaJsonHelper.buildJsonResponse("-601323", Response.Status.BAD_REQUEST.getStatusCode(), request, response);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return MediaJsonHelper.buildJsonResponse("-601324", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
        }

        logger.debug("ContentsManager setLanguage End");
        return Response.ok(json.put("result", "OK"), "application/json").build();
    }

    /**
     * PUT /powersave accepts mode ON or OFF in any letter case and passes it on with the caller's
     * casing.
     */
    @Path("/powersave")
    @PUT
    @Produces("application/json")
    public Response setPowerSaveMode(@QueryParam("mode") String mode, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("[Start] Set Powersave Mode\t: " + mode);

        JSONObject json = new JSONObject();
        try {
            if (mode == null || (!mode.equalsIgnoreCase("ON") && !mode.equalsIgnoreCase("OFF"))) {

                json.put("result", "-603340");

                setJsonContentLength(request, response, json);

                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }

            AllSharePlayClient.setPowerSaveMode(mode);

            json.put("result", "SUCCESS");

        } catch (JSONException e) {
            logger.error(e.getMessage());
        }

        return Response.ok(json, "application/json").build();
    }

    /**
     * PUT /logInfo switches between NOLOG and INFO logging. It flips DebugLog at once and rewrites
     * the log4j properties file only while the agent is capturing logs.
     */
    @Path("/logInfo")
    @PUT
    public Response log(JSONObject data) {

        FileInputStream fs = null;
        FileOutputStream fo = null;
        try {
            logger.info("PUT /device/logInfo (start)");

            // The stored level number is read before any change, so the rewrite below happens only
            // when the level number changes.
            int tempLogLevel = PlayerSettings.logLevel;

            if (!data.has("logLevel")) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // The value is uppercased, so "debug" and "DEBUG" are the same. DEBUG uses the same
            // settings and number as INFO, so switching between them never rewrites the file.
            String logLevel = data.getString("logLevel").toUpperCase();
            String logLevelFileSetting = "";
            String logLevelDBSetting = "";
            String logLevelMetaSetting = "";

            int curLogLevel = 0;
            if (logLevel.equals("NOLOG")) {
                logLevelFileSetting = "error, stdout, R";
                logLevelDBSetting = "error, stdout, DB";
                logLevelMetaSetting = "error, stdout, Meta";
                curLogLevel = 2;//logLevel is error
                DebugLog.enabled = false;
            } else if (logLevel.equals("INFO")) {
                logLevelFileSetting = "info, stdout, R";
                logLevelDBSetting = "info, stdout, DB";
                logLevelMetaSetting = "info, stdout, Meta";
                curLogLevel = 4;//logLevel is info
                DebugLog.enabled = true;
            } else if (logLevel.equals("DEBUG")) {
                logLevelFileSetting = "info, stdout, R";
                logLevelDBSetting = "info, stdout, DB";
                logLevelMetaSetting = "info, stdout, Meta";
                curLogLevel = 4;//logLevel is info
                DebugLog.enabled = true;
            } else {
                // Unknown levels get 200 with "INVALID", and nothing changes.
                JSONObject json = new JSONObject();
                json.put("result", "INVALID");
                return Response.ok(json, "application/json").build();
            }

            logger.info("logLevel = " + logLevelFileSetting);

            //if test. don't change log4j setting.
            boolean isTest = Boolean.parseBoolean(System.getProperty("isTest"));

            //check capture status
            JSONObject obj = ActionClient.send("IS_LOGCAPTURE", "Empty");
            // The agent's IS_LOGCAPTURE reply must be "OK" for the file to be touched. The isTest
            // system property also blocks the rewrite, but DebugLog.enabled has already changed
            // either way.
            boolean lstCapture = false;
            if (obj != null && obj.getString("result").equalsIgnoreCase("OK")) {
                lstCapture = true;
            }

            if (!isTest && lstCapture) {
                // Example: stored 4, request NOLOG gives 2, so rootCategory and the db and meta
                // loggers become "error, stdout, …" and 2 is stored; asking NOLOG again finds 2
                // equal 2 and skips the write.
                if (tempLogLevel != curLogLevel) {
                    Properties log4j = new Properties();

                    // The whole properties file is loaded and stored back, so other keys survive;
                    // the comment line is written empty.
                    fs = new FileInputStream(PlayerSettings.log4jConfigPath);
                    log4j.load(fs);
                    fs.close();

                    log4j.setProperty("log4j.rootCategory", logLevelFileSetting);
                    log4j.setProperty("log4j.logger.db", logLevelDBSetting);
                    log4j.setProperty("log4j.logger.meta", logLevelMetaSetting);

                    fo = new FileOutputStream(PlayerSettings.log4jConfigPath);
                    log4j.store(fo, "");
                    fo.close();
                    PlayerSettings.logLevel = curLogLevel;
                }
            }

            JSONObject json = new JSONObject();
            json.put("result", "SUCCESS");

            return Response.ok(json, "application/json").build();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // The finally block closes both streams again in case an exception left them open;
            // closing an already closed file stream is harmless.
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (Exception ee) {
                logger.error(ee.getMessage());
            }

            try {
                if (fo != null) {
                    fo.close();
                }
            } catch (Exception ee) {
                logger.error(ee.getMessage());
            }
            logger.info("PUT /device/logInfo (end)");
        }

        // Reached only after an exception, which answers 500 with no body.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    /**
     * GET /logInfo reports the root log4j logger's effective level. ERROR is named "NOLOG" to
     * match the PUT values, and other levels keep their log4j names, such as "INFO".
     */
    @Path("/logInfo")
    @GET
    @Produces("application/json")
    public Response logGET(@Context HttpServletResponse response, @Context HttpServletRequest request) {

        JSONObject json = new JSONObject();

        Level level = LogManager.getRootLogger().getEffectiveLevel();

        if (level.equals(Level.ERROR)) {
            json.put("logLevel", "NOLOG");
        } else {
            json.put("logLevel", level.toString());
        }

        setJsonContentLength(request, response, json);

        return Response.ok(json, "application/json").build();

    }

    /**
     * HEAD /stop resets the agent when the caller proves it knows this JVM's process id.
     */
    @Path("/stop")
    @HEAD
    public Response stop(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        final String user_pid = request.getHeader("user.pid");

        // The runtime name has the form "pid@host"; for "1234@pc" the text before "@" gives
        // "1234".
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String pid = runtime.getName();

        pid = pid.substring(0, pid.indexOf("@"));

        logger.info("/stop " + user_pid + " - " + pid);

        // A missing user.pid header, an empty pid or a different value gets 400. The comparison
        // ignores case, and only an exact value such as "1234" continues.
        if (!(user_pid != null && pid != null && !pid.isEmpty()) || !user_pid.equalsIgnoreCase(pid)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // The reset runs on a daemon thread named "shutdown", so the 200 reply can be sent before
        // the delayed reset.
        Thread stopTask = new Thread(new DelayedResetTask());
        stopTask.setDaemon(true);
        stopTask.setName("shutdown");
        stopTask.start();

        return Response.ok().build();

    }

    @Path("/folderTraverseAllowed")
    @GET
    public Response getFolderTraverseAllowed(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("/device/getFolderTraverseAllowed (start)");
        String groupId = AllSharePlayClient.getGroupId(request);

        JSONObject json = new JSONObject();
        // Reports the folder-traversal mode stored for the caller's group.
        json.put("folderTraversalMode", AllSharePlayClient.getFolderTraversalMode(groupId));

        logger.info("/device/getFolderTraverseAllowed (end)");
        return Response.ok(json, "application/json").build();
    }

    @Path("/folderTraverseAllowed")
    @PUT
    public Response setFolderTraverseAllowed(@QueryParam("mode") String mode, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("/device/setFolderTraverseAllowed (start) : " + mode);
        String groupId = AllSharePlayClient.getGroupId(request);

        JSONObject json = new JSONObject();

        try {
            // Only ON or OFF, in any letter case, are stored; other values get 400 with the same
            // code that /powersave uses.
            if (mode == null || (!mode.equalsIgnoreCase("ON") && !mode.equalsIgnoreCase("OFF"))) {
                json.put("result", "-603340");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }

            AllSharePlayClient.setFolderTraverseAllowed(mode, groupId);
            json.put("result", "OK");

        } catch (JSONException e) {
            logger.error(e.getMessage());
        }

        logger.info("/device/setFolderTraverseAllowed (end)");
        return Response.ok(json, "application/json").build();
    }

    /**
     * PUT /shutdown powers off the PC after the given number of seconds, unless no user is signed
     * in for the group, transfers are active, or too many Windows sessions are open.
     */
    @Path("/shutdown")
    @PUT
    public Response shutdown(@DefaultValue("2") @QueryParam("seconds") int seconds, @DefaultValue("false") @QueryParam("forceShutdown") Boolean forceShutdown, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.error("/device/shutdown (start)");
        logger.error("/device/shutdown seconds = " + seconds);
        logger.error("/device/shutdown forceShutdown = " + forceShutdown);

        final String groupId = AllSharePlayClient.getGroupId(request);
        final String sessionKey = AllSharePlayClient.getSessionKey(groupId);

        // A missing session key for the group means no signed-in user, which gets 401.
        if (sessionKey == null || sessionKey.isEmpty()) {

            logger.error("/device/shutdown -th Not logged in");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        JSONObject json = new JSONObject();

        // A negative seconds value skips both transfer checks.
        if(seconds >= 0) {

            // A busy state from the client refuses shutdown first; the per-account counts are
            // checked only when it reports idle.
            if (!AllSharePlayClient.isTransferIdle()) {

                logger.error("/device/shutdown - While file transfer/play is in progress");

                json.put("result", "-6B3301");
                return Response.ok(json, "application/json").build();
            } else {

                try {

                    // Every account id is checked, and any active transfer refuses with -6B3301.
                    // An IOException while listing accounts is only logged, and the shutdown goes
                    // ahead.
                    ArrayList<String> ids = accountStore.getAccountIds();

                    for (String id : ids) {
                        long callInProgress = TransferMonitor.getActiveTransferCount(id);

                        if(callInProgress > 0) {

                            logger.error("/device/shutdown - While file transfer is in progress");
                            json.put("result", "-6B3301");
                            return Response.ok(json, "application/json").build();
                        }
                    }
                } catch (IOException e) {

                    logger.error(e.getMessage(), e);
                }
            }
        }

        if(OS.getType() == OS.OSType.Windows) {
            // Refuse to shut down unless the number of logged-in user lines is 1 or 2
            String command = "cmd /c \"query user | findstr /R /N \"^\" | find /C \":\"\"";
            Process process = null;
            logger.error("/device/shutdown - cmd execute!!");
            try {

                // The command numbers each line of the "query user" output and counts the numbered
                // lines. A header plus one session gives 2 and is allowed; two sessions give 3 and
                // are refused with -6B3303.
                process = Runtime.getRuntime().exec(command);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                int nLine;
                String line = "";
                logger.error("/device/shutdown - readLine start");
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        logger.error("/device/shutdown - line.isEmpty() => " + line.isEmpty());
                        continue;
                    }

                    // Non-numeric output throws NumberFormatException, which the general catch
                    // logs before the shutdown continues.
                    nLine = Integer.parseInt(line);
                    logger.error("/device/shutdown - nLine => " + nLine);

                    if (nLine == 0 || nLine > 2) {

                        json.put("result", "-6B3303");
                        return Response.ok(json, "application/json").build();
                    }
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                // The process's three streams are closed so their handles are released; errors
                // while closing are ignored.
                try {
                    logger.error("/device/shutdown - do finally");
                    if (process != null) {
                        process.getInputStream().close();
                        process.getOutputStream().close();
                        process.getErrorStream().close();
                    }
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        // Reached on other systems, and on Windows when the count was 1 or 2 or could not be read.
        // The thread gets the force flag and the delay, and OK is returned before it runs.
        Thread stopTask = new Thread(new ShutdownTask(forceShutdown, seconds));
        stopTask.setDaemon(true);
        stopTask.start();

        json.put("result", "OK");

        logger.error("/device/shutdown (end)");
        return Response.ok(json, "application/json").build();
    }

    @Path("/type")
    @GET
    public Response getPCType(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("getPCType (start)");
        JSONObject json = new JSONObject();
        json.put("value", AllSharePlayClient.getPcType());
        logger.info("getPCType (end)");
        return Response.ok(json, "application/json").build();
    }

    @Path("/type")
    @PUT
    public Response setPCType(@DefaultValue("false") @QueryParam("spc") boolean spc, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("setPCType (start) : " + spc);
        // The spc flag is passed straight to the client; the reply is SUCCESS no matter what the
        // client does with it.
        AllSharePlayClient.setPcType(spc);

        JSONObject json = new JSONObject();

        try {


            json.put("result", "SUCCESS");

        } catch (JSONException e) {
            logger.error(e.getMessage());
        }

        logger.info("setPCType (end)");
        return Response.ok(json, "application/json").build();
    }

    @Path("/loginStatus")
    @GET
    public Response getLoginStatus() {

        logger.debug("GET:/device/loginStatus (start)");
        JSONObject json = new JSONObject();

        json.put("loginStatus", AllSharePlayClient.getLoginStatus());

        logger.debug("GET:/device/loginStatus (end)");
        return Response.ok(json, "application/json").build();
    }

    @Path("/loginAccount")
    @GET
    public Response getCurUser() {
        JSONObject json = new JSONObject();

        json.put("account", AllSharePlayClient.getUserId());

        return Response.ok(json, "application/json").build();
    }

    /**
     * Returns the local peer id and the four server addresses the client has configured.
     */
    @Path("/connectionInfo")
    @GET
    public Response getConnectionInfo(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject json = new JSONObject();

        json.put("peerId", AllSharePlayClient.getLocalPeerId());
        json.put("StorageGateway", AllSharePlayClient.getStorageGateway());
        json.put("CodecServer", AllSharePlayClient.getCodecServer());
        json.put("VersionServer", AllSharePlayClient.getVersionServer());
        json.put("UserPortal", AllSharePlayClient.getUserPortal());

        return Response.ok(json, "application/json").build();
    }

    @Path("/updatePopupVisible")
    @GET
    public Response getUpdatePopupVisible(@QueryParam("millisec") long millisec, @Context HttpServletRequest request, @Context HttpServletResponse response) {

        final String guid = AllSharePlayClient.getGroupId(request);

        JSONObject json = new JSONObject();

        // The client decides visibility from the given millisecond time and the group id.
        json.put("visible", AllSharePlayClient.isUpdatePopupVisible(millisec, guid));

        return Response.ok(json, "application/json").build();
    }

    @Path("/updatePopupVisible")
    @PUT
    public Response setUpdatePopupVisible(@QueryParam("millisec") long millisec, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        final String guid = AllSharePlayClient.getGroupId(request);
        JSONObject json = new JSONObject();
        // Stores the given millisecond time for the group; the reply is an empty object.
        AllSharePlayClient.setUpdatePopupVisible(millisec, guid);

        return Response.ok(json, "application/json").build();
    }

    /**
     * PUT /setAgentPort points ActionClient at the tray agent's port and seeds the admin cache for
     * the reported Windows user.
     */
    @Path("/setAgentPort")
    @PUT
    public Response setAgentPort(@QueryParam("port") int port, @QueryParam("currentUserName") String currentWindowsUserName, @Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.info("PUT:/device/setAgentPort (start)");

        JSONObject json = new JSONObject();
        ActionClient.setPort(port);
        json.put("result", "OK");

        // An existing cache entry is left as it is, so the first value computed for a user name
        // stays until something replaces it.
        if(!PlayerSettings.adminUsers.containsKey(currentWindowsUserName)) {

            boolean isAdmin = PlayerSettings.isAdmin(currentWindowsUserName);
            PlayerSettings.adminUsers.put(currentWindowsUserName, isAdmin);

            logger.info("+setAgentPort : setting current Windows user name and privilege. winUserName : " + currentWindowsUserName + ", isAdmin : " + isAdmin);
        }

        logger.info("PUT:/device/setAgentPort (end)");
        return Response.ok(json, "application/json").build();
    }

    @Path("/remotewakeup")
    @GET
    public Response getRemoteWakeup(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("/device/remotewakeup (start)");
        JSONObject json = new JSONObject();
        json.put("remoteWakeupMode", AllSharePlayClient.getRemoteWakeupMode());

        logger.info("/device/remotewakeup (end)");
        return Response.ok(json, "application/json").build();
    }

    /**
     * PUT /remotewakeup turns remote wakeup ON or OFF. It first tries to register this device with
     * the wakeup service under the account in the GUID header, then maps the client's numeric
     * status to a result code.
     */
    @Path("/remotewakeup")
    @PUT
    public Response setRemoteWakeup(@QueryParam("mode") String mode, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("/device/remotewakeup (start) : " + mode);
        JSONObject json = new JSONObject();
        try {

            // An inactive wakeup client answers 503 before the mode is even checked.
            if (!sppWakeup.isActive()) {

                json.put("result", "-6A3302");

                setJsonContentLength(request, response, json);

                return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, json, "application/json").build();
            }

            if (mode == null || (!mode.equalsIgnoreCase("ON") && !mode.equalsIgnoreCase("OFF"))) {

                json.put("result", "-6A3301");

                setJsonContentLength(request, response, json);

                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
            }

            try {
                if (sppWakeup.isActive()) {
                    String guid = request.getHeader("GUID");

                    // The account is looked up by the raw GUID header, while register below
                    // receives the group id from getGroupId.
                    JSONObject account = accountStore.getAccount(guid);

                    // Registration needs both UserPortal and token; the non-short-circuit &
                    // evaluates both isNull calls.
                    if (!account.isNull("UserPortal") & !account.isNull("token")) {
                        String groupId = AllSharePlayClient.getGroupId(request);
                        String service = "idm"; // osp2
                        // The service name stays "idm" unless authType is 0 or 2, which selects
                        // "osp2".
                        if (!account.isNull("authType")) {
                            int authType = account.getInt("authType");
                            if (authType == 0 || authType == 2) {
                                service = "osp2";
                            }
                        }
                        // The device is registered as "MAC:" plus the regular MAC; a failure here
                        // is only logged, and the mode change still goes ahead.
                        sppWakeup.register(account.getString("UserPortal"),
                                "MAC:" + MacAddressManager.getMacAddress(),
                                account.getString("token"),
                                groupId,
                                service);
                    }
                }

            }catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            final int mCode = AllSharePlayClient.setRemoteWakeupMode(mode);

            logger.error("/device/remotewakeup setRemoteWakeup result: " + mCode);
            // Code 1000 is success. Each other listed code maps to one result string, for example
            // 4003 gives -6A3310, and any unlisted code gives -6A3316, always with 503.
            if (mCode != 1000) {

                JSONObject err = new JSONObject();
                switch (mCode) {
                    case 2001: {
                        err.put("result", "-6A3304");
                        break;
                    }

                    case 2002: {
                        err.put("result", "-6A3305");
                        break;
                    }

                    case 2000: {
                        err.put("result", "-6A3303");
                        break;
                    }

                    case 3000: {
                        err.put("result", "-6A3306");
                        break;
                    }

                    case 4000: {
                        err.put("result", "-6A3307");
                        break;
                    }

                    case 4001: {
                        err.put("result", "-6A3308");
                        break;
                    }

                    case 4002: {
                        err.put("result", "-6A3309");
                        break;
                    }

                    case 4003: {
                        err.put("result", "-6A3310");
                        break;
                    }

                    case 4004: {
                        err.put("result", "-6A3311");
                        break;
                    }

                    case 4005: {
                        err.put("result", "-6A3312");
                        break;
                    }

                    case 4006: {
                        err.put("result", "-6A3313");
                        break;
                    }

                    case 4007: {
                        err.put("result", "-6A3314");
                        break;
                    }

                    case 4008: {
                        err.put("result", "-6A3315");
                        break;
                    }

                    default: {
                        err.put("result", "-6A3316");
                        break;
                    }
                }

                return ErrorResponse.create(Response.Status.SERVICE_UNAVAILABLE, err, "application/json").build();
            } else {
                // On success the wakeup registration id is added next to the OK result.
                json.put("RegistrationID", sppWakeup.getRegistrationId());
            }
        } catch (JSONException e) {
            logger.error(e.getMessage());
        }

        // A JSONException anywhere above is only logged, and the reply still says OK.
        json.put("result", "OK");

        logger.info("/device/remotewakeup (end)");
        return Response.ok(json, "application/json").build();
    }

    @Path("/codecEnable")
    @PUT
    public Response setCodecEnable(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        logger.error("PUT:/device/codecEnable (start)");
        JSONObject json = new JSONObject();

        // Refreshes the codec status and resets the agent connection; the status value is
        // discarded and the reply is OK whenever both calls complete.
        CodecHelper.getCodecStatus(true);
        ActionClient.reset();

        json.put("result", "OK");

        logger.error("PUT:/device/codecEnable (end)");
        return Response.ok(json, "application/json").build();
    }

    /**
     * PUT /signOut signs a user out in the background and answers OK at once.
     */
    @Path("/signOut")
    @PUT
    public Response setSignOut(@QueryParam("UserID") String userId, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("PUT:/device/signOut (start)");
        String guid = AllSharePlayClient.resolveUserId(userId);

        JSONObject account = accountStore.getAccount(guid);
        // An account whose authType equals 2 is signed out by the OSP2 path; a missing authType
        // means false.
        boolean isOSP2 = account.has("authType") && (account.getInt("authType") == 2);
        Thread stopTask = new Thread(new SignOutTask(isOSP2, account, guid));
        stopTask.setName("signOut");
        stopTask.setDaemon(true);
        stopTask.start();

        JSONObject json = new JSONObject();
        json.put("result", "OK");
        setJsonContentLength(request, response, json);

        logger.info("PUT:/device/signOut (end)");

        return Response.ok(json, "application/json").build();
    }

    /**
     * POST /deviceList stores the posted device list for a group and then drops media records for
     * registered devices not among the ids getMissingIds picks out. The method is synchronized on
     * this resource object.
     */
    @Path("/deviceList")
    @POST
    public synchronized Response deleteUnregistedDeviceMedia(JSONObject data, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        logger.info("POST:/device/deviceList (start)");
        final String guid = request.getHeader("GUID");
        if (guid == null || guid.isEmpty()) {
            logger.error("#[extractGroupId] group Id is null");

            return Response.status(Response.Status.BAD_REQUEST).build();
        } else {
            // The GUID header must be exactly 10 characters; any other length, or a missing
            // header, gets a bare 400.
            if (guid.length() != 10) {//groupId length check
                logger.error("#[extractGroupId] group Id is invalid length - " + guid.length() + ", " + guid);
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        }

        response.setCharacterEncoding("UTF-8");
        // The list is stored before the database lookup, so it is saved even when the group has no
        // database instance.
        MediaDatabase.updateDeviceList(guid, data);


        MediaDatabase mediaDatabase = MediaDatabase.getInstance(guid);
        if (mediaDatabase != null) {
            logger.error("deviceList : " + data);

            ArrayList<String> targetIds = mediaDatabase.getMissingIds(data);
            ArrayList<String> registeredIds = mediaDatabase.getDeviceIds();

            // Example: registered [A, B, C] with targetIds [A] leaves [B, C], and each is removed.
            registeredIds.removeAll(targetIds);


            for (String id : registeredIds) {

                MediaDatabase.getInstance(guid).removeDevice(id);
            }
        }

        logger.info("POST:/device/deviceList (end)");
        return Response.ok().build();
    }

    /**
     * The start and end capture markers are logged at error level, so they appear even when
     * logging is set to NOLOG, which keeps error output.
     */
    @Path("/logCaptureStart")
    @PUT
    public Response setLogCaptureStart(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        JSONObject json = new JSONObject();
        logger.error("==================== Log Capture Start ====================");

        return Response.ok(json, "application/json").build();
    }

    @Path("/logCaptureEND")
    @PUT
    public Response setLogCaptureEnd(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        JSONObject json = new JSONObject();
        logger.error("==================== Log Capture END ====================");

        return Response.ok(json, "application/json").build();
    }

    /**
     * Sets Content-Length only when the request asks for Connection: close. The value is the
     * character count of the JSON rendered with two-space indentation. Callers run this after
     * filling the object, and any failure is just logged.
     */
    public static void setJsonContentLength(HttpServletRequest request, HttpServletResponse response, JSONObject jsonResponse) {
        try {

            String connection = request.getHeader("Connection");
            if (connection != null && connection.equalsIgnoreCase("close")) {// set Content-Length only when the connection will be closed
                response.setContentLength(jsonResponse.toString(2).length());
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Creates one folder named dirname inside loc and answers with the status the mkdir endpoints
     * return.
     */
    private static Response createFolder(String loc, String dirname, HttpServletRequest request, HttpServletResponse response) {
        File target = new File(loc, dirname);

        // An existing folder is not an error: it answers 200 with -605352. An existing file of
        // that name answers 400 with -605353.
        if (target.exists()) {
            if (target.isDirectory()) {
                JSONObject json = new JSONObject();

                json.put("result", "-605352");
                setJsonContentLength(request, response, json);
                return Response.ok(json, "application/json").build();
            } else {
                logger.error(dirname + " is filename");

                JSONObject json = new JSONObject();

                json.put("result", "-605353");
                setJsonContentLength(request, response, json);
                return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();

            }
        }

        // mkdir creates only the last level, so a missing loc or a dirname such as "b\c" whose
        // parent "b" does not exist returns false and gives -605354.
        boolean result = target.mkdir();
        if (!result) {
            logger.error("Fail to create folder");
            JSONObject json = new JSONObject();

            json.put("result", "-605354");
            setJsonContentLength(request, response, json);
            return ErrorResponse.create(Response.Status.BAD_REQUEST, json, "application/json").build();
        }

        JSONObject json = new JSONObject();
        setJsonContentLength(request, response, json);
        json.put("result", "OK");

        logger.info("/files/mkdir (end)");
        return Response.ok(json, "application/json").build();
    }

    // Rethrows any throwable unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and T becomes RuntimeException at call sites, so checked
        // exceptions pass without a throws clause. Callers write "throw sneakyThrow(t)" so that
        // their method visibly ends there.
        throw (T) thrown;
    }

}

/*
 * Serves the /folders REST resource, which reads and writes the save folders and shared folders of
 * the group that sent the request. GET loads the stored folder JSON and fills the document and
 * file save paths from the shared default folder. POST checks the submitted JSON in order and
 * stops with BAD_REQUEST and a result code at the first failed check. It then rewrites paths on
 * macOS, checks folder access for non-admin Windows users, and stores the result through
 * makeSaveFolders and saveFolders. Finally it compares the old and new folder lists to update
 * MediaDatabase and starts background threads; the request's groupId keys every client and
 * database call.
 */
package pcloud.device.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.action.ActionClient;
import link.util.agent.UserPathResolver;
import link.util.http.ErrorResponse;
import link.util.system.PlayerSettings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pcloud.core.client.AllSharePlayClient;
import pcloud.db.MediaDatabase;
import sconnect.system.OS;
import sconnect.system.OS.OSType;

@Path("/folders")
public class FolderService {

	static Logger logger = LoggerFactory.getLogger(FolderService.class);

	/**
	 * Body sent through ErrorResponse.of when JSON handling or any other step in a handler throws.
	 */
	public static final String ERROR = "{\"result\":\"Error\"}";

	/**
	 * Returns the group's stored folder settings, with the document and file save paths taken from
	 * the shared default folder when one is set. For example, a defaultfolder of D:\Share on
	 * Windows gives document D:\Share\Documents and file D:\Share. When defaultfolder is present
	 * but savefolders is missing, getJSONObject throws, and the caller gets ERROR instead.
	 */
	@GET
	@Path("/get")
	public Response getFolders(@Context HttpServletRequest servletRequest) {
		logger.info("/device/folers/get (start)");

		// The group id taken from the request selects which stored settings every later
		// AllSharePlayClient call reads or writes.
		String groupId = AllSharePlayClient.getGroupId(servletRequest);
		boolean isFolderChanged = false;
		try {
			// The changed flag only decides the log line; the response is built the same way
			// either way.
			if (isFolderChanged = AllSharePlayClient.isSharedFolderChanged(groupId))
				logger.info("Folder has been changed, so default directory has been used");

			// Parsing the string form gives a new JSONObject, so the put calls below change this
			// object and not the one getFolders returned.
			String folderJson = AllSharePlayClient.getFolders(groupId).toString();
			JSONObject folders = new JSONObject(folderJson);

			String path = null;
			String file = null;
			// Each level is tested with isNull before descending, because getJSONObject or
			// getString on a missing key throws JSONException.
			if (!folders.isNull("folders")
					&& !folders.getJSONObject("folders").isNull("sharedfolders")
					&& !folders.getJSONObject("folders").getJSONObject("sharedfolders").isNull("defaultfolder")) {
				path = folders.getJSONObject("folders").getJSONObject("sharedfolders").getString("defaultfolder");
				file = path + File.separator + "Documents";
				// These puts overwrite whatever document and file paths were stored, so a client
				// always sees paths derived from the current default folder.
				folders.getJSONObject("folders").getJSONObject("savefolders").put("document", file);
				folders.getJSONObject("folders").getJSONObject("savefolders").put("file", path);
			}

			logger.info("/device/folers/get (end)");
			return Response.ok(folders.toString(), MediaType.APPLICATION_JSON).build();
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
			return ErrorResponse.of(ERROR, MediaType.APPLICATION_JSON).build();
		}
	}

	/**
	 * Validates, stores and applies a new folder configuration sent as JSON in s. Persistence
	 * happens only after every check passes, and the database update and background threads run
	 * only after a successful save. Each rejection returns its own result code so the client can
	 * tell which check failed.
	 */
	@Path("/set")
	@Consumes(MediaType.APPLICATION_JSON)
	@POST
	public Response setFolders(String s, @Context HttpServletRequest servletRequest) {
		logger.info("/device/folers/set (start)");
		String groupId = AllSharePlayClient.getGroupId(servletRequest);
		boolean isFolderChanged = false;
		// Listed once and reused by both root-drive checks below; on Windows each root prints like
		// C:\, on Unix-like systems as /.
		File[] rootDirs = File.listRoots();
		try {
			String userDeviceName = null;
			JSONObject json = new JSONObject(s);

			boolean isLoggedIn = true;
			// A null user device name counts as logged off, and the request is rejected before the
			// body is examined.
			if ((userDeviceName = AllSharePlayClient.getUserDeviceName()) == null) {
				isLoggedIn = false;
			}
			if (!isLoggedIn) {
				logger.error("Device status log-off..");
				return ErrorResponse.of(ERROR, MediaType.APPLICATION_JSON).build();
			}

			if (isFolderChanged = AllSharePlayClient.isSharedFolderChanged(groupId))
				logger.info("Folder has been changed, so default directory has been used");

			// The checks go from the outer key inward (folders, then savefolders, then its four
			// entries), each with its own result code.
			if (json.isNull("folders")) {
				JSONObject result = new JSONObject();
				result.put("result", "-60D323");
				return ErrorResponse.create(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}
			if (json.getJSONObject("folders").isNull("savefolders")) {
				JSONObject result = new JSONObject();
				result.put("result", "-60D322");
				return ErrorResponse.create(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}
			if (json.getJSONObject("folders").getJSONObject("savefolders").isNull("video")
					|| json.getJSONObject("folders").getJSONObject("savefolders").isNull("music")
					|| json.getJSONObject("folders").getJSONObject("savefolders").isNull("photo")
					|| json.getJSONObject("folders").getJSONObject("savefolders").isNull("document")) {
				JSONObject result = new JSONObject();
				result.put("result", "-60D321");
				return ErrorResponse.create(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}

			// The document entry is moved to the key file, so everything after this, including
			// storage, uses file. For example, {document: X} becomes {file: X}.
			String document = json.getJSONObject("folders").getJSONObject("savefolders").getString("document");
			json.getJSONObject("folders").getJSONObject("savefolders").put("file", document);
			json.getJSONObject("folders").getJSONObject("savefolders").remove("document");

			logger.debug("All paramters are ok..");

			// The default-folder rules apply only when sharedfolders is present; without it the
			// method goes straight to the save-folder checks.
			if (!json.getJSONObject("folders").isNull("sharedfolders")) {
				if (json.getJSONObject("folders").getJSONObject("sharedfolders").isNull("defaultfolder")) {
					boolean samsungLink = false;
					// The X-Source header values HomeSync and SamsungLink pick the branch that
					// builds a default folder instead of rejecting its absence.
					String userAgent = servletRequest.getHeader("X-Source");

					if (userAgent != null
							&& (userAgent.equals("HomeSync") || userAgent.equals("SamsungLink"))) {
						samsungLink = true;
					}

					// Rebuilds sharedfolders with each folder entry copied as a string and a
					// generated default folder. For example, a base path /home/u and a device name
					// TV give /home/u/Samsung Link/TV.
					if (samsungLink) {
						JSONObject sharedFolders = new JSONObject();
						JSONArray folders = new JSONArray();
						String deviceName = AllSharePlayClient.getDeviceName(groupId);
						JSONObject saveFolders = json.getJSONObject("folders").getJSONObject("savefolders");

						if (!json.getJSONObject("folders").isNull("sharedfolders")) {

							sharedFolders = json.getJSONObject("folders").getJSONObject("sharedfolders");

							if (!sharedFolders.isNull("folder"))
								folders = sharedFolders.getJSONArray("folder");
						}

						JSONArray dimmFolderArray = new JSONArray();

						for (int i = 0; i < folders.length(); i++) {
							dimmFolderArray.put(folders.getString(i));
						}
						sharedFolders.put("folder", dimmFolderArray);
						String defaultfolder = UserPathResolver.forDevice(deviceName).getBasePath()
								+ File.separator + "Samsung Link" + File.separator
								+ deviceName;
						sharedFolders.put("defaultfolder", defaultfolder);

						// A fresh folders object holding only savefolders and sharedfolders
						// replaces the submitted one, so any other keys under folders are dropped.
						JSONObject folders2 = new JSONObject();
						folders2.put("savefolders", saveFolders);
						folders2.put("sharedfolders", sharedFolders);
						json.put("folders", folders2);
						json.getJSONObject("folders").getJSONObject("sharedfolders")
								.getString("defaultfolder");
					} else {
						// Other clients must supply defaultfolder; without it, or with only
						// blanks, the request fails with -60D325 or -60D324.
						if (!json.getJSONObject("folders").isNull("sharedfolders")) {
							if (json.getJSONObject("folders").getJSONObject("sharedfolders").isNull("defaultfolder")) {
								logger.error("DefaultFolder is null");
								JSONObject result = new JSONObject();
								result.put("result", "-60D325");
								return ErrorResponse.create(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON)
										.build();
							}
							String path = json.getJSONObject("folders").getJSONObject("sharedfolders")
									.getString("defaultfolder");
							if (path == null || path.trim().isEmpty()) {
								logger.error("DefaultFolder is null or empty ");
								JSONObject result = new JSONObject();
								result.put("result", "-60D324");
								return ErrorResponse.create(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON)
										.build();
							}
						}
					}

				} else {
					logger.debug("defaultfolder paramter is ok..");
					// Rejects a default folder equal to a bare drive, compared case-insensitively
					// with the first two characters of each root. For example, root C:\ gives C:,
					// so c: fails with -70D324 while C:\Share passes; the root / is skipped
					// because its length is 1.
					String path = json.getJSONObject("folders").getJSONObject("sharedfolders").getString("defaultfolder");
					if (rootDirs != null) {
						for (int i = 0; i < rootDirs.length; i++) {
							String popup_root = rootDirs[i].toString();
							if (popup_root != null && popup_root.length() > 1) {
								if (path.equalsIgnoreCase(rootDirs[i].toString().substring(0, 2))) {
									logger.error("DefaultFolder is root drive.");
									JSONObject result = new JSONObject();
									result.put("result", "-70D324");
									return ErrorResponse.create(Status.BAD_REQUEST, result,
											MediaType.APPLICATION_JSON).build();
								}
							}
						}
					}
				}
			}

			// On macOS all four save paths get forward slashes, and in the video path every
			// occurrence of Videos becomes Movies. For example, ~\Videos\Clips becomes
			// ~/Movies/Clips.
			if (OS.getType() == OSType.MAC_OS_X) {
				String video = json.getJSONObject("folders")
						.getJSONObject("savefolders")
						.getString("video")
						.replace("\\", "/").replace("Videos", "Movies");
				String music = json.getJSONObject("folders").getJSONObject("savefolders").getString("music")
						.replace("\\", "/");
				String photo = json.getJSONObject("folders").getJSONObject("savefolders").getString("photo")
						.replace("\\", "/");
				String file = json.getJSONObject("folders").getJSONObject("savefolders").getString("file")
						.replace("\\", "/");
				json.getJSONObject("folders").getJSONObject("savefolders").put("video", video);
				json.getJSONObject("folders").getJSONObject("savefolders").put("music", music);
				json.getJSONObject("folders").getJSONObject("savefolders").put("photo", photo);
				json.getJSONObject("folders").getJSONObject("savefolders").put("file", file);
			}

			JSONObject saveFolders = json.getJSONObject("folders").getJSONObject("savefolders");
			if (!json.getJSONObject("folders").isNull("sharedfolders"))
				json.getJSONObject("folders").getJSONObject("sharedfolders")
						.getString("defaultfolder");
			String video = saveFolders.getString("video");
			String music = saveFolders.getString("music");
			String photo = saveFolders.getString("photo");
			String file = saveFolders.getString("file");
			// All four save paths must hold non-blank text, or the request fails with -60D326.
			if (video == null || video.trim().isEmpty() || music == null || music.trim().isEmpty() ||
					photo == null || photo.trim().isEmpty() || file == null || file.trim().isEmpty()) {
				logger.error("Saved Folders are null or empty ");
				JSONObject result = new JSONObject();
				result.put("result", "-60D326");
				return ErrorResponse.create(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
			}
			// New list for the later comparison, in this order: video, music, photo, file, then
			// the default folder, then the shared folders.
			JSONArray savedFolders = new JSONArray();
			savedFolders.put(video);
			savedFolders.put(music);
			savedFolders.put(photo);
			savedFolders.put(file);
			if (!json.getJSONObject("folders").isNull("sharedfolders")) {
				if (!json.getJSONObject("folders").getJSONObject("sharedfolders").isNull("defaultfolder")) {
					String path = json.getJSONObject("folders")
							.getJSONObject("sharedfolders")
							.getString("defaultfolder");
					savedFolders.put(path);
				}
			}

			// Each non-empty shared folder faces the same bare-drive test as the default folder
			// and is appended to the new list if it passes.
			if (!json.getJSONObject("folders").isNull("sharedfolders")) {
				if (!json.getJSONObject("folders").getJSONObject("sharedfolders").isNull("folder")) {
					JSONArray shared_folders = json.getJSONObject("folders").getJSONObject("sharedfolders")
							.getJSONArray("folder");
					for (int i = 0; i < shared_folders.length(); i++) {
						String path = shared_folders.getString(i);
						if (path != null && !path.isEmpty()) {
							if (rootDirs != null) {
								for (int j = 0; j < rootDirs.length; j++) {
									String popup_root = rootDirs[j].toString();
									if (popup_root != null && popup_root.length() > 1) {
										if (path.equalsIgnoreCase(rootDirs[j].toString().substring(0, 2))) {
											logger.error("folder is root drive.");
											JSONObject result = new JSONObject();
											result.put("result", "-70D324");
											return ErrorResponse.create(Status.BAD_REQUEST, result,
													MediaType.APPLICATION_JSON).build();
										}
									}
								}
							}
							savedFolders.put(path);
						}
					}
				}
			}

			// Missing shared-folder directories are created here. mkdir makes only the last level
			// of the path, and its result is not checked, so the path is recorded anyway.
			if (!json.getJSONObject("folders").isNull("sharedfolders")) {
				if (!json.getJSONObject("folders").getJSONObject("sharedfolders").isNull("folder")) {
					JSONArray shared_folders = json.getJSONObject("folders").getJSONObject("sharedfolders")
							.getJSONArray("folder");
					for (int i = 0; i < shared_folders.length(); i++) {
						String path = shared_folders.getString(i);
						if (path != null && !path.isEmpty()) {
							File dir = new File(path);
							if (!dir.exists()) {
								dir.mkdir();
							}
							savedFolders.put(path);
						}
					}
				}
			}

			// The previous configuration is read before saving, in the same order as the new list.
			// It must hold video, music, photo and file save entries, or the JSONException reaches
			// the outer catch.
			JSONObject old_folders = AllSharePlayClient.getFolders(groupId);
			JSONObject oldSaveFolders = old_folders.getJSONObject("folders").getJSONObject("savefolders");
			String ovideo = oldSaveFolders.getString("video");
			String omusic = oldSaveFolders.getString("music");
			String ophoto = oldSaveFolders.getString("photo");
			String ofile = oldSaveFolders.getString("file");
			JSONArray oldSavedFolders = new JSONArray();
			oldSavedFolders.put(ovideo);
			oldSavedFolders.put(omusic);
			oldSavedFolders.put(ophoto);
			oldSavedFolders.put(ofile);

			if (!old_folders.getJSONObject("folders").isNull("sharedfolders")) {
				if (!old_folders.getJSONObject("folders").getJSONObject("sharedfolders").isNull("defaultfolder")) {
					String path = old_folders.getJSONObject("folders")
							.getJSONObject("sharedfolders")
							.getString("defaultfolder");
					oldSavedFolders.put(path);
				}
			}
			if (!old_folders.getJSONObject("folders").isNull("sharedfolders")) {
				if (!old_folders.getJSONObject("folders").getJSONObject("sharedfolders").isNull("folder")) {
					JSONArray oldSharedFolders = old_folders.getJSONObject("folders")
							.getJSONObject("sharedfolders")
							.getJSONArray("folder");
					for (int i = 0; i < oldSharedFolders.length(); i++) {
						String path = oldSharedFolders.getString(i);
						if (path != null && !path.isEmpty()) {
							oldSavedFolders.put(path);
						}
					}
				}
			}

			try {
				// With no device name for the group, the method returns 401 with no body, and
				// nothing is saved.
				String deviceName = null;
				if ((deviceName = AllSharePlayClient.getDeviceName(groupId)) == null
						|| deviceName.isEmpty()) {
					logger.info("/device/shutdown -th Not logged in");
					return Response.status(Status.UNAUTHORIZED)
							.build();
				}
				// A null reply or a result of ERROR raises a plain Exception. The inner catch
				// takes only JSONException, so this one reaches the outer catch and returns ERROR.
				ActionClient.init();
				JSONObject response = ActionClient.send(
						"WIN_USER_INFO", "WinUserInfo");
				boolean isSendFailed = false;

				if (response != null) {
					isSendFailed = response.getString("result").equalsIgnoreCase("ERROR");
				}

				if (response == null || isSendFailed) {
					throw new Exception("+ ASPAgentClient.sendtoTrayAgent Error");
				}

				String winUserName = response.getString("userName");
				logger.debug("################ userName ==>" + winUserName);
				boolean noAccessRightFolder = false;

				// On Windows, admin status is worked out once per user name and cached in
				// PlayerSettings.adminUsers; later calls read the cached value.
				if (OS.getType() == OSType.Windows) {

					boolean admin;
					if (!PlayerSettings.adminUsers.containsKey(winUserName)) {
						admin = PlayerSettings.isAdmin(winUserName);
						PlayerSettings.adminUsers.put(winUserName, admin);
						logger.info("Windows user changed. reset. " + "winUserName : "
								+ winUserName + ", isAdmin : " + admin);
					} else {
						admin = PlayerSettings.adminUsers.get(winUserName);
					}

					if (!admin) {

						// The default folder is cut from its first colon onward, so C:\Users
						// becomes :\Users. With no colon, indexOf gives -1, Math.max turns it into
						// 0, and the whole string is kept.
						String default_folder = json.getJSONObject("folders")
								.getJSONObject("sharedfolders")
								.getString("defaultfolder");
						int first_command_pos = default_folder.indexOf(":");
						String current_folder = default_folder.substring(
								Math.max(0, first_command_pos), default_folder.length());
						logger.debug("################ DEFAULT_FOLDER ==>" + default_folder
								+ "################ CURRENT_FOLDER ==>" + current_folder);

						double osVersion = OS.getOSVersion();

						// Above version 5.1 the profile root checked is Users, otherwise Documents
						// and Settings. Only an exact match or the bare C: is flagged, so
						// C:\Users\x passes.
						if (osVersion > 5.1) {
							if (default_folder.equals("C:")
									|| current_folder.equals(":" + File.separator + "Users")) {
								noAccessRightFolder = true;
							}
						} else {
							if (default_folder.equals("C:")
									|| current_folder.equals(":"
											+ File.separator
											+ "Documents and Settings")) {
								noAccessRightFolder = true;
							}
						}

						// shared_folder
						if (!noAccessRightFolder) {
							logger.debug("################ SHARED_FOLDERS ==>"
									+ json.getJSONObject("folders")
											.getString("sharedfolders")
											.toString());
							JSONObject jsonfolders = new JSONObject();
							JSONArray shared_folders = new JSONArray();

							if (!json.getJSONObject("folders").isNull("sharedfolders")) {

								jsonfolders = json.getJSONObject("folders").getJSONObject("sharedfolders");

								if (!jsonfolders.isNull("folder"))
									shared_folders = jsonfolders.getJSONArray("folder");
							}

							// Each shared folder goes through the same test, and any single match
							// sets the flag.
							for (int i = 0; i < shared_folders.length(); i++) {
								String shared_folder = shared_folders.getString(i);
								first_command_pos = shared_folder.indexOf(":");
								String shard_current_folder = shared_folder.substring(
										Math.max(0, first_command_pos), shared_folder.length());
								logger.debug("################ SHARED_FOLDER ==>" + shared_folder);

								if (osVersion > 5.1) {

									if (shared_folder.equals("C:")
											|| shard_current_folder.equals(":" + File.separator + "Users")) {
										noAccessRightFolder = true;
									}

								} else {

									if (shared_folder.equals("C:")
											|| shard_current_folder.equals(":"
													+ File.separator
													+ "Documents and Settings")) {
										noAccessRightFolder = true;
									}

								}
							}
						}
						logger.debug("################ RESULT_SHARED_FOLDERS ==>"
								+ json.getJSONObject("folders")
										.getString("sharedfolders")
										.toString());
						logger.debug("################ noAccess ==>" + noAccessRightFolder);
					}
				}

				// Non-admin Windows users cannot use C: or the profile root; the reply carries
				// both a result code and a detail code.
				if (noAccessRightFolder) {
					JSONObject noAccessJson = new JSONObject();
					noAccessJson.put("result", "-705342");
					noAccessJson.put("resultDetail", "-705343");
					return ErrorResponse.create(Status.BAD_REQUEST, noAccessJson, MediaType.APPLICATION_JSON).build();
				}

				AllSharePlayClient.getDeviceName(groupId);

				// When the save folders cannot be made, the request fails with -70D323 and the
				// settings are not stored.
				if (!AllSharePlayClient.makeSaveFolders(json)) {
					logger.error("Fail to make savefolder");
					JSONObject result = new JSONObject();
					result.put("result", "-70D323");
					return ErrorResponse.create(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
				}
				logger.error("[Set]Default folder : " + json.toString());

				AllSharePlayClient.saveFolders(json, groupId);

			} catch (JSONException e) {
				logger.error(e.getMessage(), e);
				return ErrorResponse.of(ERROR, MediaType.APPLICATION_JSON).build();
			}

			logger.info("folders/set : oldSharedFolders = " + oldSavedFolders);
			logger.info("folders/set : newSharedFolders = " + savedFolders);

			// The folder lists are compared only after a successful save, to find which folders
			// the media database must drop or scan.
			List<String> addedSharedFolders = new ArrayList<String>();
			List<String> deletedSharedFolders = new ArrayList<String>();

			addedSharedFolders.clear();
			deletedSharedFolders.clear();

			// An entry counts as added when no old entry matches it ignoring case. For example,
			// new D:\Music with old d:\music is not added.
			for (int i = 0; i < savedFolders.length(); i++) {
				String sharedFolder = savedFolders.getString(i);
				int j;
				for (j = 0; j < oldSavedFolders.length(); j++) {
					if (sharedFolder.equalsIgnoreCase(oldSavedFolders.getString(j)))
						break;
				}

				if (j >= oldSavedFolders.length()) {
					addedSharedFolders.add(sharedFolder);
				}
			}

			// An old entry counts as deleted only when no new entry equals it ignoring case and
			// none is a parent of it. For example, with new D:\Media, the old D:\Media\Photos is
			// kept because the rest, \Photos, starts with the separator, while the old D:\Media2
			// is deleted. The parent test uses startsWith, which is case-sensitive.
			for (int i = 0; i < oldSavedFolders.length(); i++) {
				String sharedFolder2 = oldSavedFolders.getString(i);
				int j;
				for (j = 0; j < savedFolders.length(); j++) {
					String sharedFolder = savedFolders.getString(j);
					if (sharedFolder2.equalsIgnoreCase(sharedFolder)) {
						break;
					}
					if ((sharedFolder2.startsWith(sharedFolder))
							&& sharedFolder2.substring(sharedFolder.length()).startsWith(File.separator)) {
						break;
					}
				}
				if (j >= savedFolders.length()) {
					deletedSharedFolders.add(sharedFolder2);
				}

			}

			logger.info("folders/set : addedFolders = " + addedSharedFolders);
			logger.info("folders/set : deletedFolders = " + deletedSharedFolders);

			// Deleted folders are removed from the database, any change triggers a refresh, and
			// added folders are scanned by ItemListTask on a daemon thread. Failures here are only
			// logged, and the request still succeeds.
			try {
				if (deletedSharedFolders.size() > 0) {
					MediaDatabase.getInstance(groupId).removeFolders(deletedSharedFolders);
				}

				if ((deletedSharedFolders.size() > 0) || (addedSharedFolders.size() > 0)) {
					MediaDatabase.getInstance(groupId).refresh();
				}

				if (addedSharedFolders.size() > 0) {
					Thread scanLibrary = new Thread(
							new ItemListTask(groupId, addedSharedFolders));
					scanLibrary.setName("scanLibrary");
					scanLibrary.setDaemon(true);
					scanLibrary.start();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// The link task gets a fresh parse of the original body, so it sees the request as
			// sent: with document, without the macOS rewrites and without a generated default
			// folder. It runs on a daemon thread, and the response does not wait for it.
			JSONObject defaultLinkData = new JSONObject(s);
			Thread makeDefaultLink = new Thread(new DefaultFolderLinkTask(defaultLinkData,
					groupId));
			makeDefaultLink.setName("MakeDefaultLink");
			makeDefaultLink.setDaemon(true);
			makeDefaultLink.start();

			logger.info("/device/folers/set (end)");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return ErrorResponse.of(ERROR, MediaType.APPLICATION_JSON).build();
		}
		// A successful set returns 200 with no body.
		return Response.ok().build();
	}
}

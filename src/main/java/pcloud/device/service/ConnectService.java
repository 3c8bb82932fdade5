/*
 * Exposes a device's connection over REST at /connection. The handlers mostly validate input and
 * hand the work to AllSharePlayClient, RelayService, MediaDatabase and the transfer classes. POST
 * checks a JSON body field by field and stops at the first problem, which it reports as a
 * result/resultDetail error pair. When the body is valid it creates the connection and, in NAT
 * mode, signals the state notifier and may register for wakeup. DELETE removes a peer from the
 * group's media database. It then either shuts down local transfers and the connection, or
 * forwards the DELETE to the remote peer over HTTP.
 */
package pcloud.device.service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.http.ErrorResponse;
import link.util.state.StateNotifier;
import link.util.system.MacAddressManager;
import link.util.system.PlayerSettings;
import pcloud.core.client.AllSharePlayClient;
import pcloud.core.transfer.ContentFetcher;
import pcloud.core.relay.RelayService;
import pcloud.core.session.TransferSessions;
import pcloud.db.MediaDatabase;
import pcloud.net.http.client.PeerHttpClient;

@Path("/connection")
public class ConnectService {
	private static Logger logger = LoggerFactory.getLogger(ConnectService.class);

	/**
	 * Returns whatever JSON AllSharePlayClient.getConnection yields; a null result or any
	 * exception gives a bare 503 with no body.
	 */
	@GET
	public Response getConnection(@Context HttpServletResponse resp,
			@Context HttpServletRequest req) {
		logger.info("Call GET /connection");
		logger.info("Call GET /connection (start)");
		JSONObject json = null;
		try {
			json = AllSharePlayClient.getConnection();
			if (json != null) {
				return Response.ok(json, MediaType.APPLICATION_JSON).build();
			}
		} catch (Exception e1) {
			logger.error("/connection " + e1.getMessage());
		}
		return Response.status(Status.SERVICE_UNAVAILABLE).build();
	}

	/**
	 * Validation runs in a fixed order and returns at the first failure, so each error code points
	 * at one specific problem. errorString stays "OK" only while every check so far has passed.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setConnection(JSONObject jsonData,
			@HeaderParam("token") String token, @HeaderParam("GUID") String guid,
			@Context HttpServletResponse resp, @Context HttpServletRequest req) {
		logger.info("/device/connection (start)");
		// Check for the json contents
		String errorString = "OK";

		// Verify for peerId, groupId, userId, VersionServer and CodecServer
		if (jsonData.isNull("peerId") || jsonData.isNull("groupId")
				|| jsonData.isNull("userId")
				|| jsonData.isNull("VersionServer")
				|| jsonData.isNull("CodecServer")) {
			// All five keys must be present and non-null; otherwise the code is -602311. Of these,
			// only peerId and groupId are also checked for being empty strings.
			errorString = "-602311";
		} else {
			try {
				if (!jsonData.getString("peerId").isEmpty()) {
					if (!jsonData.getString("groupId").isEmpty()) {
						// errorString is set before each URL parse so the silently caught
						// MalformedURLException leaves the matching code behind. For example,
						// VersionServer "abc" throws while errorString is "-602315", and the
						// request ends with a 400 carrying -602315.
						errorString = "-602315";
						new URL(jsonData.getString("VersionServer"));
						errorString = "-602316";
						new URL(jsonData.getString("CodecServer"));
						errorString = "OK";
					} else
						errorString = "-602313";

				} else
					errorString = "-602312";
			} catch (MalformedURLException e) {
			} catch (JSONException e) {
				logger.error("/device/connection POST JSON Parsing ERROR");
				return buildErrorResponse(
						"FAIL",
						"-602310", 400, req, resp);
			}
		}

		if (errorString.equals("OK")) {
			// NAT is assumed unless the body's NAT value equals "OFF" ignoring case; "off"
			// disables it, while "NO" or a missing key keep it on.
			boolean isNAT = true;
			try {
				if (jsonData.isNull("NAT"))
					isNAT = true;
				else {
					if (jsonData.getString("NAT").equalsIgnoreCase("OFF"))
						isNAT = false;
					else
						isNAT = true;
				}
			} catch (JSONException e1) {
				logger.error("/device/connection POST JSON Parsing ERROR");
				return buildErrorResponse(
						"FAIL",
						"-602310", 400, req, resp);
			}

			// In NAT mode, presenceServer, STUNServer and TURNServer become mandatory. A missing
			// key gives -602317, and an empty value gives -602318, -602319 or -60231A in that
			// order.
			if (isNAT) {
				// Verify for presenceServer, STUNServer, TURNServer
				if (jsonData.isNull("presenceServer")
						|| jsonData.isNull("STUNServer")
						|| jsonData.isNull("TURNServer"))
					errorString = "-602317";
				else {
					try {
						if (jsonData.getString("presenceServer").isEmpty())
							errorString = "-602318";
						else if (jsonData.getString("STUNServer").isEmpty())
							errorString = "-602319";
						else if (jsonData.getString("TURNServer").isEmpty())
							errorString = "-60231A";
						else
							errorString = "OK";
					} catch (JSONException e) {
						logger.error("/device/connection POST JSON Parsing ERROR");
						return buildErrorResponse(
								"FAIL",
								"-602310", 400, req,
								resp);
					}
				}
				if (!errorString.equals("OK")) {
					return buildErrorResponse(
							"FAIL",
							errorString, 400, req, resp);
				}
			}

			// StorageGateway and UserPortal are optional, but when present they must parse as
			// URLs; otherwise the codes are -60231B and -60231C.
			if (!jsonData.isNull("StorageGateway")) {
				try {
					new URL(jsonData.getString("StorageGateway"));
				} catch (MalformedURLException e) {
					return buildErrorResponse(
							"FAIL",
							"-60231B", 400,
							req, resp);
				} catch (JSONException e) {
					logger.error("/device/connection POST JSON Parsing ERROR");
					return buildErrorResponse(
							"FAIL",
							"-602310", 400, req, resp);
				}
			}

			if (!jsonData.isNull("UserPortal")) {
				try {
					new URL(jsonData.getString("UserPortal"));
				} catch (MalformedURLException e) {
					return buildErrorResponse(
							"FAIL",
							"-60231C", 400,
							req, resp);
				} catch (JSONException e) {
					logger.error("/device/connection POST JSON Parsing ERROR");
					return buildErrorResponse(
							"FAIL",
							"-602310", 400, req, resp);
				}
			}

			// Runs whether or not NAT is on. This path can only switch staging mode on, never off.
			if (!jsonData.isNull("STUNServer")) {
				try {
					// A staging STUN server switches on staging mode.
					if (jsonData.getString("STUNServer").contains("stg-"))
						PlayerSettings.setStagingMode(true);
				} catch (JSONException e) {
					logger.error("/device/connection POST JSON Parsing ERROR");
					return buildErrorResponse(
							"FAIL",
							"-602310", 400, req, resp);
				}
			}

			// An authType present as an empty string is rejected with -60231D before any
			// connection is created.
			if (!jsonData.isNull("authType")) {
				try {
					if (jsonData.getString("authType").isEmpty()) {
						errorString = "-60231D";
					}
				} catch (JSONException e) {
					logger.error("/device/connection POST JSON Parsing ERROR");
					return buildErrorResponse(
							"FAIL",
							"-602310", 400, req, resp);
				}
				if (!errorString.equals("OK")) {
					return buildErrorResponse(
							"FAIL",
							errorString, 400, req, resp);
				}
			}

			// Adds a fixed domain value and copies the token and GUID headers into the body handed
			// to createConnection. With org.json, putting a null header value leaves no key, so a
			// missing token header later disables wakeup registration.
			try {
				jsonData.put("domain", "x");
				jsonData.put("token", token);
				jsonData.put("GUID", guid);
			} catch (JSONException e) {
				logger.error("/device/connection POST JSON Parsing ERROR");
				return buildErrorResponse(
						"FAIL",
						"-602311", 400, req, resp);
			}

			// The returned flag decides the reply. IO_FAIL adds resultDetail -7083A1 and FAIL adds
			// -702310, yet both still answer 200. REG_FAIL alone returns a 503 with -705362. Any
			// other flag is echoed as result.
			String postCreateConnectionFlag = AllSharePlayClient.createConnection(jsonData,
					isNAT);
			JSONObject jsonResp = new JSONObject();
			try {
				if (postCreateConnectionFlag
						.equalsIgnoreCase("IO_FAIL")) {
					jsonResp.put(
							"resultDetail",
							"-7083A1");
				} else if (postCreateConnectionFlag
						.equalsIgnoreCase("FAIL")) {
					jsonResp.put(
							"resultDetail",
							"-702310");
				} else if (postCreateConnectionFlag
						.equalsIgnoreCase("REG_FAIL"))
					return buildErrorResponse(
							"FAIL",
							"-705362", 503, req,
							resp);
				jsonResp.put("result",
						postCreateConnectionFlag);
			} catch (JSONException e) {
				logger.error("/device/connection POST JSON Parsing ERROR");
				return buildErrorResponse(
						"FAIL",
						"-602311", 400, req, resp);
			}

			// The content length must be set on the servlet response before the JAX-RS response is
			// built.
			DeviceService.setJsonContentLength(req, resp, jsonResp);

			// Connected-state notification, wakeup registration and the GUID update all happen
			// only in NAT mode.
			if (isNAT) {
				StateNotifier.getInstance().onConnected();
			}

			if (isNAT == true) {
				try {
					boolean noPortal = jsonData.isNull("UserPortal");
					boolean noToken = jsonData.isNull("token");
					// Registration requires an active wakeup service plus both a UserPortal and a
					// token in the body.
					if (DeviceService.getSPPWakeup().isActive()
							&& (!noPortal & !noToken)) {
						final String groupId = AllSharePlayClient.getGroupId(req);
						String authType = "idm";

						if (!jsonData.isNull("authType")) {
							// An authType of 0 or 2 selects "osp2"; any other number keeps the
							// default "idm".
							int type = jsonData.getInt("authType");
							if (type == 0 || type == 2) {
								authType = "osp2";
							}
						}

						DeviceService.getSPPWakeup().register(jsonData
								.getString("UserPortal"),
								"MAC:" + MacAddressManager.getMacAddress(),
								jsonData.getString("token"), groupId, authType);
					}
				} catch (Exception e) {
					// Registration failures are only logged, so the client still receives the
					// connection result and updateGuid still runs.
					logger.error(e.getMessage(), e);
				}
				AllSharePlayClient.updateGuid(guid);
			}
			logger.info("/device/connection (end)");
			return Response.ok(jsonResp, MediaType.APPLICATION_JSON).build();
		} else {
			// Reached when the first block of checks (required keys, ids, version and codec URLs)
			// left an error code.
			return buildErrorResponse("FAIL",
					errorString, 400, req, resp);
		}
	}

	/**
	 * This is to close the current connection.
	 * 
	 * @param httpReq
	 * @param httpResp
	 * 
	 * @return JSON response.
	 * 
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response closeConnection(
			@HeaderParam("PEER_ID") String destPeerId,
			@Context HttpServletResponse httpResp,
			@Context HttpServletRequest httpReq) {
		JSONObject jsonResp = new JSONObject();
		logger.info("DELETE:/device/connection (start). PeerId is "
				+ destPeerId);
		// A missing or empty PEER_ID header targets the local peer. The value "ALL" is refused
		// with 500 and -702332 before any database change.
		if (destPeerId == null || destPeerId.isEmpty()) {
			destPeerId = AllSharePlayClient.getLocalPeerId();
		} else if (destPeerId.equalsIgnoreCase("ALL")) {
			logger.error("peerId is ALL");
			jsonResp.put("result",
					"-702332");
			DeviceService.setJsonContentLength(httpReq, httpResp, jsonResp);
			return ErrorResponse
					.create(Status.INTERNAL_SERVER_ERROR,
							jsonResp, MediaType.APPLICATION_JSON).build();
		}
		// Without a non-blank group id nothing is removed, and the reply is 500 with -702332.
		final String groupId = AllSharePlayClient.getGroupId(httpReq);

		if (groupId != null && groupId.trim().length() != 0) {
			try {
				// Remove peerinfo from MediaDatabase.
				MediaDatabase.getInstance(groupId)
						.removePeer(destPeerId);
			} catch (Exception e1) {
				// The peer must leave the database before transfers stop or the remote call is
				// made. If removal fails, the request ends with -703330 and no further steps run.
				logger.error(e1.getMessage(), e1);
				jsonResp.put("result",
						"-703330");
				return ErrorResponse.create(
						Status.INTERNAL_SERVER_ERROR, jsonResp,
						MediaType.APPLICATION_JSON).build();
			}

			String errorMsg = null;

			// Closing the local peer stops every transfer for the group and clears its sessions.
			// An interrupted stop is only logged and the close continues, while any other failure
			// returns -702330.
			if (AllSharePlayClient.getLocalPeerId().equals(
					destPeerId)) {
				logger.info("Stop all active transfer sessions");
				try {
					// Stop all active transfers.
					ContentFetcher.stopAllTransfers(groupId);
					// Clean transfer sessions map.
					TransferSessions.clear(groupId);
				} catch (InterruptedException e) {
					logger.error(e.getMessage(), e);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					// Return with error message.
					jsonResp.put("result",
							"-702330");
					DeviceService.setJsonContentLength(httpReq, httpResp,
							jsonResp);
					return ErrorResponse.of(jsonResp,
							MediaType.APPLICATION_JSON).build();
				}

				// Close the local connection in the background.
				Thread thread = new Thread(new ConnectTask(groupId));
				// The close runs on a daemon thread, so the HTTP reply does not wait for it and
				// the thread cannot keep the JVM alive.
				thread.setName("CloseConnection");
				thread.setDaemon(true);
				thread.start();
			} else {
				// For a remote peer, the same DELETE is sent to that peer's
				// /api/pCloud/device/connection on port 8080.
				String requestUrl = PeerHttpClient.buildUrl(destPeerId, groupId,
						":8080", "/api/pCloud/device/connection");
				HttpDelete delete = null;
				HttpClient httpClient = null;
				HttpResponse httpResponse = null;

				try {
					// Send DELETE connection request to the end peer.
					httpClient = new PeerHttpClient();
					delete = new HttpDelete(requestUrl);
					delete.setHeader("Connection", "keep-alive");
					httpResponse = httpClient.execute(delete);
					// Any status other than 200, a null response or any exception sets -702333 and
					// ends the request with an error reply.
					if (httpResponse != null) {
						int httpStatus = httpResponse.getStatusLine()
								.getStatusCode();
						if (httpStatus == 200) {
						} else {
							logger.error("Error in Delete Connection-Status : "
									+ httpStatus);

							try {
								HttpEntity httpEntity = httpResponse
										.getEntity();
								logger.error("Response Msg : "
										+ httpEntity.toString());
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
							errorMsg = "-702333";
						}
					} else {
						logger.error("Response is null");
						errorMsg = "-702333";
					}
				} catch (Exception e2) {
					logger.error(e2.getMessage(), e2);
					errorMsg = "-702333";
				}
				if (errorMsg != null) {
					// Return with error message.
					jsonResp.put("result",
							errorMsg);
					DeviceService.setJsonContentLength(httpReq, httpResp,
							jsonResp);
					return ErrorResponse.of(jsonResp,
							MediaType.APPLICATION_JSON).build();
				}
			}
		} else {
			logger.error("GroupId is Null");
			jsonResp.put("result",
					"-702332");
			DeviceService.setJsonContentLength(httpReq, httpResp, jsonResp);
			return ErrorResponse
					.create(Status.INTERNAL_SERVER_ERROR,
							jsonResp, MediaType.APPLICATION_JSON).build();
		}
		// Return result as OK.
		jsonResp.put("result",
				"OK");
		// Reached only when the local close was started or the remote peer answered 200.
		DeviceService.setJsonContentLength(httpReq, httpResp, jsonResp);
		logger.info("DELETE:/device/connection (end)");
		return Response.ok(jsonResp, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * This is to pass the connection parameters and the relay option on to
	 * the relay service.
	 * 
	 * @param jsonData
	 *            - This is a JSON object which contains the params.
	 * @param relay
	 *            - This parameter is from the query parameters; defaults to
	 *            "ON".
	 * 
	 * @return JSON response.
	 * 
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setConnectionPUT(JSONObject jsonData,
			@QueryParam("relay") String relay,
			@Context HttpServletResponse resp, @Context HttpServletRequest req) {
		logger.info("PUT:/device/connection");

		// A null or blank relay query value is treated as "ON" before the request is handed to
		// RelayService.updateConnection.
		if (relay == null || relay.trim().isEmpty()) {
			relay = "ON";
		}
		DeviceService.getConnectionManger();
		return RelayService.updateConnection(jsonData, relay, resp, req);
	}

	/**
	 * This is to answer a keep-alive request for the connection.
	 * 
	 * @param jsonData
	 *            - This is the request body, logged at debug level.
	 * @return JSON response.
	 * 
	 */
	@Path("/keepAlive")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response extendConnection(JSONObject jsonData,
			@Context HttpServletResponse resp, @Context HttpServletRequest req) {

		// Always answers result OK; the body is only written to the debug log and never changes
		// any state.
		JSONObject jsonResponse = new JSONObject();
		logger.info("(keepAlive)Extend connection time.");
		logger.debug(jsonData.toString());

		jsonResponse.put("result", "OK");
		DeviceService.setJsonContentLength(req, resp, jsonResponse);
		return Response.ok(jsonResponse, MediaType.APPLICATION_JSON).build();
	}

	/**************** PRIVATE METHODS ****************/

	/**
	 * This is to build the error response by adding the error code to a JSON
	 * object.
	 * 
	 * @param result
	 *            - This is the result value, e.g. FAIL.
	 * @param err
	 *            - This is actual error string.
	 * @param statusCode
	 *            - This is the status to be returned.
	 * @param httpReq
	 * @param httpResp
	 * 
	 * @return JSON response.
	 */
	private static Response buildErrorResponse(String result, String err,
			int statusCode, HttpServletRequest httpReq,
			HttpServletResponse httpResp) {
		// Builds a body of the form {"result": result, "resultDetail": err} with the given HTTP
		// status. A JSONException while filling it is logged, and the response is built anyway.
		JSONObject responseJSON = new JSONObject();
		try {
			responseJSON
					.put("result", result);
			responseJSON.put("resultDetail",
					err);
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
		}

		try {
			// Content-Length is set only when the client sent Connection: close. It is taken from
			// the JSON printed with an indent of 2, and failures here are logged but not rethrown.
			if ("close".equalsIgnoreCase(httpReq.getHeader("Connection"))) {
				httpResp.setContentLength(responseJSON.toString(2).length());
			}
		} catch (Exception e) {
			logger.error(e.getMessage());

		}
		return Response.status(statusCode).entity(responseJSON)
				.type(MediaType.APPLICATION_JSON).build();
	}
}

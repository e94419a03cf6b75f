/*
 * Every public method builds a request body, sends it through call, and then either discards the
 * answer's data or maps it with as or list into the given type. call also sends the ucid and udid
 * headers and maps I/O failures to NETWORK_ERROR. setEndpoint must come before the first request.
 * login and the two credential methods also hand what they receive to the key manager, and the
 * token saved by login is read again on every later call.
 */
package com.melsatra.clientj.webapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnResult;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateBankCardRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateTransactionRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserPNSInfoV3Request;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteBankCardRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteDeviceEventsRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteUserPNSInfoRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetAWSCredentialRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceEventRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceEventsRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDeviceLiveinfoRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetDevicesRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIRemoveDeviceRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIUpdateDeviceRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetAWSCredentialResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetBankCardsResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetClientUpdateResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceEventResponseV2;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceEventsResponseV2;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceLiveinfoResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceOpenInfoResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceSNSEndpointResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDevicesResponse;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarms;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.NVServiceInfo;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSetting;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.common.webapi.pojo.util.NVObjectMapperFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the cloud service. Every call POSTs a JSON body to endpoint + path with the user's token in the
 * header TOKEN_HEADER; the answer is {"result": NVRestAPIReturnResult ordinal, "errorCode": NVRestAPIReturnErrorCode
 * ordinal, "message": text, "data": the answer}. A result other than SUCCESS becomes an NVAPIException.
 */
public class NVRestClient {

    /**
     * Carries the stored user's token, and is sent only when a token is stored.
     */
    public static final String TOKEN_HEADER = "X-NV-Token";
    /**
     * Sent only when the ucid given to the constructor is not null; UDID_HEADER follows the same
     * rule with udid.
     */
    public static final String UCID_HEADER = "X-NV-UCID";
    public static final String UDID_HEADER = "X-NV-UDID";
    /**
     * Milliseconds, applied separately to connecting and to each read; reaching either limit
     * surfaces as NETWORK_ERROR.
     */
    private static final int TIMEOUT = 15000;

    private final ObjectMapper mapper = NVObjectMapperFactory.getObjectMapper();
    private final NVKeyManager keyManager;
    private final String ucid;
    private final String udid;
    /**
     * Prefix that every path is appended to, with no separator added. An endpoint ending in
     * "/api/" gives "/api/user/login", while "/api" gives "/apiuser/login". While it is unset, the
     * URL starts with "null" and each call fails with NETWORK_ERROR.
     */
    private String endpoint;

    public NVRestClient(NVKeyManager keyManager, String ucid, String udid) {
        this.keyManager = keyManager;
        this.ucid = ucid;
        this.udid = udid;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    // ---- account

    /** logs in and keeps the credential (with its token) through the key manager */
    public NVUserCredential login(String username, String password) throws NVAPIException {
        // The login request itself still carries whatever token the key manager held before; the
        // saved credential's token is used from the next call on.
        NVUserCredential c = as(call("user/login", body(null, "username", username, "password", password)),
                NVUserCredential.class);
        keyManager.saveUserCredential(c);
        return c;
    }

    public NVRestAPIGetClientUpdateResponse getClientUpdate(String locale) throws NVAPIException {
        // ucid is sent both in the body and in the UCID header.
        return as(call("client/update", body(null, "locale", locale, "ucid", ucid)), NVRestAPIGetClientUpdateResponse.class);
    }

    // ---- devices

    public NVRestAPIGetDevicesResponse getDevices(NVRestAPIGetDevicesRequest request) throws NVAPIException {
        // Request objects passed as is are serialized whole by call, with no extra keys merged in.
        return as(call("device/list", request), NVRestAPIGetDevicesResponse.class);
    }

    public NVRestAPIGetDeviceLiveinfoResponse getDeviceLiveinfo(NVRestAPIGetDeviceLiveinfoRequest request) throws NVAPIException {
        return as(call("device/liveinfo", request), NVRestAPIGetDeviceLiveinfoResponse.class);
    }

    public void removeDevice(NVRestAPIRemoveDeviceRequest request) throws NVAPIException {
        // The answer's data is ignored here, so failure is reported only through NVAPIException.
        call("device/remove", request);
    }

    public void updateDevice(NVRestAPIUpdateDeviceRequest request) throws NVAPIException {
        call("device/update", request);
    }

    public NVRestAPIGetDeviceOpenInfoResponse getDeviceOpenInfo(String serialNumber) throws NVAPIException {
        return as(call("device/openinfo", body(null, "serialNumber", serialNumber)), NVRestAPIGetDeviceOpenInfoResponse.class);
    }

    /** binds a device to the logged-in user */
    public NVDeviceNode registerDevice(String serialNumber, String deviceName) throws NVAPIException {
        return as(call("device/register", body(null, "serialNumber", serialNumber, "deviceName", deviceName)),
                NVDeviceNode.class);
    }

    public NVDeviceFunctionSetting getDeviceFunctionSetting(long deviceID) throws NVAPIException {
        return as(call("device/setting/get", body(null, "deviceID", deviceID)), NVDeviceFunctionSetting.class);
    }

    public void setDeviceFunctionSetting(long deviceID, NVDeviceFunctionSetting setting) throws NVAPIException {
        // setting is converted to a tree by body, so the server gets it as a nested JSON value
        // beside deviceID.
        call("device/setting/set", body(null, "deviceID", deviceID, "setting", setting));
    }

    public void cleanDeviceSetting(long deviceID) throws NVAPIException {
        call("device/setting/clean", body(null, "deviceID", deviceID));
    }

    /** user names the device is shared with */
    public List<String> getDeviceShares(long deviceID) throws NVAPIException {
        // list gives an empty list when the answer has no data, so having no shares and having a
        // missing data field look the same.
        return list(call("device/shares", body(null, "deviceID", deviceID)), String.class);
    }

    public void revokeDeviceShare(long deviceID, String username) throws NVAPIException {
        call("device/share/revoke", body(null, "deviceID", deviceID, "username", username));
    }

    // ---- events and alarms

    public NVRestAPIGetDeviceEventsResponseV2 getDeviceEventsV2(NVRestAPIGetDeviceEventsRequest request, Long since,
            boolean withKeys) throws NVAPIException {
        // The request's own fields are sent with since and withKeys added at the top level,
        // replacing any field of the same name; a null since is sent as JSON null.
        return as(call("device/events", body(request, "since", since, "withKeys", withKeys)),
                NVRestAPIGetDeviceEventsResponseV2.class);
    }

    public NVRestAPIGetDeviceEventResponseV2 getDeviceEvent2(NVRestAPIGetDeviceEventRequest request) throws NVAPIException {
        return as(call("device/event", request), NVRestAPIGetDeviceEventResponseV2.class);
    }

    public void deleteEventsV3(NVRestAPIDeleteDeviceEventsRequest request, long deviceID) throws NVAPIException {
        // deviceID is added to the serialized request the same way, overriding any deviceID field
        // it may already have.
        call("device/events/delete", body(request, "deviceID", deviceID));
    }

    /** alarm infos (one per device and day) of a device, or of all the user's devices for deviceID 0 */
    public List<NVDeviceAlarmInfo> getAlarmInfoList(long deviceID) throws NVAPIException {
        return list(call("alarm/infos", body(null, "deviceID", deviceID)), NVDeviceAlarmInfo.class);
    }

    /** alarms of a day (String of an alarm info's date), newest first, older than alarm id from (0 = from the newest) */
    public List<NVDeviceAlarms> getAlarms(long deviceID, String day, long from, int limit) throws NVAPIException {
        return list(call("alarm/list", body(null, "deviceID", deviceID, "day", day, "from", from, "limit", limit)),
                NVDeviceAlarms.class);
    }

    public List<NVDeviceEventV2> getAlarmEvents(long deviceID, long alarmID) throws NVAPIException {
        return list(call("alarm/events", body(null, "deviceID", deviceID, "alarmID", alarmID)), NVDeviceEventV2.class);
    }

    public void deleteAlarmInfos(long deviceID, List<String> days) throws NVAPIException {
        // Each list is sent as a JSON array, and a null list is sent as JSON null.
        call("alarm/infos/delete", body(null, "deviceID", deviceID, "days", days));
    }

    public void deleteAlarmsAndEvents(long deviceID, List<Long> alarmIDs, List<Long> eventIDs) throws NVAPIException {
        call("alarm/delete", body(null, "deviceID", deviceID, "alarmIDs", alarmIDs, "eventIDs", eventIDs));
    }

    // ---- cloud videos and service

    public NVServiceInfo getServiceInfo(long deviceID) throws NVAPIException {
        return as(call("service/info", body(null, "deviceID", deviceID)), NVServiceInfo.class);
    }

    public List<NVDeviceEventV2> getCloudVideos(long deviceID) throws NVAPIException {
        return list(call("cloudvideo/list", body(null, "deviceID", deviceID)), NVDeviceEventV2.class);
    }

    public void deleteCloudVideos(long deviceID, List<Long> eventIDs) throws NVAPIException {
        call("cloudvideo/delete", body(null, "deviceID", deviceID, "eventIDs", eventIDs));
    }

    // ---- S3 credentials (kept through the key manager)

    public NVRestAPIGetAWSCredentialResponse getS3Credential(String bucket, long time) throws NVAPIException {
        NVRestAPIGetAWSCredentialResponse r = as(call("s3/credential", body(null, "bucket", bucket, "time", time)),
                NVRestAPIGetAWSCredentialResponse.class);
        // Saved before returning, so the key manager holds the newest S3 credential even if the
        // caller drops the response.
        keyManager.saveAWSCredential(r.awsCredential);
        return r;
    }

    public NVRestAPIGetAWSCredentialResponse getAWSCredential(NVRestAPIGetAWSCredentialRequest request) throws NVAPIException {
        // Works like getS3Credential but posts the typed request to aws/credential; both overwrite
        // the saved credential with their own.
        NVRestAPIGetAWSCredentialResponse r = as(call("aws/credential", request), NVRestAPIGetAWSCredentialResponse.class);
        keyManager.saveAWSCredential(r.awsCredential);
        return r;
    }

    // ---- push registrations

    public NVRestAPIGetDeviceSNSEndpointResponse createUserPNSInfoV5(NVRestAPICreateUserPNSInfoV3Request request) throws NVAPIException {
        return as(call("pns/create/v5", request), NVRestAPIGetDeviceSNSEndpointResponse.class);
    }

    public void deleteUserPNSInfoV3(NVRestAPIDeleteUserPNSInfoRequest request) throws NVAPIException {
        // The three delete versions differ only in path and take the same request type.
        call("pns/delete/v3", request);
    }

    public void deleteUserPNSInfoV4(NVRestAPIDeleteUserPNSInfoRequest request) throws NVAPIException {
        call("pns/delete/v4", request);
    }

    public void deleteUserPNSInfoV5(NVRestAPIDeleteUserPNSInfoRequest request) throws NVAPIException {
        call("pns/delete/v5", request);
    }

    // ---- bank cards

    public void bindBankCard(NVRestAPICreateBankCardRequest request) throws NVAPIException {
        call("bankcard/bind", request);
    }

    public void unbindBankCard(NVRestAPIDeleteBankCardRequest request) throws NVAPIException {
        call("bankcard/unbind", request);
    }

    public NVRestAPIGetBankCardsResponse getBankCardList() throws NVAPIException {
        // body(null) with no pairs sends an empty JSON object.
        return as(call("bankcard/list", body(null)), NVRestAPIGetBankCardsResponse.class);
    }

    public void makeBankCardTransaction(NVRestAPICreateTransactionRequest request) throws NVAPIException {
        call("bankcard/transaction", request);
    }

    // ---- echo-cancelling parameters per phone model

    /** the stored JSON for a model, null if none */
    public String getStandardization(String model) throws NVAPIException {
        JsonNode data = call("standardization/get", body(null, "model", model));
        // Returns null when data is missing or is JSON null; otherwise asText gives a text node's
        // string as stored.
        return data == null || data.isNull() ? null : data.asText();
    }

    public void uploadStandardization(String model, String json) throws NVAPIException {
        call("standardization/upload", body(null, "model", model, "json", json));
    }

    // ---- transport

    private ObjectNode body(Object request, Object... keyValues) {
        // request must serialize to a JSON object, or the cast throws ClassCastException.
        ObjectNode n = request == null ? mapper.createObjectNode() : (ObjectNode) mapper.valueToTree(request);
        // keyValues alternate name and value, so they must come in pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException. A later name replaces a field of the same name taken
        // from request.
        for (int i = 0; i < keyValues.length; i += 2) {
            n.set((String) keyValues[i], mapper.valueToTree(keyValues[i + 1]));
        }
        return n;
    }

    private <T> T as(JsonNode data, Class<T> type) throws NVAPIException {
        try {
            return mapper.treeToValue(data, type);
        } catch (IOException e) {
            // A data tree that does not fit type is reported as CLIENT_ERROR, not as a server
            // failure.
            throw new NVAPIException(NVRestAPIReturnResult.CLIENT_ERROR, NVRestAPIReturnErrorCode.UNKNOWN_ERROR, e.toString());
        }
    }

    private <T> List<T> list(JsonNode data, Class<T> type) throws NVAPIException {
        List<T> l = new ArrayList<T>();
        // data is null when the answer has no data field, and a JSON null or a scalar has no
        // elements, so all three give an empty list; for an object node, its field values are
        // read.
        if (data != null) {
            for (JsonNode n : data) {
                l.add(as(n, type));
            }
        }
        return l;
    }

    /** POSTs the request and gives the answer's data */
    private JsonNode call(String path, Object request) throws NVAPIException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(endpoint + path).openConnection();
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The credential is read on every call, so a token saved by login takes effect on the
            // next request. With no key manager or no token, the header is left out.
            NVUserCredential user = keyManager == null ? null : keyManager.loadUserCredential();
            if (user != null && user.token != null) {
                c.setRequestProperty(TOKEN_HEADER, user.token);
            }
            if (ucid != null) {
                c.setRequestProperty(UCID_HEADER, ucid);
            }
            if (udid != null) {
                c.setRequestProperty(UDID_HEADER, udid);
            }
            byte[] out = mapper.writeValueAsBytes(request);
            OutputStream os = c.getOutputStream();
            os.write(out);
            os.close();
            int status = c.getResponseCode();
            // Error statuses still read the body, so a server error answer with result and
            // errorCode is reported as such rather than as a bare HTTP failure.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // getErrorStream can return null; the body is then empty, and the check below reports
            // SERVER_ERROR.
            if (in != null) {
                byte[] b = new byte[4096];
                // Stops at the end of the stream, where read returns -1.
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            JsonNode answer;
            try {
                answer = mapper.readTree(buf.toByteArray());
            } catch (IOException e) {
                // A body that is not JSON is treated like one without result.
                answer = null;
            }
            // For example, an HTML 502 page gives SERVER_ERROR, UNKNOWN_ERROR and the message
            // "HTTP 502".
            if (answer == null || !answer.has("result")) {
                throw new NVAPIException(NVRestAPIReturnResult.SERVER_ERROR, NVRestAPIReturnErrorCode.UNKNOWN_ERROR,
                        "HTTP " + status);
            }
            // result is read as an ordinal: a non-number reads as 0, and an ordinal past the end
            // of the enum throws ArrayIndexOutOfBoundsException, which is not caught here.
            NVRestAPIReturnResult result = NVRestAPIReturnResult.values()[answer.path("result").asInt()];
            if (result != NVRestAPIReturnResult.SUCCESS) {
                // errorCode falls back to ordinal 1 when absent, and message falls back to null.
                throw new NVAPIException(result,
                        NVRestAPIReturnErrorCode.values()[answer.path("errorCode").asInt(1)],
                        answer.path("message").asText(null));
            }
            // Missing data gives null and an explicit JSON null gives a null node; list and
            // getStandardization treat both as empty.
            return answer.get("data");
        } catch (IOException e) {
            // Covers malformed URLs, connect and read timeouts, and any other stream failure.
            throw new NVAPIException(NVRestAPIReturnResult.NETWORK_ERROR, NVRestAPIReturnErrorCode.NETWORK_ERROR, e.toString());
        } finally {
            if (c != null) {
                // Runs on every path, including a thrown NVAPIException.
                c.disconnect();
            }
        }
    }
}

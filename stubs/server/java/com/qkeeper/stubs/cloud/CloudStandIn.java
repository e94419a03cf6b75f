// Stand-in for the maker's cloud service (the REST API behind com.melsatra.clientj.webapi.NVRestClient):
// a small HTTP server on 127.0.0.1 keeping users, tokens, devices, events, alarms, settings, push registrations,
// bank cards and transactions in memory, seeded from a JSON file (see stubs/server/cloud-seed.json).
package com.qkeeper.stubs.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melsatra.clientj.webapi.NVRestClient;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnErrorCode;
import com.melsatra.common.webapi.api.pojo.NVRestAPIReturnResult;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateBankCardRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateTransactionRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserPNSInfoV3Request;
import com.melsatra.common.webapi.pojo.NVPushPlatform;
import com.melsatra.common.webapi.pojo.client.NVClientVersion;
import com.melsatra.common.webapi.pojo.device.BankCardInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarms;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;
import com.melsatra.common.webapi.pojo.device.NVDeviceLiveinfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.NVServiceInfo;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSetting;
import com.melsatra.common.webapi.pojo.user.NVUserAWSCredential;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.common.webapi.pojo.util.NVObjectMapperFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class CloudStandIn {

    /** seed: a user */
    public static class User {
        @JsonProperty("userID") public long userID;
        @JsonProperty("username") public String username;
        @JsonProperty("password") public String password;
    }

    /** seed: an event; alarmID (yyyyMMddHHmmss UTC, 0 = none) groups events into alarms, param is a door bell's */
    public static class Event extends NVDeviceEventV2 {
        @JsonProperty("param") public JsonNode param;
    }

    /** seed: a device; owner null = not bound to anybody yet (open for registration) */
    public static class Device {
        @JsonProperty("owner") public String owner;
        @JsonProperty("sharedWith") public List<String> sharedWith = new ArrayList<String>();
        @JsonProperty("node") public NVDeviceNode node;
        @JsonProperty("setting") public NVDeviceFunctionSetting setting;
        @JsonProperty("service") public NVServiceInfo service;
        @JsonProperty("events") public List<Event> events = new ArrayList<Event>();
        @JsonProperty("cloudVideos") public List<NVDeviceEventV2> cloudVideos = new ArrayList<NVDeviceEventV2>();
    }

    /** seed: the whole file; s3 gives endpoint, region, keyID and keySecret of the S3 stand-in */
    public static class Seed {
        @JsonProperty("s3") public NVUserAWSCredential s3 = new NVUserAWSCredential();
        @JsonProperty("clientVersion") public NVClientVersion clientVersion;
        @JsonProperty("users") public List<User> users = new ArrayList<User>();
        @JsonProperty("devices") public List<Device> devices = new ArrayList<Device>();
        @JsonProperty("standardizations") public Map<String, String> standardizations = new HashMap<String, String>();
    }

    private static class Refused extends RuntimeException {
        final NVRestAPIReturnErrorCode code;

        Refused(NVRestAPIReturnErrorCode code) {
            super(code.name());
            this.code = code;
        }
    }

    private static final long DAY = 24 * 3600 * 1000L;

    private final ObjectMapper mapper = NVObjectMapperFactory.getObjectMapper();
    private final int port;
    private final Seed data;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, List<NVRestAPICreateUserPNSInfoV3Request>> pns = new HashMap<String, List<NVRestAPICreateUserPNSInfoV3Request>>();
    private final Map<String, List<BankCardInfo>> cards = new HashMap<String, List<BankCardInfo>>();
    private final List<NVRestAPICreateTransactionRequest> transactions = new ArrayList<NVRestAPICreateTransactionRequest>();
    private final List<String> bankCardCalls = new ArrayList<String>();
    private final List<String> calls = new ArrayList<String>();
    private HttpServer server;

    /** port 0 takes a free port (see getPort after start) */
    public CloudStandIn(int port, String seedFile) throws IOException {
        this.port = port;
        data = mapper.readValue(new File(seedFile), Seed.class);
        for (Device d : data.devices) {
            User u = d.owner == null ? null : user(d.owner);
            d.node.ownerID = u == null ? 0 : u.userID;
            d.node.reachable = NVDeviceNode.NodeReachable.CLOUD;
        }
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ---- accessors for tests

    /** push registrations of a user (as the app sent them) */
    public synchronized List<NVRestAPICreateUserPNSInfoV3Request> getPnsRegistrations(String username) {
        List<NVRestAPICreateUserPNSInfoV3Request> l = pns.get(username);
        return l == null ? new ArrayList<NVRestAPICreateUserPNSInfoV3Request>() : new ArrayList<NVRestAPICreateUserPNSInfoV3Request>(l);
    }

    /** copies of the devices a user owns, or has shared with him */
    public synchronized List<NVDeviceNode> getDevices(String username, boolean shared) {
        List<NVDeviceNode> l = new ArrayList<NVDeviceNode>();
        for (Device d : data.devices) {
            if (shared ? d.sharedWith.contains(username) : username.equals(d.owner)) {
                l.add(new NVDeviceNode().copyNode(d.node));
            }
        }
        return l;
    }

    /** the user names a device is shared with, null for an unknown device */
    public synchronized List<String> getSharedWith(long deviceID) {
        Device d = find(deviceID);
        return d == null ? null : new ArrayList<String>(d.sharedWith);
    }

    public synchronized NVDeviceFunctionSetting getSetting(long deviceID) {
        Device d = find(deviceID);
        return d == null ? null : d.setting;
    }

    /** eventIDs of a device's events */
    public synchronized List<Long> getEventIDs(long deviceID) {
        List<Long> l = new ArrayList<Long>();
        Device d = find(deviceID);
        if (d != null) {
            for (Event e : d.events) {
                l.add(e.eventID);
            }
        }
        return l;
    }

    public synchronized List<BankCardInfo> getBankCards(String username) {
        List<BankCardInfo> l = cards.get(username);
        return l == null ? new ArrayList<BankCardInfo>() : new ArrayList<BankCardInfo>(l);
    }

    public synchronized List<NVRestAPICreateTransactionRequest> getTransactions() {
        return new ArrayList<NVRestAPICreateTransactionRequest>(transactions);
    }

    /** "bind user card", "unbind user card", "transaction user card amount" in call order */
    public synchronized List<String> getBankCardCalls() {
        return new ArrayList<String>(bankCardCalls);
    }

    /** paths of every call answered, in order (e.g. "device/remove") */
    public synchronized List<String> getCalls() {
        return new ArrayList<String>(calls);
    }

    /** the version getClientUpdate answers (the seed's clientVersion first) */
    public synchronized void setClientVersion(NVClientVersion version) {
        data.clientVersion = version;
    }

    public synchronized String getStandardization(String model) {
        return data.standardizations.get(model);
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        ObjectNode answer = mapper.createObjectNode();
        try {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            JsonNode req = buf.size() == 0 ? mapper.createObjectNode() : mapper.readTree(buf.toByteArray());
            Object result;
            synchronized (this) {
                calls.add(path);
                result = answer(path, req, ex.getRequestHeaders().getFirst(NVRestClient.TOKEN_HEADER),
                        ex.getRequestHeaders().getFirst(NVRestClient.UDID_HEADER));
            }
            answer.put("result", NVRestAPIReturnResult.SUCCESS.ordinal());
            answer.put("errorCode", NVRestAPIReturnErrorCode.NO_ERROR.ordinal());
            answer.set("data", mapper.valueToTree(result));
        } catch (Refused r) {
            answer.put("result", NVRestAPIReturnResult.CLIENT_ERROR.ordinal());
            answer.put("errorCode", r.code.ordinal());
            answer.put("message", path + ": " + r.code.name());
        } catch (Exception e) {
            e.printStackTrace();
            answer.put("result", NVRestAPIReturnResult.SERVER_ERROR.ordinal());
            answer.put("errorCode", NVRestAPIReturnErrorCode.UNKNOWN_ERROR.ordinal());
            answer.put("message", e.toString());
        }
        byte[] out = mapper.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object answer(String path, JsonNode q, String token, String udid) throws IOException {
        if (path.equals("user/login")) {
            User u = user(q.path("username").asText());
            if (u == null) {
                throw new Refused(NVRestAPIReturnErrorCode.USER_NOT_EXIST);
            }
            if (!u.password.equals(q.path("password").asText())) {
                throw new Refused(NVRestAPIReturnErrorCode.CREDENTIAL_INVALID);
            }
            NVUserCredential c = new NVUserCredential();
            c.userID = u.userID;
            c.username = u.username;
            c.token = UUID.randomUUID().toString();
            tokens.put(c.token, u.username);
            return c;
        } else if (path.equals("client/update")) {
            if (data.clientVersion == null) {
                throw new Refused(NVRestAPIReturnErrorCode.NO_NEW_VERSION);
            }
            return Collections.singletonMap("clientVersion", data.clientVersion);
        } else if (path.equals("standardization/get")) {
            return data.standardizations.get(q.path("model").asText());
        } else if (path.equals("standardization/upload")) {
            data.standardizations.put(q.path("model").asText(), q.path("json").asText());
            return null;
        }
        if (token == null) {
            throw new Refused(NVRestAPIReturnErrorCode.CREDENTIAL_INVALID);
        }
        String me = tokens.get(token);
        if (me == null) {
            throw new Refused(NVRestAPIReturnErrorCode.TOKEN_INVALID);
        }
        long id = q.path("deviceID").asLong();
        switch (path) {
            case "device/list": {
                Map<String, Object> r = new HashMap<String, Object>();
                r.put("devices", getDevices(me, "shared".equals(q.path("type").asText())));
                return r;
            }
            case "device/liveinfo": {
                NVDeviceNode n = visible(me, id).node;
                NVDeviceLiveinfo li = new NVDeviceLiveinfo();
                li.online = n.online;
                li.upnpEnabled = n.upnpEnabled;
                li.serverAddr = n.serverAddr;
                li.currentFirmware = n.currentFirmware;
                li.wifiSSID = n.wifiSSID;
                return Collections.singletonMap("liveinfo", li);
            }
            case "device/remove": {
                Device d = visible(me, id);
                if (me.equals(d.owner)) {
                    d.owner = null;
                    d.node.ownerID = 0;
                    d.sharedWith.clear();
                } else {
                    d.sharedWith.remove(me);
                }
                return null;
            }
            case "device/update": {
                String name = q.path("deviceName").asText("").trim();
                if (name.isEmpty()) {
                    throw new Refused(NVRestAPIReturnErrorCode.PARAMETER_INVALID);
                }
                owned(me, id).node.deviceName = name;
                return null;
            }
            case "device/openinfo": {
                Device d = bySerial(q.path("serialNumber").asText());
                Map<String, Object> r = new HashMap<String, Object>();
                r.put("serialNumber", d.node.serialNumber);
                r.put("currentFirmware", d.node.currentFirmware);
                r.put("registered", d.owner != null);
                return r;
            }
            case "device/register": {
                Device d = bySerial(q.path("serialNumber").asText());
                if (d.owner != null && !d.owner.equals(me)) {
                    throw new Refused(NVRestAPIReturnErrorCode.DEVICE_ALREADY_REGISTERED);
                }
                d.owner = me;
                d.node.ownerID = user(me).userID;
                String name = q.path("deviceName").asText("").trim();
                if (!name.isEmpty()) {
                    d.node.deviceName = name;
                }
                return d.node;
            }
            case "device/setting/get": {
                Device d = visible(me, id);
                return d.setting == null ? NVDeviceFunctionSetting.getDefault() : d.setting;
            }
            case "device/setting/set":
                owned(me, id).setting = mapper.treeToValue(q.get("setting"), NVDeviceFunctionSetting.class);
                return null;
            case "device/setting/clean": {
                Device d = owned(me, id);
                d.setting = null;
                return null;
            }
            case "device/shares":
                return owned(me, id).sharedWith;
            case "device/share/revoke":
                owned(me, id).sharedWith.remove(q.path("username").asText());
                return null;
            case "device/events": {
                boolean asc = "asc".equals(q.path("order").asText());
                long from = q.path("from").asLong();
                long limit = q.path("limit").asLong();
                List<NVDeviceEventV2> l = new ArrayList<NVDeviceEventV2>();
                for (Event e : sorted(visible(me, id).events)) {
                    if (from == 0 || (asc ? e.eventID > from : e.eventID < from)) {
                        l.add(e);
                    }
                }
                if (asc) {
                    Collections.reverse(l);
                }
                return Collections.singletonMap("events", limit > 0 && l.size() > limit ? l.subList(0, (int) limit) : l);
            }
            case "device/event": {
                Device d = visible(me, id);
                Event e = event(d, q.path("eventID").asLong());
                NVDeviceEvent ev = new NVDeviceEvent();
                ev.eventID = e.eventID;
                ev.deviceID = d.node.deviceID;
                ev.time = e.time;
                ev.type = e.type;
                ev.param = e.param;
                Map<String, Object> r = new HashMap<String, Object>();
                r.put("event", ev);
                r.put("node", d.node);
                r.put("url", e.bucket == null || e.keys == null || e.keys.length == 0 ? null : e.bucket + ":" + e.keys[0]);
                r.put("awsCredential", credential(me));
                return r;
            }
            case "device/events/delete": {
                Device d = visible(me, id);
                Set<Long> ids = longs(q.get("eventIDs"));
                long date = q.path("date").asLong();
                List<Event> gone = new ArrayList<Event>();
                for (Event e : d.events) {
                    if (ids.isEmpty() ? date == 0 || day(e) == date : ids.contains(e.eventID)) {
                        gone.add(e);
                    }
                }
                d.events.removeAll(gone);
                return null;
            }
            case "alarm/infos": {
                List<NVDeviceAlarmInfo> l = new ArrayList<NVDeviceAlarmInfo>();
                for (Device d : id == 0 ? visibleDevices(me) : Collections.singletonList(visible(me, id))) {
                    if (id == 0 && !me.equals(d.owner)) {
                        continue; // device 0: the alarms of the user's own cameras
                    }
                    Map<Long, NVDeviceAlarmInfo> days = new TreeMap<Long, NVDeviceAlarmInfo>();
                    Map<Long, Set<Long>> alarms = new HashMap<Long, Set<Long>>();
                    for (Event e : sorted(d.events)) {
                        if (e.alarmID == 0) {
                            continue;
                        }
                        NVDeviceAlarmInfo info = days.get(day(e));
                        if (info == null) {
                            info = new NVDeviceAlarmInfo();
                            info.cameraID = d.node.deviceID;
                            info.date = day(e);
                            days.put(info.date, info);
                            alarms.put(info.date, new HashSet<Long>());
                        }
                        if (e.time > info.time) {
                            info.time = e.time;
                            info.type = e.type;
                            info.bucket = e.bucket;
                            info.keys = e.keys;
                        }
                        alarms.get(info.date).add(e.alarmID);
                        info.count = alarms.get(info.date).size();
                    }
                    l.addAll(days.values());
                }
                Collections.sort(l, new Comparator<NVDeviceAlarmInfo>() {
                    @Override
                    public int compare(NVDeviceAlarmInfo a, NVDeviceAlarmInfo b) {
                        return Long.compare(b.time, a.time);
                    }
                });
                return l;
            }
            case "alarm/list": {
                long dayWanted = Long.parseLong(q.path("day").asText("0"));
                long from = q.path("from").asLong();
                int limit = q.path("limit").asInt();
                Map<Long, NVDeviceAlarms> alarms = new TreeMap<Long, NVDeviceAlarms>(Collections.<Long>reverseOrder());
                for (Event e : visible(me, id).events) {
                    if (e.alarmID != 0 && day(e) == dayWanted && (from == 0 || e.alarmID < from)) {
                        NVDeviceAlarms a = alarms.get(e.alarmID);
                        if (a == null) {
                            a = new NVDeviceAlarms();
                            a.alarmID = e.alarmID;
                            a.cameraID = id;
                            alarms.put(a.alarmID, a);
                        }
                        a.count++;
                    }
                }
                List<NVDeviceAlarms> l = new ArrayList<NVDeviceAlarms>(alarms.values());
                return limit > 0 && l.size() > limit ? l.subList(0, limit) : l;
            }
            case "alarm/events": {
                long alarmID = q.path("alarmID").asLong();
                List<Event> l = new ArrayList<Event>();
                for (Event e : sorted(visible(me, id).events)) {
                    if (e.alarmID == alarmID) {
                        l.add(e);
                    }
                }
                return l;
            }
            case "alarm/infos/delete": {
                Device d = visible(me, id);
                Set<Long> days = longs(q.get("days"));
                List<Event> gone = new ArrayList<Event>();
                for (Event e : d.events) {
                    if (e.alarmID != 0 && days.contains(day(e))) {
                        gone.add(e);
                    }
                }
                d.events.removeAll(gone);
                return null;
            }
            case "alarm/delete": {
                Device d = visible(me, id);
                Set<Long> alarmIDs = longs(q.get("alarmIDs"));
                Set<Long> eventIDs = longs(q.get("eventIDs"));
                List<Event> gone = new ArrayList<Event>();
                for (Event e : d.events) {
                    if ((e.alarmID != 0 && alarmIDs.contains(e.alarmID)) || eventIDs.contains(e.eventID)) {
                        gone.add(e);
                    }
                }
                d.events.removeAll(gone);
                return null;
            }
            case "service/info": {
                Device d = visible(me, id);
                if (d.service != null) {
                    d.service.deviceID = id;
                    return d.service;
                }
                NVServiceInfo none = new NVServiceInfo();
                none.deviceID = id;
                return none;
            }
            case "cloudvideo/list":
                return visible(me, id).cloudVideos;
            case "cloudvideo/delete": {
                Device d = visible(me, id);
                Set<Long> ids = longs(q.get("eventIDs"));
                List<NVDeviceEventV2> gone = new ArrayList<NVDeviceEventV2>();
                for (NVDeviceEventV2 e : d.cloudVideos) {
                    if (ids.contains(e.eventID)) {
                        gone.add(e);
                    }
                }
                d.cloudVideos.removeAll(gone);
                return null;
            }
            case "s3/credential":
            case "aws/credential":
                return Collections.singletonMap("awsCredential", credential(me));
            case "pns/create/v5": {
                NVRestAPICreateUserPNSInfoV3Request r = mapper.treeToValue(q, NVRestAPICreateUserPNSInfoV3Request.class);
                List<NVRestAPICreateUserPNSInfoV3Request> l = pns.get(me);
                if (l == null) {
                    l = new ArrayList<NVRestAPICreateUserPNSInfoV3Request>();
                    pns.put(me, l);
                }
                for (NVRestAPICreateUserPNSInfoV3Request old : new ArrayList<NVRestAPICreateUserPNSInfoV3Request>(l)) {
                    if (String.valueOf(old.udid).equals(String.valueOf(r.udid)) && old.platform == r.platform) {
                        l.remove(old);
                    }
                }
                if (r.arn == null && r.platform != NVPushPlatform.JPUSH) {
                    r.arn = "arn:qkeeper:pns:" + r.platform.name() + ":" + r.udid;
                }
                l.add(r);
                return Collections.singletonMap("arn", r.arn);
            }
            case "pns/delete/v3":
            case "pns/delete/v4":
            case "pns/delete/v5": {
                String u = q.path("udid").asText(udid);
                List<NVRestAPICreateUserPNSInfoV3Request> l = pns.get(me);
                if (l != null) {
                    for (NVRestAPICreateUserPNSInfoV3Request old : new ArrayList<NVRestAPICreateUserPNSInfoV3Request>(l)) {
                        if (String.valueOf(old.udid).equals(u)) {
                            l.remove(old);
                        }
                    }
                }
                return null;
            }
            case "bankcard/bind": {
                NVRestAPICreateBankCardRequest r = mapper.treeToValue(q, NVRestAPICreateBankCardRequest.class);
                if (r.cardNumber == null || r.cardNumber.isEmpty()) {
                    throw new Refused(NVRestAPIReturnErrorCode.PARAMETER_INVALID);
                }
                List<BankCardInfo> l = cards.get(me);
                if (l == null) {
                    l = new ArrayList<BankCardInfo>();
                    cards.put(me, l);
                }
                if (card(me, r.cardNumber) == null) {
                    BankCardInfo c = new BankCardInfo();
                    c.cardNumber = r.cardNumber;
                    c.cardType = r.cardType;
                    l.add(c);
                }
                bankCardCalls.add("bind " + me + " " + r.cardNumber);
                return null;
            }
            case "bankcard/unbind": {
                String number = q.path("cardNumber").asText();
                BankCardInfo c = card(me, number);
                if (c == null) {
                    throw new Refused(NVRestAPIReturnErrorCode.BANK_CARD_NOT_EXIST);
                }
                cards.get(me).remove(c);
                bankCardCalls.add("unbind " + me + " " + number);
                return null;
            }
            case "bankcard/list":
                return Collections.singletonMap("cards", getBankCards(me));
            case "bankcard/transaction": {
                NVRestAPICreateTransactionRequest r = mapper.treeToValue(q, NVRestAPICreateTransactionRequest.class);
                if (card(me, r.cardNumber) == null && (r.token == null || r.token.isEmpty())) {
                    throw new Refused(NVRestAPIReturnErrorCode.BANK_CARD_NOT_EXIST);
                }
                transactions.add(r);
                bankCardCalls.add("transaction " + me + " " + r.cardNumber + " " + r.amount);
                return null;
            }
            default:
                throw new Refused(NVRestAPIReturnErrorCode.PARAMETER_INVALID);
        }
    }

    // ---- data helpers (called with the lock held)

    private User user(String name) {
        for (User u : data.users) {
            if (u.username.equals(name)) {
                return u;
            }
        }
        return null;
    }

    private Device find(long deviceID) {
        for (Device d : data.devices) {
            if (d.node.deviceID == deviceID) {
                return d;
            }
        }
        return null;
    }

    private Device bySerial(String serialNumber) {
        for (Device d : data.devices) {
            if (d.node.serialNumber.equals(serialNumber)) {
                return d;
            }
        }
        throw new Refused(NVRestAPIReturnErrorCode.DEVICE_NOT_EXIST);
    }

    private Device visible(String me, long deviceID) {
        Device d = find(deviceID);
        if (d == null || d.owner == null) {
            throw new Refused(NVRestAPIReturnErrorCode.DEVICE_NOT_EXIST);
        }
        if (!me.equals(d.owner) && !d.sharedWith.contains(me)) {
            throw new Refused(NVRestAPIReturnErrorCode.PERMISSION_DENIED);
        }
        return d;
    }

    private Device owned(String me, long deviceID) {
        Device d = visible(me, deviceID);
        if (!me.equals(d.owner)) {
            throw new Refused(NVRestAPIReturnErrorCode.PERMISSION_DENIED);
        }
        return d;
    }

    private List<Device> visibleDevices(String me) {
        List<Device> l = new ArrayList<Device>();
        for (Device d : data.devices) {
            if (me.equals(d.owner) || d.sharedWith.contains(me)) {
                l.add(d);
            }
        }
        return l;
    }

    private Event event(Device d, long eventID) {
        for (Event e : d.events) {
            if (e.eventID == eventID) {
                return e;
            }
        }
        throw new Refused(NVRestAPIReturnErrorCode.EVENT_NOT_EXIST);
    }

    private BankCardInfo card(String me, String number) {
        for (BankCardInfo c : getBankCards(me)) {
            if (c.cardNumber.equals(number)) {
                return c;
            }
        }
        return null;
    }

    /** newest (highest eventID) first */
    private static List<Event> sorted(List<Event> events) {
        List<Event> l = new ArrayList<Event>(events);
        Collections.sort(l, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                return Long.compare(b.eventID, a.eventID);
            }
        });
        return l;
    }

    /** an event's day as the alarm infos give it: the ms of 12:00 UTC of its UTC date */
    private static long day(Event e) {
        return e.time - e.time % DAY + DAY / 2;
    }

    private static Set<Long> longs(JsonNode array) {
        Set<Long> s = new HashSet<Long>();
        if (array != null) {
            for (JsonNode n : array) {
                s.add(n.asLong());
            }
        }
        return s;
    }

    /** a one-hour credential for the S3 stand-in the seed names */
    private NVUserAWSCredential credential(String me) {
        NVUserAWSCredential c = new NVUserAWSCredential();
        c.keyID = data.s3.keyID;
        c.keySecret = data.s3.keySecret;
        c.region = data.s3.region;
        c.endpoint = data.s3.endpoint;
        c.token = "s3-session-" + me;
        c.expires = System.currentTimeMillis() + 3600 * 1000L;
        return c;
    }
}

/*
 * Checks library pieces through their public calls: address pairs in text and binary form, the
 * string and cache-key helpers with the account patterns, packet encoding read back as a receiver
 * would, and the JSON mapping of request and response objects. Two private helpers do the shared
 * steps. wire splits encoded bytes into head and body by the length the head declares. roundTrip
 * reads JSON into a type and compares what Jackson writes back, as trees. Apart from the static
 * ObjectMapper the tests share no state, so they can run in any order.
 */
package com.qkeeper.lib;

import com.belvenix.net.NetConstant;
import com.belvenix.net.NetviewAddrPair;
import com.belvenix.net.packet.NetviewPacket;
import com.belvenix.net.packet.app.CT2CA_VIA_CT2A_REQPKT;
import com.belvenix.net.packet.tran.*;
import com.belvenix.utils.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melsatra.common.webapi.api.pojo.bm.request.NVRestAPIBMCreateNewClientVersionRequest;
import com.melsatra.common.webapi.api.pojo.bm.response.NVRestAPIBMGetTransactionsResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceIDsResponse;
import com.melsatra.common.webapi.pojo.bm.NVBMPermission;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSetting;

import org.junit.Test;

import static com.belvenix.business.BusinessConstants.*;
import static com.belvenix.cache.NVCacheConstants.*;
import static java.util.Arrays.*;
import static org.junit.Assert.*;

/** Library parts through their own public calls. */
public class LibPartsTest {

    @Test
    public void addrPairRoundTripsTextAndBinary() {
        NetviewAddrPair p = NetviewAddrPair.getInstance("192.168.1.200:65534");
        assertEquals(asList("192.168.1.200", 65534), asList(p.addr, p.port));
        byte[] bin = p.toBinary();
        // The binary form is the four address octets followed by the port in four big-endian
        // bytes: 65534 is 0xFFFE, giving 00 00 FF FE. Octets above 127 need the (byte) cast, so
        // 192 is stored as -64.
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, (byte) 200, 0, 0, (byte) 0xff, (byte) 0xfe}, bin);
        // fromBinary fills the fresh pair and returns it, so the chain reads back the text that
        // was parsed.
        assertEquals("192.168.1.200:65534", new NetviewAddrPair().fromBinary(bin).toString());
        // bad text gives no pair; a non-IPv4 address has no binary form
        for (String bad : new String[]{null, " ", "127.0.0.1", "127.0.0.1:x", "a:1:2"})
            assertNull(bad, NetviewAddrPair.getInstance(bad));
        // The result is an empty array, not null, so callers can test its length.
        assertEquals(0, new NetviewAddrPair("cam.local", 444).toBinary().length);
    }

    @Test
    public void stringUtilsCacheKeysAndPatterns() {
        // An empty string gives null rather than an empty string, so callers of reverse must
        // handle null.
        assertEquals(asList("cba", null), asList(StringUtils.reverse("abc"), StringUtils.reverse("")));
        // getMatcher returns the requested capture group of the first match: group 2 of 12-34 is
        // 34.
        assertEquals("34", StringUtils.getMatcher("(\\d+)-(\\d+)", "id 12-34", 2));
        // The accepted serial has 16 digits; the rejected ones are null, 15 digits, and 16
        // characters with a letter among them.
        assertTrue(StringUtils.assertSerialNumberNotNull("1001000000000004", ""));
        for (String bad : new String[]{null, "100100000000004", "10010000000000a4"})
            assertFalse(StringUtils.assertSerialNumberNotNull(bad, ""));
        // Most keys join a fixed prefix to the argument. The numeric V4 keys put the ID first and
        // add a suffix, so 7 gives 7_JPUSH. The root pattern adds _* after the token.
        assertEquals(asList("uit:t", "uit:t_*", "uprm:5", "uprc:c", "dsc:c", "jpush:s", "7_JPUSH", "topicarn:s",
                "7_TOPICARN", "7_PROPERTIES", "jpushtag_s"), asList(makeTokenKeyByToken("t"), makeTokenRootPatternByRoot("t"),
                makeUPRMKeyByUserID(5), makeUserPasswordResetCode("c"), makeDeviceShareCode("c"), makeJPushV5Key("s"),
                makeJPushV4Key(7), makePNSV5Key("s"), makePNSV4Key(7), makePropertyKey(7), makeJPushV5Tag("s")));
        // A name with an underscore and a hyphen passes. Two characters, a space, or 21 characters
        // fail.
        assertTrue("demo_user-1".matches(NV_USERNAME_PATTERN));
        for (String bad : new String[]{"ab", "demo user", "a23456789012345678901"})
            assertFalse(bad, bad.matches(NV_USERNAME_PATTERN));
        // A plus sign in the local part and a multi-level domain pass. A domain with no dot, or
        // with a one-letter last label, fails.
        assertTrue("hello.user+x@example.com.hk".matches(NV_EMAIL_PATTERN));
        for (String bad : new String[]{"user@example", "user@example.c"})
            assertFalse(bad, bad.matches(NV_EMAIL_PATTERN));
        assertTrue("demo123".matches(NV_PASSWORD_PATTERN));
        // A seven-character mix of letters and digits passes, but five digits alone do not.
        assertFalse("12345".matches(NV_PASSWORD_PATTERN));
    }

    /** as the other end reads it: 16-byte head, then the body size it gives */
    private static NetviewPacket wire(NetviewPacket p) {
        // getAllBytes holds the head and then the body. The head alone builds the receiving
        // packet, and that head then reports the body length.
        byte[] all = p.getAllBytes();
        NetviewPacket q = new NetviewPacket(copyOf(all, NetviewPacket.HEAD_SIZE));
        // The body is cut by the declared length rather than by the array end, so a miscounted
        // length shows up as a decode failure.
        q.setBody(copyOfRange(all, NetviewPacket.HEAD_SIZE, NetviewPacket.HEAD_SIZE + q.head.getHeadSize()));
        return q;
    }

    @Test
    public void packetsEncodeAndDecode() {
        // in is only encoded and out is only decoded, so any value that out ends with came through
        // the bytes.
        CT2T_LOGIN_V2_REQPKT in = new CT2T_LOGIN_V2_REQPKT(), out = new CT2T_LOGIN_V2_REQPKT();
        in.clientID = "client-1";
        in.ticket = "t-9";
        in.callType = CALL_TYPE.RING;
        assertTrue(out.decode(wire(in.encode())));
        assertEquals(asList("client-1", "t-9", CALL_TYPE.RING), asList(out.clientID, out.ticket, out.callType));
        CT2CA_VIA_CT2A_REQPKT via = new CT2CA_VIA_CT2A_REQPKT(), via2 = new CT2CA_VIA_CT2A_REQPKT();
        via.deviceID = "1001";
        via.body = "{\"cmd\":1}";
        // The wired packet p is kept and checked below against the login decoder.
        NetviewPacket p = wire(via.encode());
        assertTrue(via2.decode(p));
        assertEquals(asList("1001", "{\"cmd\":1}"), asList(via2.deviceID, via2.body));
        // another packet's type, or a body without the fields, is not decoded
        assertFalse(out.decode(p));
        // The packet has the login type, but its body has only clientID, so the type alone does
        // not make decode succeed.
        assertFalse(out.decode(new NetviewPacket(NetConstant.CT2T_LOGIN_V2, "{\"clientID\":\"c\"}".getBytes())));
    }

    /**
     * This is a default ObjectMapper shared by every test and helper.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** JSON (' for ") -> type -> JSON: the same names and values */
    private static <T> T roundTrip(String json, Class<T> type) throws Exception {
        // Single quotes keep the Java literals readable. They are swapped before parsing, so no
        // value here may contain a quote of its own.
        json = json.replace('\'', '"');
        T o = JSON.readValue(json, type);
        // Tree equality ignores key order and spacing, but a field renamed on writing, or a value
        // dropped or added, makes it fail.
        assertEquals(JSON.readTree(json), JSON.readTree(JSON.writeValueAsString(o)));
        return o;
    }

    @Test
    public void pojosReadAndWriteTheirJsonNames() throws Exception {
        // deviceIDs reads into Long values, so the expected list needs the L suffix for equals to
        // hold.
        assertEquals(asList(1001L, 1002L), roundTrip("{'deviceIDs':[1001,1002]}", NVRestAPIGetDeviceIDsResponse.class).deviceIDs);
        NVRestAPIBMGetTransactionsResponse tr = roundTrip("{'count':1,'pgs':10,'pgn':2,'amountInfo':{'amount':9.5,"
                + "'income':8.5,'commission':1.0},'transactions':[{'appID':7,'amount':9.5,'income':8.5,'commission':1.0,"
                + "'createTime':1700000000000,'serialNumber':'1001000000000004','description':'d','memberName':'demo',"
                + "'distributorID':3}]}", NVRestAPIBMGetTransactionsResponse.class);
        // createTime takes epoch milliseconds, and getTime returns the same number.
        assertEquals(1700000000000L, tr.transactions.get(0).createTime.getTime());
        roundTrip("{'code':12,'level':1,'version':'1.2','locale':'en','note':'n','ucid':'90cedab5e3'}",
                NVRestAPIBMCreateNewClientVersionRequest.class);
        // The permission constant serialises as the number 15, not as its name.
        assertEquals("15", JSON.writeValueAsString(NVBMPermission.P_READ_TRANSACTION));
        // The JSON keys local and motion fill localSetting and motionSetting. The round trip also
        // shows that the explicit null of period is written back.
        NVDeviceFunctionSetting s = roundTrip("{'alarmTime':{'mode':0,'period':null},'timeAlbum':{'mode':2},"
                + "'local':{'discovery':true},'motion':{'on':true},'timeZone':8}", NVDeviceFunctionSetting.class);
        assertTrue(s.localSetting.discoveryOn && s.motionSetting.on);
    }
}

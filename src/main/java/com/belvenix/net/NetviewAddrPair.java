/*
 * Holds an address and a port and converts them between the text "addr:port" and eight bytes: four
 * dotted-decimal octets, then the port as a big-endian 32-bit value. getInstance parses text
 * through parse and yields null for blank or malformed input. fromBinary overwrites this instance
 * and returns it.
 */
package com.belvenix.net;

import com.belvenix.utils.StringUtils;

public class NetviewAddrPair {
    public static String buildAddr(String macAddr, int port) {
        return macAddr == null ? null : macAddr + ":" + port;
    }

    public static NetviewAddrPair getInstance(String addrPair){
        NetviewAddrPair res = null;
        // Blank input counts as empty because isNullOrEmpty trims, so "  " yields null without
        // calling parse.
        if(!StringUtils.isNullOrEmpty(addrPair)){
            res = new NetviewAddrPair();
            if(!res.parse(addrPair)){
                res = null;
            }
        }
        return res;
    }

    public NetviewAddrPair() {}
    public NetviewAddrPair(String addr, int port) {
        this.addr = addr;
        this.port = port;
    }
    public String addr;
    public int port;

    public boolean parse(String addrPair){
        boolean res = true;
        String[] tmp = addrPair.split(":");
        if(tmp == null || tmp.length != 2){
            res = false;
        }else{
            // addr is assigned before the port is parsed, so on a bad port the instance keeps the
            // new addr while parse returns false.
            this.addr = tmp[0];
            try{
                this.port = Integer.parseInt(tmp[1]);
            }catch(Exception e){
                res = false;
            }
        }
        return res;
    }

    public String toString() {
        return addr == null ? null : addr + ":" + port;
    }

    public byte[] toBinary(){
        byte[] ret = new byte[0];
        if(this.addr != null){
            String[] addr = this.addr.split("\\.");
            if(addr != null && addr.length == 4){
                ret = new byte[8];
                try{
                    // byteValue keeps only the low eight bits, so "200" is stored as -56 and
                    // fromBinary reads it back as 200. A non-numeric octet throws, and the result
                    // falls back to an empty array.
                    ret[0] = Integer.valueOf(addr[0]).byteValue();
                    ret[1] = Integer.valueOf(addr[1]).byteValue();
                    ret[2] = Integer.valueOf(addr[2]).byteValue();
                    ret[3] = Integer.valueOf(addr[3]).byteValue();
                    // For example, port 8080 becomes the bytes 00 00 1F 90.
                    ret[4] = (byte)(port >> 24 & 0xff);
                    ret[5] = (byte)(port >> 16 & 0xff);
                    ret[6] = (byte)(port >> 8 & 0xff);
                    ret[7] = (byte)(port >> 0 & 0xff);
                }catch(Exception e){
                    ret = new byte[0];
                }
            }
        }
        return ret;
    }

    public NetviewAddrPair fromBinary(byte[] buf){
        // A null buffer, or one not exactly eight bytes long, leaves this instance unchanged.
        if(buf != null && buf.length == 8){
            try{
                // Masking with 0xff turns the signed bytes back into values from 0 to 255.
                addr = String.valueOf(buf[0]&0xff) + "."
                        + String.valueOf(buf[1]&0xff) + "."
                        + String.valueOf(buf[2]&0xff) + "."
                        + String.valueOf(buf[3]&0xff);
                port = 0;
                port += (buf[4] << 24) & 0xff000000;
                port += (buf[5] << 16) & 0xff0000;
                port += (buf[6] << 8) & 0xff00;
                port += (buf[7] << 0) & 0xff;
            }catch(Exception e){
            }
        }
        return this;
    }

}

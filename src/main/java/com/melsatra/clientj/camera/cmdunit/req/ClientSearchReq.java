/*
 * Builds a LAN search request unit listing the wanted serial numbers and the onlyConfigured flag.
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.shade.org.json.JSONArray;
import com.melsatra.clientj.shade.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 局域网搜索请求: 序列号列表为空表示所有摄像头; onlyConfigured 只要刚配置好 Wi-Fi 的摄像头回答
 */
public class ClientSearchReq {
    /**
     * Must not be null, since writeToJSON iterates over it.
     */
    public List<String> serialNumbers = new ArrayList<String>();
    public boolean onlyConfigured;

    public JSONObject writeToJSON() {
        JSONArray arr = new JSONArray();
        for (String sn : serialNumbers)
            arr.put(sn);
        // An empty list is still sent, as an empty serialNumbers array.
        return CmdUnitConstants.newUnit(CmdUnitConstants.CLIENT_SEARCH_REQ).put("serialNumbers", arr).put("onlyConfigured", onlyConfigured);
    }
}

package com.up.ads.analysis.eventmode;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.analysis.util.ALYDeviceUtils;
import com.up.ads.analysis.util.codec.ALYStringEncoder;
import com.up.ads.analysis.manager.AnalysisManager;

import java.util.List;
import java.util.Map;

public class ALYEventUtils {

    private static final int MAX_EVENT_LENGTH = 32 * 1024;     // Size limit for a single event.
    private static final int KEY_TYPE = 1;
    private static final int VALUE_TYPE = 2;
    private static final int KEY_VALUE_TYPE = 4;

    /**
     * 构建事件
     */
    public static ALYEvent createEvent(String eventName,
                                       int appId,
                                       ALYEventLevel level,
                                       String paramMap) {

        ALYEvent event = new ALYEvent();

        Context appContext = AnalysisManager.getInstance().getAppContext();
        int appKey = ALYDeviceUtils.getAppKey(appContext);
        String channelName = "";
        if(AnalysisManager.getInstance().getConfig() != null){
            channelName = encodeLimited(AnalysisManager.getInstance().getConfig().channel);
        }

        if (channelName == null){
            channelName = "";
        }

        String sessionId = ALYDeviceUtils.getSessionId();
        event.sessionId = sessionId;
        event.eventName = eventName;
        event.eventData = buildRecord(appKey, appId,
                System.currentTimeMillis(), eventName, paramMap == null ? "" : paramMap, channelName, sessionId);
        event.sendState = 1;
        event.priority = levelToInt(level);
        event.timestamp = System.currentTimeMillis();

        return event;
    }

    private static String buildRecord(int appKey, int appId, long timeStamp,
            String eventName, String paramMap, String channelName, String sessionId) {

        StringBuilder paramAllInfo = new StringBuilder();

        if(paramMap == null) {
            paramMap = "";
        }

        if(channelName == null) {
            channelName = "";
        }
        paramAllInfo.append(String.valueOf(appKey));
        paramAllInfo.append("\u0001");
        paramAllInfo.append(String.valueOf(appId));
        paramAllInfo.append("\u0001");
        paramAllInfo.append(String.valueOf(timeStamp));
        paramAllInfo.append("\u0001");
        paramAllInfo.append(eventName);
        paramAllInfo.append("\u0001");
        paramAllInfo.append(paramMap);
        paramAllInfo.append("\u0001");
        paramAllInfo.append(channelName);
        if (sessionId != null) {
            paramAllInfo.append("\u0001");
            paramAllInfo.append(sessionId);
        }
        paramAllInfo.append(';');

        return paramAllInfo.toString();
    }

    private static int levelToInt(ALYEventLevel level){
        if (level == ALYEventLevel.ALYEventLevel_Low_Prority){
            return 1;
        }else if (level == ALYEventLevel.ALYEventLevel_Mid_Prority){
            return 2;
        }
        return 3;
    }

    /**
     * 将Map格式化成统计库接受的格式
     */
    public static String serializeMap(Map<String, String> map){

        String ret = null;

        try {
            if (map == null) {
                return ret;
            }
            StringBuilder builder = new StringBuilder();
            builder.append('[');
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                value = escape(value, VALUE_TYPE);
                builder.append(key).append(':').append(value).append('`');
            }
            if (builder.length() > 1) {
                builder.deleteCharAt(builder.length() - 1);
            }
            builder.append(']');
            ret = encodeLimited(builder.toString().trim());

        } catch (Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 将Map的List格式化成统计库接受的格式
     */
    public static String serializeList(List<Map<String,String>> list){

        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (Map<String, String> map : list) {
            StringBuilder tempBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                value = escape(value, VALUE_TYPE);
                tempBuilder.append(key).append(':').append(value).append('`');
            }
            if (tempBuilder.length() > 0) {
                tempBuilder.deleteCharAt(tempBuilder.length() - 1);
            }
            builder.append(tempBuilder.toString()).append('^');
        }
        builder.append(']');
        return encodeLimited(builder.toString().trim());
    }

    public static String encodeLimited(String data) {
        if (data.length() > MAX_EVENT_LENGTH) {
            return null;
        }
        return ALYStringEncoder.encode(data);
    }

    private static String escape(String input, int type) {
        if (TextUtils.isEmpty(input)) {
            return "";
        } else {
            try {
                String result;
                if (type == KEY_TYPE || type == KEY_VALUE_TYPE) {
                    result = input.replace(' ', '_')
                            .replace(',', '_').replace('\'', '_').replace('"', '_');
                } else {
                    result = input.replace(' ', '_')
                            .replace('^', '_').replace('`', '_')
                            .replace('[', '_').replace(']', '_')
                            .replace(',', '_')
                            .replace(':', '_').replace(';', '_').replace('\'', '_').replace('"', '_');
                }
                return result;
            } catch (Throwable ex) {
                return "";
            }
        }
    }
}

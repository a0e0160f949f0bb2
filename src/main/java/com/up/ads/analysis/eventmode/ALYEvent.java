package com.up.ads.analysis.eventmode;

/**
 * 用户事件定义
 */
public class ALYEvent {


    /**
     * 事件名称
     */
    public String eventName;

    /**
     * 事件Data
     */
    public String eventData;

    /**
     * 事件时间，单位毫秒
     */
    public long timestamp;

    /**
     * 事件优先级：越大越高
     */
    public int priority;

    /**
     * 事件的发送状态
     */
    public int sendState;

    /**
     * 事件id标记
     */
    public String sessionId;


}

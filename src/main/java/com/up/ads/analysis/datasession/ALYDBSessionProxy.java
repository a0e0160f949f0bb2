package com.up.ads.analysis.datasession;

/**
 * 数据库查询发送代理接口
 */

public interface ALYDBSessionProxy {

    /**
     * 请求查询数据库发送事件
     */
    public void requestQueryEventForSending();

    /**
     * 当userId获取时，要通知发送
     */
    public void notifyUserIdGot();

    /**
     * 设置数据库发送代理回调
     */
    public void setDBSessionCallback(ALYDBSessionCallback dbSessionCallback);

}

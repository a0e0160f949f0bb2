/*
 * Records a check-in: queues a high-priority "_CI" event with the manager, then updates the
 * check-in time through the same manager instance.
 */
package com.up.ads.analysis.sdk.api;

import com.up.ads.analysis.eventmode.ALYEvent;
import com.up.ads.analysis.eventmode.ALYEventLevel;
import com.up.ads.analysis.eventmode.ALYEventUtils;
import com.up.ads.analysis.manager.AnalysisManager;

public class SdkBootstrap {

	/**
	 * 签到：记录一条签到事件并更新签到时间
	 */
	public static void checkin() {
		ALYEvent event = ALYEventUtils.createEvent("_CI", 0, ALYEventLevel.ALYEventLevel_High_Prority, null);
		AnalysisManager.getInstance().addEvent(event);
		AnalysisManager.getInstance().updateCheckinTime();
	}
}

/*
 * Three event priorities, each holding a numeric level from 3 down to 1.
 */
package com.up.ads.analysis.eventmode;

public enum ALYEventLevel{
    ALYEventLevel_High_Prority(3),
    ALYEventLevel_Mid_Prority(2),
    ALYEventLevel_Low_Prority(1);

    private int level;
    ALYEventLevel(int lv){
        level = lv;
    }
}

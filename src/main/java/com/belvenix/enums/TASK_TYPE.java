package com.belvenix.enums;

/**
 * 播放任务类型 (ordinal 上线传输): 直播, 回放
 */
public enum TASK_TYPE {
    TASK_TYPE_LIVING, TASK_TYPE_REPLAY
}

/*
 * Stand-in for the Yunzhisheng offline TTS listener (cn.yunzhisheng.tts.offline.TTSPlayerListener),
 * which no registry here serves: the player made by basic.TTSFactory reports through it.
 */
package cn.yunzhisheng.tts.offline;

import cn.yunzhisheng.tts.offline.common.USCError;

public interface TTSPlayerListener {
    void onPlayBegin();

    void onBuffer();

    void onPlayEnd();

    void onCancel();

    void onInitFinish();

    void onError(USCError error);
}

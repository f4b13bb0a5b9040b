/*
 * Stand-in for the Yunzhisheng offline TTS player (cn.yunzhisheng.tts.offline.basic.ITTSControl),
 * which no registry here serves; TTSFactory makes one.
 */
package cn.yunzhisheng.tts.offline.basic;

import cn.yunzhisheng.tts.offline.TTSPlayerListener;

public interface ITTSControl {
    void setVoiceSpeed(float speed);

    void setTTSListener(TTSPlayerListener listener);

    void init();

    void play(String text);

    void stop();

    void cancel();
}

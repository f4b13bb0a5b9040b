/*
 * Stand-in for the Yunzhisheng offline TTS engine (cn.yunzhisheng.tts.offline.basic.TTSFactory),
 * which no registry here serves, and whose speech models can't be had. Its player speaks in time
 * only, on the main thread: init finishes through onInitFinish; play reports onPlayBegin and,
 * after 100 ms per character at speed 1 (longer when slower), onPlayEnd; play before init
 * finished reports onError; stop and cancel end the text playing, reporting onCancel.
 */
package cn.yunzhisheng.tts.offline.basic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.yunzhisheng.tts.offline.TTSPlayerListener;
import cn.yunzhisheng.tts.offline.common.USCError;

public class TTSFactory {

    public static ITTSControl createTTSControl(Context context, String appKey) {
        return new Player();
    }

    private static class Player implements ITTSControl {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private TTSPlayerListener listener;
        private float speed = 1f;
        private boolean ready;
        private Runnable end;

        @Override
        public void setVoiceSpeed(float speed) {
            this.speed = speed;
        }

        @Override
        public void setTTSListener(TTSPlayerListener listener) {
            this.listener = listener;
        }

        @Override
        public void init() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ready = true;
                    listener.onInitFinish();
                }
            });
        }

        @Override
        public void play(String text) {
            if (!ready) {
                listener.onError(new USCError("not initialized"));
                return;
            }
            cancel();
            end = new Runnable() {
                @Override
                public void run() {
                    end = null;
                    listener.onPlayEnd();
                }
            };
            listener.onPlayBegin();
            handler.postDelayed(end, (long) (text.length() * 100 / speed));
        }

        @Override
        public void stop() {
            cancel();
        }

        @Override
        public void cancel() {
            if (end != null) {
                handler.removeCallbacks(end);
                end = null;
                listener.onCancel();
            }
        }
    }
}

/*
 * Stand-in for the Yunzhisheng offline TTS error (cn.yunzhisheng.tts.offline.common.USCError),
 * which no registry here serves.
 */
package cn.yunzhisheng.tts.offline.common;

public class USCError {
    private final String msg;

    public USCError(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return msg;
    }
}

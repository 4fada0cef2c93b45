// Stand-in for the Netease live player SDK: NEMediaPlayer, only the download-tactics answers NEDownTactics gives it (no media).
package com.netease.neliveplayer;

public class NEMediaPlayer {

    private boolean useIpCenterSchedule;
    private String hostPullUrl;
    private int startTime;
    private int bufferTime;
    private boolean tacticsFailed;

    public void onDownTacticsFinished(boolean useIpCenterSchedule, String hostPullUrl, int startTime, int bufferTime) {
        this.useIpCenterSchedule = useIpCenterSchedule;
        this.hostPullUrl = hostPullUrl;
        this.startTime = startTime;
        this.bufferTime = bufferTime;
        this.tacticsFailed = false;
    }

    public void onDownTacticsError() {
        this.tacticsFailed = true;
    }
}

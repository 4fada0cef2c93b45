/*
 * Tells a player whether its source is a local or online video, or a live stream.
 */
package com.midero.teaching.livelesson;

public enum VideoSourceType {
	LOCAL_OR_NET_VIDEO,//本地或在线视频
	LIVE_STREAM_VIDEO;//直播流
}

// Stand-in for the Zego AVRoom SDK: TextMsg, a text message broadcast in an audio room.
package com.zego;

import android.text.format.Time;

public class TextMsg {

	public RoomUser SendUser = new RoomUser();

	public String Msg;

	public Time SendTime = new Time();
}

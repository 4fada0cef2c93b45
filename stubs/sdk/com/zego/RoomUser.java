// Stand-in for the Zego AVRoom SDK: RoomUser, one member of an audio room.
package com.zego;

public class RoomUser {

	public String strID;

	public String strName;
}

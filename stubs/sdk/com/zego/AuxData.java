// Stand-in for the Zego AVRoom SDK: AuxData, the extra audio a callback may hand back to be mixed in (none here: no media).
package com.zego;

public class AuxData {
}

-- Stand-in for the app's server side of the tutoring call (`ztmomo:iq:rtc` IQs, which the app sends
-- without a 'to'): prosody hands each such IQ to the broker, stubs/server/com/midero/stubs/
-- RtcBroker.java, logged in as the account "rtc", as a message whose id is the IQ's id and whose
-- body is the IQ's <rtc/> payload. The broker answers and relays itself. Each JVM that runs a
-- backend stand-in logs in a broker of its own (resource "broker-<pid>"), and claims the streams
-- of its JVM's clients (<claim xmlns="urn:x-midero:rtc-broker">stream id</claim> in an IQ set to
-- the host): a claimed stream's IQs go to the broker that claimed it, others to the newest broker.
-- It also hands messages of type "midero" sent to a bare JID to the user's connected resources.
local st = require "util.stanza";
local jid_split = require "util.jid".split;

local CLAIM = "urn:x-midero:rtc-broker";
-- The broker (full JID) that claimed each client stream, by stream id.
local claims = {};

module:hook("iq-set/host/" .. CLAIM .. ":claim", function(event)
	local origin, stanza = event.origin, event.stanza;
	local stream = stanza:get_child_text("claim", CLAIM);
	if origin.username ~= "rtc" or not stream then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	claims[stream] = origin.full_jid;
	origin.send(st.reply(stanza));
	return true;
end);

module:hook("resource-unbind", function(event)
	claims[event.session.streamid or ""] = nil;
end);

local function forward(event)
	local origin, stanza = event.origin, event.stanza;
	local accounts = prosody.hosts[module.host].sessions;
	local claimed = origin.streamid and claims[origin.streamid];
	local broker = claimed and prosody.full_sessions[claimed];
	for _, session in pairs(not claimed and accounts["rtc"] and accounts["rtc"].sessions or {}) do
		if not broker or (session.conntime or 0) >= (broker.conntime or 0) then
			broker = session;
		end
	end
	if not broker or origin.username == "rtc" then
		origin.send(st.error_reply(stanza, "cancel", "service-unavailable"));
		return true;
	end
	local payload = stanza:get_child("rtc", "ztmomo:iq:rtc");
	broker.send(st.message({ to = broker.full_jid, from = origin.full_jid, id = stanza.attr.id, type = "normal" })
		:text_tag("body", tostring(payload)));
	return true;
end

module:hook("iq-set/self/ztmomo:iq:rtc:rtc", forward);
module:hook("iq-set/bare/ztmomo:iq:rtc:rtc", forward);
module:hook("iq-set/host/ztmomo:iq:rtc:rtc", forward);

-- The app's clients send no presence, yet its server hands the whiteboard's strokes (messages of
-- type "midero" to the peer's bare JID) to the peer's connected resources, as done here.
module:hook("message/bare", function(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "midero" then
		return;
	end
	local node = jid_split(stanza.attr.to);
	local user = node and prosody.hosts[module.host].sessions[node];
	if not user then
		return;
	end
	for _, session in pairs(user.sessions) do
		local copy = st.clone(stanza);
		copy.attr.to = session.full_jid;
		session.send(copy);
	end
	return true;
end, 10);

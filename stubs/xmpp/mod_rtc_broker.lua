-- Stand-in for the app's server side of the tutoring call (`ztmomo:iq:rtc` IQs, which the app sends
-- without a 'to'): prosody hands each such IQ to the broker, stubs/server/com/midero/stubs/
-- RtcBroker.java, logged in as the account "rtc" (its newest session), as a message whose id is
-- the IQ's id and whose body is the IQ's <rtc/> payload. The broker answers and relays itself.
local st = require "util.stanza";

local function forward(event)
	local origin, stanza = event.origin, event.stanza;
	local accounts = prosody.hosts[module.host].sessions;
	local broker;
	for _, session in pairs(accounts["rtc"] and accounts["rtc"].sessions or {}) do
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

-- Stand-in for the app's XMPP server on a second log-in with the same resource: the old stream is
-- closed with a bare <conflict/> stream error, without the <text/> that prosody adds and that
-- Smack 3.2.1 would read as the error's code.
module:hook("pre-resource-bind", function(event)
	local session, resource = event.session, event.resource;
	local user = prosody.hosts[session.host].sessions[session.username];
	local old = user and resource and user.sessions[resource];
	if old and old ~= session then
		old:close({ condition = "conflict" });
	end
end, 10);

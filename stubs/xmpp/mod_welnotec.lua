-- Stand-in for the chat server's link to the app's REST API (stubs/server RestServer), a prosody module:
-- * every chat message with a body that a member sends is copied to the REST server (POST <welnotec_rest_url>
--   xmpp/message: from, to = nicks, body), which stores it for messages/conversation and the inbox;
-- * POST /welnotec/user (nick, password) makes or updates a member's account;
-- * POST /welnotec/message (from, to = nicks, body, optional type, url, mime) delivers a message the REST server
--   stored, with <meta xmlns="welnotec:meta"> when it has a type.
local http = require "net.http";
local formencode, formdecode = require "util.http".formencode, require "util.http".formdecode;
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local usermanager = require "core.usermanager";

local host = module.host;
local rest_url = module:get_option_string("welnotec_rest_url", "");

local function copy_to_rest(event)
	local origin, stanza = event.origin, event.stanza;
	local to_node, to_host = jid_split(stanza.attr.to);
	local body, type = stanza:get_child_text("body"), stanza.attr.type or "normal";
	if rest_url == "" or not body or to_host ~= host or (type ~= "chat" and type ~= "normal") then return; end
	http.request(rest_url .. "xmpp/message", {
		method = "POST";
		headers = { ["Content-Type"] = "application/x-www-form-urlencoded" };
		body = formencode({ from = origin.username, to = to_node, body = body });
	}, function (response, code)
		if code ~= 200 then module:log("warn", "REST server answered %s: %s", tostring(code), tostring(response)); end
	end);
end
module:hook("pre-message/bare", copy_to_rest);
module:hook("pre-message/full", copy_to_rest);

module:depends("http");
module:provides("http", {
	route = {
		["POST /user"] = function (event)
			local form = formdecode(event.request.body or "");
			local user = nodeprep(form.nick or "");
			if not user or not form.password then return 400; end
			return usermanager.create_user(user, form.password, host) and 200 or 500;
		end;
		["POST /message"] = function (event)
			local form = formdecode(event.request.body or "");
			local from, to = nodeprep(form.from or ""), nodeprep(form.to or "");
			if not from or not to or not form.body then return 400; end
			local message = st.message({ from = from .. "@" .. host, to = to .. "@" .. host, type = "chat" })
				:tag("body"):text(form.body):up();
			if form.type then
				message:tag("meta", { xmlns = "welnotec:meta" }):tag("type"):text(form.type):up();
				if form.url then message:tag("url"):text(form.url):up(); end
				if form.mime then message:tag("mime"):text(form.mime):up(); end
			end
			module:send(message);
			return 200;
		end;
	};
});

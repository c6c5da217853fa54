/*
 * Each method builds one request, sets the token it needs and queues it through Api. The two logs
 * use SilentRestListener, so callers pass no listener. ads parses the body itself so that the JSON
 * type field can pick the model class.
 */
package com.welnotec.rest.API;

import com.android.volley.Request;
import com.welnotec.models.AdModel;
import com.welnotec.models.AdModelMedia;
import com.welnotec.models.AdModelString;
import com.welnotec.models.DeviceInfo;
import com.welnotec.models.NotificationSettingsModel;
import com.welnotec.models.Reward;
import com.welnotec.rest.GSONRequest;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.RestRequest;
import com.welnotec.rest.SilentRestListener;
import com.welnotec.rest.VoidRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

/**
 * App-level calls: event and device logs, coin rewards, notification settings and ads.
 */
public final class App extends Api {

    private App() {
    }

    /**
     * Fire and forget.
     */
    public static void log(String event, RestAuthorizeType authorizeType) {
        // The caller picks the authorization, so events can be logged with whichever token it has.
        addRequest(new VoidRequest(Request.Method.POST, "app/log", SilentRestListener.DEFAULT)
                .setRestAuthorizeType(authorizeType)
                .addPost("event", event));
    }

    /**
     * Fire and forget; sends the device details the same way Push.register does.
     */
    public static void logDevice(UUID deviceUuid, RestAuthorizeType authorizeType) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // deviceUuid must not be null, since toString is called on it.
        addRequest(new VoidRequest(Request.Method.POST, "app/log/device", SilentRestListener.DEFAULT)
                .setRestAuthorizeType(authorizeType)
                .addPost("uuid", deviceUuid.toString())
                .addPost("deviceInfo[device]", deviceInfo.device)
                .addPost("deviceInfo[model]", deviceInfo.model)
                .addPost("deviceInfo[version]", deviceInfo.version));
    }

    /**
     * Collects the coins due now (daily streak and hourly) and says what was given.
     */
    public static void rewards(RestListener<Reward> listener) {
        // Uses the account token, because rewards belong to the logged-in user.
        addRequest(new GSONRequest<Reward>(Request.Method.GET, "app/rewards", listener, Reward.class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT));
    }

    public static void getNotifications(RestListener<NotificationSettingsModel> listener) {
        addRequest(new GSONRequest<NotificationSettingsModel>(Request.Method.GET, "app/notifications", listener,
                NotificationSettingsModel.class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT));
    }

    /**
     * type is "friends" or "others".
     */
    public static void editNotification(String type, int value, RestListener listener) {
        // Both go as form fields; getNotifications reads the stored values back.
        addRequest(new VoidRequest(Request.Method.POST, "app/notifications", listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("type", type)
                .addPost("value", value));
    }

    /**
     * The ad's "type" picks the model: media gets AdModelMedia, html and text get AdModelString.
     */
    public static void ads(String zone, String format, RestListener<AdModel> listener) {
        // Uses only the client token, so ads load without a logged-in user.
        addRequest(new RestRequest<AdModel>(Request.Method.GET, "app/ads", listener) {
            @Override
            protected AdModel parseJSON(String json) throws Exception {
                // The body is parsed to a JsonObject to read "type", and Gson then maps that same
                // object onto the chosen class. If "type" is missing, get returns null and the
                // call throws out of parseJSON.
                JsonObject object = new JsonParser().parse(json).getAsJsonObject();
                // Example: {"type":"media",…} becomes AdModelMedia; "html", "text" or any other
                // value becomes AdModelString.
                boolean media = "media".equals(object.get("type").getAsString());
                return new Gson().fromJson(object, media ? AdModelMedia.class : AdModelString.class);
            }
        }
                .setRestAuthorizeType(RestAuthorizeType.CLIENT)
                .addGetParam("zone", zone)
                .addGetParam("format", format));
    }
}

/*
 * Registers and unregisters this device's push token with the server, both with POST and ACCOUNT
 * authorization. register sends the app id, the token, the install UUID, the version code and
 * three device fields. The device fields use bracketed names such as "deviceInfo[model]", so they
 * arrive as one nested deviceInfo value.
 */
package com.welnotec.rest.API;

import com.android.volley.Request;
import com.welnotec.models.DeviceInfo;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.VoidRequest;

import java.util.UUID;

public final class Push extends Api {

    private Push(){}

    /**
     * uuid and deviceInfo must be non-null, because uuid.toString() and the deviceInfo fields are
     * read while the request is built.
     */
    public static void register(String appId, String token, DeviceInfo deviceInfo, UUID uuid,
                                int versionCode, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.POST, "push/gcm/register", listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("appId", appId)
                .addPost("token", token)
                .addPost("uuid", uuid.toString())
                .addPost("appVersion", versionCode)
                .addPost("deviceInfo[device]", deviceInfo.device)
                .addPost("deviceInfo[model]", deviceInfo.model)
                .addPost("deviceInfo[version]", deviceInfo.version);

        addRequest(request);
    }

    public static void unregister(String appId, String token, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.POST, "push/gcm/unregister", listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("appId", appId)
                .addPost("token", token);

        // Unlike every other call here, this one is queued through the two-argument addRequest
        // overload with false.
        addRequest(request, false);
    }
}

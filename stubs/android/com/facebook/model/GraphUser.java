// Stand-in for the Facebook SDK 3.x com.facebook.model.GraphUser: the Facebook Graph service is not
// rebuilt here (see com.facebook.Request). The Graph object of a user.
package com.facebook.model;

/**
 * No getId or getName, unlike the SDK.
 */
public interface GraphUser extends GraphObject {
}

/*
 * One object serves two roles: toXML writes it as a Smack packet extension, and the parcel code
 * lets components pass it to each other. The two encode type differently. The XML uses the
 * lower-cased constant name, while the parcel uses the ordinal, with -1 for a missing type. url
 * and mime are optional in both.
 */
package com.welnotec.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.util.Locale;

/**
 * What a chat message carries besides its text: a file, a gift or a friend/private photo event.
 * It comes as "meta" in messages/conversation and as the XMPP extension
 * {@code <meta xmlns="welnotec:meta"><type>gift</type><url>..</url><mime>..</mime></meta>}
 * (read by MetaXMPPExtensionProvider). Type values are the constant names in lower case in both.
 */
public class XMPPMeta implements PacketExtension, Parcelable {
    public static final String ELEMENT = "meta";
    public static final String NAMESPACE = "welnotec:meta";

    public Type type;
    public String url;
    public String mime;

    public XMPPMeta() {
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Closes the start tag that the XmlStringBuilder constructor opened with the element name
        // and namespace, so the child elements can follow.
        xml.rightAngelBracket();
        if (type != null) {
            // Written only when set. Lower-casing with Locale.US turns GIFT into "gift" whatever
            // the device language.
            xml.element("type", type.name().toLowerCase(Locale.US));
        }
        // optElement leaves url and mime out when they are null.
        xml.optElement("url", url);
        xml.optElement("mime", mime);
        xml.closeElement(this);
        return xml;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public XMPPMeta(Parcel in) {
        int t = in.readInt();
        // The ordinal is an index into Type.values(). Reordering or inserting constants changes
        // which type an already written parcel decodes to.
        type = t < 0 ? null : Type.values()[t];
        url = in.readString();
        mime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(url);
        dest.writeString(mime);
    }

    public static final Parcelable.Creator<XMPPMeta> CREATOR = new Parcelable.Creator<XMPPMeta>() {
        @Override
        public XMPPMeta createFromParcel(Parcel source) {
            return new XMPPMeta(source);
        }

        @Override
        public XMPPMeta[] newArray(int size) {
            return new XMPPMeta[size];
        }
    };

    public enum Type {
        @SerializedName("private_file") PRIVATE_FILE,
        @SerializedName("friend_invite") FRIEND_INVITE,
        @SerializedName("private_photo_request") PRIVATE_PHOTO_REQUEST,
        @SerializedName("private_photo_confirm") PRIVATE_PHOTO_CONFIRM,
        @SerializedName("gift") GIFT
    }
}

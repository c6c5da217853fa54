/*
 * Member search criteria, where one of exact nick, nick fragment, phone number or id is normally
 * filled in.
 */
package com.welnotec.models;

public class MembersSearchParams {
    public String nick;
    public String nickPart;
    public String msisdn;
    public Integer id;

    public MembersSearchParams() {
    }

    public MembersSearchParams(String nick) {
        this.nick = nick;
    }

    /**
     * Named factory because a second String constructor would clash with the exact-nick one.
     */
    public static MembersSearchParams createInstanceUsingNickPart(String nickPart) {
        MembersSearchParams instance = new MembersSearchParams();
        instance.nickPart = nickPart;
        return instance;
    }
}

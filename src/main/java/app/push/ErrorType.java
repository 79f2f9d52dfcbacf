/*
 * Enumerates stage outcome codes and looks one up by its value.
 */
package app.push;

/**
 * Push connection outcomes by stage. Within a stage the failure codes sit at the stage's success
 * code plus the cause code of ErrorCodes (105 read timeout, 109 reset, 110 broken pipe, 199 other
 * TCP, 499 BOSH).
 */
public enum ErrorType {
    /**
     * Worked example: a reset in the channel stage gives 30000 + 109 = 30109,
     * CHANNEL_TCP_CONNRESET. The codes ending in 500 and 999 are not sums with an ErrorCodes
     * value.
     */
    CONN_SUCCESS(10000), CONN_TCP_READ_TIMEOUT(10105), CONN_TCP_CONNRESET(10109), CONN_TCP_BROKEN_PIPE(10110),
    CONN_TCP_ERR_OTHER(10199), CONN_BOSH_ERR(10499), CONN_BOSH_UNKNOWNHOST(10500), CONN_XMPP_ERR(10999),
    BIND_TCP_READ_TIMEOUT(20105), BIND_TCP_CONNRESET(20109), BIND_TCP_BROKEN_PIPE(20110), BIND_TCP_ERR(20199),
    BIND_BOSH_ERR(20499), BIND_BOSH_ITEM_NOT_FOUND(20500), BIND_XMPP_ERR(20999),
    CHANNEL_TCP_READTIMEOUT(30105), CHANNEL_TCP_CONNRESET(30109), CHANNEL_TCP_BROKEN_PIPE(30110), CHANNEL_TCP_ERR(30199),
    CHANNEL_BOSH_EXCEPTION(30499), CHANNEL_BOSH_ITEMNOTFIND(30500), CHANNEL_XMPPEXCEPTION(30999),
    GSLB_REQUEST_SUCCESS(40000), GSLB_TCP_READTIMEOUT(40105), GSLB_TCP_CONNRESET(40109), GSLB_TCP_BROKEN_PIPE(40110),
    GSLB_TCP_ERR_OTHER(40199), GSLB_ERR(40499);

    private final int code;

    ErrorType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Null for a code no type has. */
    public static ErrorType fromCode(int code) {
        // Each call scans all values in order. A code with no entry returns null, for example
        // 20000, because the bind stage has no success type.
        for (ErrorType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}

// Stand-in for the Heytap push SDK's data message model (not served by any registry).
package com.heytap.msp.push.mode;

public class DataMessage {
    public String messageID;
    public String title;
    public String content;
}

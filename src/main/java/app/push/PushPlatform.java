/*
 * Lists the push channels, each tagged with a numeric code from 1 to 4.
 */
package app.push;

/**
 * 推送渠道
 */
public enum PushPlatform {
    ASSEMBLE_PUSH_HUAWEI(1),
    ASSEMBLE_PUSH_FCM(2),
    ASSEMBLE_PUSH_COS(3),
    ASSEMBLE_PUSH_FTOS(4);

    PushPlatform(int code) {
        this.code = code;
    }

    private int code;

}

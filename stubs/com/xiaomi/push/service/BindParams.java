// Stand-in for the Xiaomi push SDK's channel bind parameters (not served by any registry).
package com.xiaomi.push.service;

public class BindParams {
    public String token;
    public String clientAttrs;
    public String cloudAttrs;
    public String authMethod;
    public String appId;
    public String channelId;
    public String host;
    public String security;
    public boolean kick;
}

package app.mcs.download;

import com.heytap.msp.push.callback.ILiquidTaskQueryCallback;
import com.heytap.msp.push.callback.IPackageAuthCallbackListener;

import java.util.List;

/**
 * 一次查询调用的上下文。
 */
public final class PendingQuery {

    /** 查询回调 */
    public ILiquidTaskQueryCallback queryCallback;

    /** 授权结果监听器 */
    public IPackageAuthCallbackListener authListener;

    /** 请求列表 */
    public List requests;

    /** 包名 */
    public String packageName;

    /** 查询类型 */
    public int queryType;
}

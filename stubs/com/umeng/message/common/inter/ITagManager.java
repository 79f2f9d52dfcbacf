// Stand-in for Umeng's ITagManager: the tag calls of the local push service (com.umeng.message.PushAgent) and
// their Result, whose status is "ok" or the reason of a failure. The callbacks are taken as "? super Result" so
// that the repo's raw UPushTagCallback implementations fit when Kotlin passes them.
package com.umeng.message.common.inter;

import com.umeng.message.api.UPushTagCallback;

public interface ITagManager {
    void addTags(UPushTagCallback<? super Result> callback, String... tags);

    void deleteTags(UPushTagCallback<? super Result> callback, String... tags);

    class Result {
        public static final String SUCCESS = "ok";

        public String status;

        public Result(String status) {
            this.status = status;
        }
    }
}

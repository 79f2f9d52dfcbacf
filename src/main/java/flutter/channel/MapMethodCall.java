/*
 * Presents one argument map as a BaseOperation whose outcome is buffered in a BufferedResult
 * rather than sent anywhere. The method name comes from the map's method entry. Once the operation
 * completes, appendResult or appendError copies the buffered outcome into the caller's list,
 * unless noResult is set.
 */
package flutter.channel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import batch.BufferedResult;
import operation.BaseOperation;

public final class MapMethodCall extends BaseOperation {
    public final Map arguments;
    public final BufferedResult outcome;
    public final boolean noResult;

    public MapMethodCall(Map arguments, boolean noResult) {
        super(6);
        this.outcome = new BufferedResult(4, false);
        this.arguments = arguments;
        this.noResult = noResult;
    }

    @Override // operation.BaseOperation
    public final Object getArgument(String key) {
        return this.arguments.get(key);
    }

    @Override // operation.BaseOperation
    public final String getMethod() {
        return (String) this.arguments.get("method");
    }

    @Override // operation.BaseOperation
    public final boolean getNoResult() {
        return this.noResult;
    }

    @Override // operation.BaseOperation
    public final ResultSink getOperationResult() {
        return this.outcome;
    }

    @Override // operation.BaseOperation
    public final boolean hasTransactionId() {
        return this.arguments.containsKey("transactionId");
    }

    /**
     * Adds {result: outcome} to the list; a non-null outcome that is not Serializable makes the
     * cast throw ClassCastException. With noResult the list gets nothing, so it can end up shorter
     * than the number of operations.
     */
    public final void appendResult(ArrayList result) {
        if (getNoResult()) {
            return;
        }
        HashMap resultMap = new HashMap();
        resultMap.put("result", (Serializable) this.outcome.result);
        result.add(resultMap);
    }

    public final void appendError(ArrayList result) {
        if (getNoResult()) {
            return;
        }
        // Adds {error: {code, message, data}} from the buffered error, where data must be a
        // HashMap or null.
        HashMap errorMap = new HashMap();
        HashMap details = new HashMap();
        details.put("code", (String) this.outcome.code);
        details.put("message", (String) this.outcome.message);
        details.put("data", (HashMap) this.outcome.data);
        errorMap.put("error", details);
        result.add(errorMap);
    }
}

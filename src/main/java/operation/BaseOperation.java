/*
 * Abstract operation whose subclasses supply its arguments, method name, result sink and
 * transaction flag.
 */
package operation;

import flutter.channel.ResultSink;

/** One database operation: its method, its arguments and where its outcome goes. */
public abstract class BaseOperation {
    public BaseOperation(int kind) {
    }

    public abstract Object getArgument(String key);

    public abstract String getMethod();

    public abstract ResultSink getOperationResult();

    public abstract boolean hasTransactionId();

    public boolean getNoResult() {
        // True only when the noResult argument is Boolean.TRUE; null, false or a value of any
        // other type gives false.
        return Boolean.TRUE.equals(getArgument("noResult"));
    }
}

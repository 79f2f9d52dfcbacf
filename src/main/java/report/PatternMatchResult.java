/*
 * Shared holder for a report service object and the latest report result.
 */
package report;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

/** The device data report: the RPC service that sends it, and the last result it gave. */
public final class PatternMatchResult {
    public static volatile DataReportResult lastResult;
    public Object service;
}

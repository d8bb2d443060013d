// Stand-in for the push SDK's report payload.
package com.pushwoosh.core.report;

public class ReportData<T> {
    private final T data;

    public ReportData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}

// Stand-in for the download manager library (com.novoda.downloadmanager), which no registry here
// serves: a query over the downloads, filtered by status bits.
package com.novoda.downloadmanager.lib;

/**
 * Selects downloads whose status (1 queued, 2 downloading, 4 paused, 8 complete, 16 failed) has a
 * bit in the filter.
 */
public class BatchQuery {

    public static final BatchQuery ALL = new BatchQuery(~0);

    final int mStatusFilter;

    private BatchQuery(int statusFilter) {
        mStatusFilter = statusFilter;
    }

    public static class Builder {

        private int mStatusFilter = ~0;

        public Builder withStatusFilter(int statusFilter) {
            mStatusFilter = statusFilter;
            return this;
        }

        public BatchQuery build() {
            return new BatchQuery(mStatusFilter);
        }
    }
}

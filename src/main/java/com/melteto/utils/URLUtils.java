/*
 * Builds the request url for one page of outbreaks from a Params holder the caller fills. Page,
 * projectId and tillDate are always appended; search, date and ordering are added only when set.
 */
package com.melteto.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Urls of the server calls that take parameters.
 */
public class URLUtils {

    /**
     * A page of the outbreaks the logged-in user may see. The caller adds "&discharge=".
     */
    public static class FetchOutbreaksByUser {

        public static class Params {
            public OutbreakConstants.OutbreakFilterType outbreakType;
            public String searchText;
            public Calendar calendarFilter;
            public String orderBy;
            public long tillDate;
            public int page;
            public int projectId;
        }

        public static String getUrl(Params params) {
            String url = "https://health-sync.example/reports/outbreaks/?page=" + params.page
                    + "&projectId=" + params.projectId + "&tillDate=" + params.tillDate;
            // An empty search text is skipped just like null.
            if (params.searchText != null && !params.searchText.isEmpty())
                url += "&search=" + params.searchText;
            // Only the calendar's day is sent; the time of day is dropped.
            if (params.calendarFilter != null)
                url += "&date=" + new SimpleDateFormat("yyyy-MM-dd").format(params.calendarFilter.getTime());
            // orderBy follows a bare "&", so it must already carry its own name and value.
            if (params.orderBy != null)
                url += "&" + params.orderBy;
            return url;
        }
    }
}

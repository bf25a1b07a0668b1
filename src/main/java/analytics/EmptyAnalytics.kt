package analytics

/** The API handed out when opted out: every call does nothing. */
class EmptyAnalytics : AnalyticsApi()

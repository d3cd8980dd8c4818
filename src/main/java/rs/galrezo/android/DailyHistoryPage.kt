package rs.galrezo.android

/** Страница историје објављених тикета. */
data class DailyHistoryPage(val tickets: List<PublishedDailyTicket>, val hasMore: Boolean)

package rs.galrezo.android

// Saved and daily stats blocks.
data class TicketStatistics(
    val saved: TicketStats,
    val daily: TicketStats,
)

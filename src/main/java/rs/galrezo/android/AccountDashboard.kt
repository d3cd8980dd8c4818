/*
 * Holds a user's account data and maps the selected preset IDs to tip codes.
 */
package rs.galrezo.android

data class AccountDashboard(
    val profile: MobileProfile,
    val preferences: DailyPreferences,
    val tipOptions: List<RemoteTip>,
    val presetIds: List<Int>?,
    val tickets: List<RemoteTicket>,
    val dailyHistory: List<RemoteDailyTicket>,
) {
    /**
     * Stays null when presetIds is null; IDs that match no tip option are skipped.
     */
    val presetCodes: List<String>?
        get() = presetIds?.mapNotNull { id ->
            tipOptions.firstOrNull { option -> option.id == id }?.code
        }
}

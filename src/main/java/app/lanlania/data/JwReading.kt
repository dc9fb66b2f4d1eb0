/*
 * Enumerates five readings, each pairing a title with an emoji, in a fixed declaration order.
 */
package app.lanlania.data

enum class JwReading(val title: String, val emoji: String) {
    Watchtower("Watchtower study", "📰"),
    BibleStudy("Congregation Bible study", "👥"),
    DailyText("Daily text", "☀️"),
    Bible("Read the Bible", "📖"),
    BibleWeek("This week's Bible reading", "🗓️"),
}

package app.lanlania.data

/**
 * A language jw.org publishes in. [code] is the language code jw.org's mediator API expects in its
 * paths; [wol] and [tag] are the other identifiers kept for the same language.
 */
data class JwLanguage(val code: String, val name: String, val wol: String, val tag: String)

package app.lanlania.data

/** Everything needed to reach the server. */
data class ServerConfig(val baseUrl: String, val username: String, val password: String)

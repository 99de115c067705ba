package cc.dorriro.slurp.data.model

// Request model for the token endpoint
data class LoginRequest(
    val username: String,
    val password: String
)

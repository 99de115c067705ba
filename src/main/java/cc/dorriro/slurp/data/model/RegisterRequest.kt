package cc.dorriro.slurp.data.model

// Request model for user registration
data class RegisterRequest(
    val username: String,
    val password: String,
    val password2: String,
    val email: String,
    val first_name: String,
    val last_name: String
)

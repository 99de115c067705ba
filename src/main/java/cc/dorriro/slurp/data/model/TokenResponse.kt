/*
 * Holds an access token and a refresh token as plain strings.
 */
package cc.dorriro.slurp.data.model

data class TokenResponse(
    val access: String,
    val refresh: String
)

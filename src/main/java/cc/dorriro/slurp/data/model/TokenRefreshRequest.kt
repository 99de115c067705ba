/*
 * Wraps a single refresh string as a one-field request model.
 */
package cc.dorriro.slurp.data.model

data class TokenRefreshRequest(
    val refresh: String
)

/*
 * Holds a user's integer id and username as one immutable value.
 */
package cc.dorriro.slurp.data.model

data class User(
    val id: Int,
    val username: String
)

/*
 * Holds one profile record, with following and favorites kept as integer lists.
 */
package cc.dorriro.slurp.data.model

data class Profile(
    val id: Int,
    val user: Int,
    val display: String?,
    val premium: Boolean,
    val following: List<Int>,
    val favorites: List<Int>
)

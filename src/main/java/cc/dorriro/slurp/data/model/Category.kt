package cc.dorriro.slurp.data.model

/**
 * A bottle's category; bottles refer to it by id.
 */
data class Category(
    val id: Int,
    val name: String
)

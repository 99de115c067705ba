package cc.dorriro.slurp.data.model

/**
 * Generic paginated response wrapper.
 */
data class PaginatedResponse<T>(
    val count: Int,
    val next: String?,
    val previous: String?,
    val results: List<T>
)

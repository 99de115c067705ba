package cc.dorriro.slurp.data.model

// Request model for profile updates
data class ProfileUpdateRequest(
    val display: String?,
    val following: List<Int>?,
    val favorites: List<Int>?
)

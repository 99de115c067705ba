package cc.dorriro.slurp.data.model

/**
 * Field names map straight to JSON keys, so renaming a property breaks deserialization.
 */
data class Me(
    val currentUser: String?,
    val currentUserId: Int,
    val currentUserProfileId: Int,
    val currentUserIsStaff: Boolean, // Whether the user is staff
    val currentUserIsAdmin: Boolean, // Whether the user is admin
    val bottles: Int,
    val favorites: Int,
    val following: Int,
    val random: Int
)

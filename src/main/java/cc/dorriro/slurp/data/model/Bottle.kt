/*
 * Holds one bottle record as parsed by Gson, mapping the JSON key creation_date onto creationDate.
 */
package cc.dorriro.slurp.data.model

import com.google.gson.annotations.SerializedName

data class Bottle(
    val id: Int,
    val name: String,
    val image: String,
    val note: String,
    val comment: String?,
    @SerializedName("creation_date") val creationDate: String?,
    val category: Int,
    val author: Int
)

/*
 * Maps the note strings "1" through "5" onto enum constants.
 */
package cc.dorriro.slurp.data.model

enum class NoteEnum(val value: String) {
    ONE("1"),
    TWO("2"),
    THREE("3"),
    FOUR("4"),
    FIVE("5");

    companion object {
        fun fromValue(value: String): NoteEnum {
            // Any other string, such as "6" or " 1", yields THREE instead of throwing.
            return entries.find { it.value == value } ?: THREE // Default to THREE
        }
    }
}

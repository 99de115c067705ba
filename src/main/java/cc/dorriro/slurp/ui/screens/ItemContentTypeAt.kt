/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package cc.dorriro.slurp.ui.screens

class ItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}

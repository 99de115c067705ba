/*
 * Turns an index into a key by applying key to items[index].
 */
package cc.dorriro.slurp.ui.screens

class ItemKeyAt(private val key: (item: Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}

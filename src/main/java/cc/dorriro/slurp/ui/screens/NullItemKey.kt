/*
 * Key function that returns null for any item it receives.
 */
package cc.dorriro.slurp.ui.screens

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}

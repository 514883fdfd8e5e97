/*
 * A function object mapping any item, including null, to null.
 */
package com.example.neondash.ui

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

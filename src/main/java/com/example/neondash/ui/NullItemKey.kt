package com.example.neondash.ui

// Default key selector for list items: every item gets a null key.
object NullItemKey : Function1<Any?, Void?> {
    /**
     * Ignores the item, so every item gets the same null key.
     */
    override fun invoke(it: Any?): Void? {
        return null
    }
}

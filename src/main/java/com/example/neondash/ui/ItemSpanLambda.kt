/*
 * Adapts a per-item grid span function to the index-based form a lazy grid calls. The span scope
 * is passed through unchanged, and the item is looked up as items[index], so an index outside the
 * list throws.
 */
package com.example.neondash.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {

        return span(scope, items[index])
    }
}

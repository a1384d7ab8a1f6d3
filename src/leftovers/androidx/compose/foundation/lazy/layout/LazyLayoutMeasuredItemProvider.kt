/*
 * Measures each lazy layout item index once and keeps its placeables for reuse, while subclasses
 * build their own measured item from an index, lane and span.
 */
package androidx.compose.foundation.lazy.layout

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import collection.CacheSentinels
import collection.IndexedValueCache
import measure.PlaceableCollector

abstract class LazyLayoutMeasuredItemProvider<T : LazyLayoutMeasuredItem> {
    private val placeablesCache: IndexedValueCache

    init {
        val emptyCache = CacheSentinels.EMPTY
        placeablesCache = IndexedValueCache()
    }

    /**
     * A hit returns the stored list whatever constraints are given, and an item with no
     * measurables caches an empty, non-null list, so it is not composed again.
     */
    fun LazyLayoutMeasureScope.getPlaceables_3p2s80s(index: Int, constraints: Long): List<Placeable> {
        @Suppress("UNCHECKED_CAST")
        val list = placeablesCache.get(index) as List<Placeable>?
        if (list != null) {
            return list
        }
        val measurables: List<Measurable> = compose(index)
        val size = measurables.size
        val placeables = ArrayList<Placeable>(size)
        var i = 0
        // The collector measures the item into the list and returns the next index.
        while (i < size) {
            // Each step must return a larger index, or the loop never ends.
            i = PlaceableCollector.collectPlaceables(measurables[i], constraints, placeables, i, 1)
        }
        placeablesCache.set(index, placeables)
        return placeables
    }

    abstract fun getAndMeasure__hBUhpc(index: Int, lane: Int, span: Int, constraints: Long): T
}

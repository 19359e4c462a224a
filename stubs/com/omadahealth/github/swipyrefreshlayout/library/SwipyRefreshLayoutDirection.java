// Stand-in for com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
// (library not served here): the edge a refresh is pulled from.
package com.omadahealth.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    /**
     * The library's enum also has BOTH, which is missing here.
     */
    TOP, BOTTOM
}

/*
 * A content-type function that returns null for any item it receives.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER")
internal object StatisticContentListNullLambda : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}

/*
 * Content-type function returning null for every item, whatever it is given.
 */
package com.example.comiexhibitionhelper.ui.pages.ordermode

object NullContentTypeLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

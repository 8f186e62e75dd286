package com.example.comiexhibitionhelper.ui.pages.tickets

import com.example.comiexhibitionhelper.data.model.Good

// Content type used when none is given: every item maps to null.
private val GoodListDefaultContentType: (Good) -> Nothing? = { null }

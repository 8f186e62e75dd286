package com.example.comiexhibitionhelper.data.model

/** The stock (cost) left of the part id of a set good. */
data class SetCost(
    val id: Int,
    val cost: Int,
)

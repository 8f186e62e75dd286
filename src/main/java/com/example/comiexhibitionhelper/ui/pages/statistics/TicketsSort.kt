package com.example.comiexhibitionhelper.ui.pages.statistics

/** The keys the ticket list can be sorted by (Statistics.sortBy). */
enum class TicketsSort(val value: String) {
  Id("id"),
  Number("number"),
  Total("total"),
}

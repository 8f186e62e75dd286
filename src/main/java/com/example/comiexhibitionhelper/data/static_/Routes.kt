/*
 * Pairs each route constant with a fixed lowercase, hyphen-separated string in value, so callers
 * use that string rather than the constant's own name.
 */
package com.example.comiexhibitionhelper.data.static_

enum class Routes(val value: String) {
  Welcome("welcome"),
  Tickets("tickets"),
  Statistics("statistics"),
  Goods("goods"),
  Snapshot("snapshot"),
  SnapshotDetail("snapshot-detail"),
  Settings("settings"),
  About("about"),
  BlueTooth("blue-tooth"),
  BlueToothPrinter("blue-tooth-printer"),
  OrderMode("order-mode"),
  OrderModeMain("order-mode-main"),
  StatisticsDetail("statistics-detail"),
}

package com.example.comiexhibitionhelper.data.model

/** Names of the EventHooks that the statistics pages share. */
enum class StatisticsEventHooks(val value: String) {
    /** A ticket row's detail button: the ticket goes to StatisticsDetail and its page opens. */
    toStatisticsDetail("toStatisticsDetail"),
}

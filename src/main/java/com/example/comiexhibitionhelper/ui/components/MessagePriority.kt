package com.example.comiexhibitionhelper.ui.components

/**
 * 消息优先级枚举
 */
enum class MessagePriority(val value:Int) { Low(1), Normal(2), High(3), Critical(4) }

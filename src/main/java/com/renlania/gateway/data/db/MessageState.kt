package com.renlania.gateway.data.db

/**
 * Keep each wire string fixed; renaming a constant must not change it.
 */
enum class MessageState(val wire: String) {
    QUEUED("queued"),
    SENDING("sending"),
    SENT("sent"),
    DELIVERED("delivered"),
    FAILED("failed"),
    // Исход не известен — вывод клиентский.
    UNKNOWN("unknown"),
}

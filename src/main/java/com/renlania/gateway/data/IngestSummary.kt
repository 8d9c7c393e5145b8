package com.renlania.gateway.data

/** Result counts for one ingest batch. */
data class IngestSummary(
    val added: Int = 0,
    val duplicates: Int = 0,
    val invalid: Int = 0,
    val ignored: Int = 0,
)

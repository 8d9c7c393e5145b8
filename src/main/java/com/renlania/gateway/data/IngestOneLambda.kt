package com.renlania.gateway.data

import com.renlania.gateway.api.RemoteJob

/**
 * Lambda that ingests a single job of a batch through [MessageRepository.ingestOne].
 */
internal fun ingestOneLambda(
    repository: MessageRepository,
    job: RemoteJob
): suspend () -> MessageRepository.IngestKind =
    { repository.ingestOne(job) }

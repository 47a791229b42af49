package com.dorledor.app

/**
 * The sync endpoint's answer. Field names are the JSON's, as in HealthSyncPayload.
 */
data class SyncResponse(
    val records_synced: Int?
)

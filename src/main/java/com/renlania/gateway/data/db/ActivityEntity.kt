package com.renlania.gateway.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are written with id 0 so Room assigns the key.
 */
@Entity(tableName = "activity")
data class ActivityEntity(
    /** Auto-generated when 0 is passed on insert. */
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val time: Long,
    val level: ActivityLevel,
    /** Short, human-readable event summary; MUST NOT contain message bodies or payloads. */
    val message: String
)

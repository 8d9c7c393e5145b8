/*
 * Room database over the five gateway tables at schema version 1, opened by file name so the two
 * name constants give separate real and mock databases.
 */
package com.renlania.gateway.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        MessageEntity::class,
        AttemptEntity::class,
        PartEntity::class,
        OutboxEntity::class,
        ActivityEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class GatewayDatabase : RoomDatabase() {
    abstract fun dao(): GatewayDao

    companion object {
        const val REAL_DB = "gateway.db"
        const val MOCK_DB = "gateway_mock.db"

        /**
         * Builds from the application context so the database does not hold a shorter-lived
         * context.
         */
        fun open(context: Context, name: String): GatewayDatabase =
            Room.databaseBuilder(context.applicationContext, GatewayDatabase::class.java, name).build()
    }
}

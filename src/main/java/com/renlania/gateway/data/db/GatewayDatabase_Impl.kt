/*
 * Runtime implementation of GatewayDatabase that supplies Room with an open delegate, an
 * invalidation tracker and the lazily built DAO. On a new file the delegate creates all five
 * tables and records the identity hash. On an existing file onValidateSchema compares each live
 * table with the expected columns and indexes and returns a failed result at the first mismatch.
 * The table names passed to the tracker and to clearAllTables must stay in step with the tables
 * created here and with the entities listed on GatewayDatabase, or writes to a missing name will
 * not refresh Flows or be cleared.
 */
package com.renlania.gateway.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GatewayDatabase_Impl : GatewayDatabase() {
  /**
   * Built on the first dao() call and reused afterward. Kotlin's default lazy is synchronized, so
   * concurrent first calls still create one GatewayDao_Impl.
   */
  private val gatewayDao: Lazy<GatewayDao> = lazy {
    GatewayDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must equal the @Database version. createAllTables stores the first hash in
    // room_master_table, and Room compares the stored hash with this one on open to detect a
    // schema that no longer matches the entities.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "b1088f5a86b4494680b66a6b14544891", "51c8d4dc6721b492bda169511ffdb3c5") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // jobId is the primary key, so insertMessage with an existing jobId fails, since a plain
        // @Insert aborts on conflict.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`jobId` TEXT NOT NULL, `recipient` TEXT NOT NULL, `body` TEXT NOT NULL, `claimToken` TEXT NOT NULL, `state` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `sentAt` INTEGER, `deliveredAt` INTEGER, `errorCode` TEXT, `errorMessage` TEXT, `currentAttemptId` TEXT, `attemptCount` INTEGER NOT NULL, `submittedCount` INTEGER NOT NULL, `eventSeq` INTEGER NOT NULL, `manualRetry` INTEGER NOT NULL, PRIMARY KEY(`jobId`))")
        // The attempts table has no foreign key to messages, so attempt rows are not removed or
        // checked when a message changes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `attempts` (`attemptId` TEXT NOT NULL, `jobId` TEXT NOT NULL, `number` INTEGER NOT NULL, `state` TEXT NOT NULL, `partCount` INTEGER NOT NULL, `subscriptionId` INTEGER, `startedAt` INTEGER NOT NULL, `submittedAt` INTEGER, `finishedAt` INTEGER, `errorCode` TEXT, `errorMessage` TEXT, `partialSend` INTEGER NOT NULL, `manual` INTEGER NOT NULL, `deliveryReported` INTEGER NOT NULL, PRIMARY KEY(`attemptId`))")
        // Serves the jobId filters in observeAttempts and in the attempts join that observeParts
        // uses.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attempts_jobId` ON `attempts` (`jobId`)")
        // The composite key (attemptId, partIndex) allows each index once per attempt, so a
        // repeated pair makes insertParts fail.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `parts` (`attemptId` TEXT NOT NULL, `partIndex` INTEGER NOT NULL, `sendState` TEXT NOT NULL, `resultCode` INTEGER, `errorCode` TEXT, `sentAt` INTEGER, `deliveryState` TEXT NOT NULL, `deliveredAt` INTEGER, PRIMARY KEY(`attemptId`, `partIndex`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`eventId` TEXT NOT NULL, `jobId` TEXT NOT NULL, `attemptId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `status` TEXT NOT NULL, `payload` TEXT NOT NULL, `state` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `tryCount` INTEGER NOT NULL, `nextTryAt` INTEGER NOT NULL, `lastError` TEXT, `syncedAt` INTEGER, PRIMARY KEY(`eventId`))")
        // Backs the per-job outbox lookups and the correlated syncPending counts.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_jobId` ON `outbox` (`jobId`)")
        // Backs every query that filters outbox rows to 'pending'.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_state` ON `outbox` (`state`)")
        // AUTOINCREMENT stops SQLite from reusing ids after trimActivity deletes rows, so a higher
        // id always means a later insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `level` TEXT NOT NULL, `message` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps exactly one hash row, even if this runs twice.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b1088f5a86b4494680b66a6b14544891')")
      }

      // room_master_table is not dropped here, and createAllTables rewrites its row after the
      // tables are recreated.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `parts`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `activity`")
      }

      // No seed rows are written after creation, so a new database starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Registers change tracking on the opened connection. Without it, the DAO's Flow queries
      // would not emit after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // None of the five tables is full-text, so there are no sync triggers for this to remove.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Runs one block per table: build the expected TableInfo, read the live one, and return a
      // failure carrying both dumps on the first inequality. The five tables are checked in the
      // same order as createAllTables, and later tables are not examined once one fails.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are column name, affinity, not-null flag and position in the primary key,
        // where 0 means not a key column. jobId is position 1 of a single-column key.
        _columnsMessages.put("jobId", TableInfo.Column("jobId", "TEXT", true, 1, null, 1))
        _columnsMessages.put("recipient", TableInfo.Column("recipient", "TEXT", true, 0, null, 1))
        _columnsMessages.put("body", TableInfo.Column("body", "TEXT", true, 0, null, 1))
        _columnsMessages.put("claimToken", TableInfo.Column("claimToken", "TEXT", true, 0, null, 1))
        _columnsMessages.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        // Nullable columns pass false here and must lack NOT NULL in the CREATE statement, or
        // validation fails.
        _columnsMessages.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null, 1))
        _columnsMessages.put("deliveredAt", TableInfo.Column("deliveredAt", "INTEGER", false, 0, null, 1))
        _columnsMessages.put("errorCode", TableInfo.Column("errorCode", "TEXT", false, 0, null, 1))
        _columnsMessages.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0, null, 1))
        _columnsMessages.put("currentAttemptId", TableInfo.Column("currentAttemptId", "TEXT", false, 0, null, 1))
        _columnsMessages.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("submittedCount", TableInfo.Column("submittedCount", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("eventSeq", TableInfo.Column("eventSeq", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("manualRetry", TableInfo.Column("manualRetry", "INTEGER", true, 0, null, 1))
        // Empty sets mean validation expects the live table to have no foreign keys and no
        // indexes.
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        // Reads the live table's columns, foreign keys and indexes from this connection. A missing
        // table reads back with no columns and therefore fails the comparison.
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          // The message names the table and entity and prints expected against found, so a single
          // differing column shows up in the dump.
          return RoomOpenDelegate.ValidationResult(false, "messages(com.renlania.gateway.data.db.MessageEntity).\n" + " Expected:\n" + _infoMessages + "\n" + " Found:\n" + _existingMessages)
        }
        val _columnsAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAttempts.put("attemptId", TableInfo.Column("attemptId", "TEXT", true, 1, null, 1))
        _columnsAttempts.put("jobId", TableInfo.Column("jobId", "TEXT", true, 0, null, 1))
        _columnsAttempts.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, 1))
        _columnsAttempts.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsAttempts.put("partCount", TableInfo.Column("partCount", "INTEGER", true, 0, null, 1))
        _columnsAttempts.put("subscriptionId", TableInfo.Column("subscriptionId", "INTEGER", false, 0, null, 1))
        _columnsAttempts.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, 1))
        _columnsAttempts.put("submittedAt", TableInfo.Column("submittedAt", "INTEGER", false, 0, null, 1))
        _columnsAttempts.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", false, 0, null, 1))
        _columnsAttempts.put("errorCode", TableInfo.Column("errorCode", "TEXT", false, 0, null, 1))
        _columnsAttempts.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0, null, 1))
        _columnsAttempts.put("partialSend", TableInfo.Column("partialSend", "INTEGER", true, 0, null, 1))
        _columnsAttempts.put("manual", TableInfo.Column("manual", "INTEGER", true, 0, null, 1))
        _columnsAttempts.put("deliveryReported", TableInfo.Column("deliveryReported", "INTEGER", true, 0, null, 1))
        val _foreignKeysAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        // This must match the CREATE INDEX in createAllTables by name, non-unique flag, column
        // list and ASC order.
        _indicesAttempts.add(TableInfo.Index("index_attempts_jobId", false, listOf("jobId"), listOf("ASC")))
        val _infoAttempts: TableInfo = TableInfo("attempts", _columnsAttempts, _foreignKeysAttempts, _indicesAttempts)
        val _existingAttempts: TableInfo = read(connection, "attempts")
        if (!_infoAttempts.equals(_existingAttempts)) {
          return RoomOpenDelegate.ValidationResult(false, "attempts(com.renlania.gateway.data.db.AttemptEntity).\n" + " Expected:\n" + _infoAttempts + "\n" + " Found:\n" + _existingAttempts)
        }
        val _columnsParts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsParts.put("attemptId", TableInfo.Column("attemptId", "TEXT", true, 1, null, 1))
        // Position 2 makes partIndex the second key column after attemptId. Reordering the PRIMARY
        // KEY clause would fail this check.
        _columnsParts.put("partIndex", TableInfo.Column("partIndex", "INTEGER", true, 2, null, 1))
        _columnsParts.put("sendState", TableInfo.Column("sendState", "TEXT", true, 0, null, 1))
        _columnsParts.put("resultCode", TableInfo.Column("resultCode", "INTEGER", false, 0, null, 1))
        _columnsParts.put("errorCode", TableInfo.Column("errorCode", "TEXT", false, 0, null, 1))
        _columnsParts.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null, 1))
        _columnsParts.put("deliveryState", TableInfo.Column("deliveryState", "TEXT", true, 0, null, 1))
        _columnsParts.put("deliveredAt", TableInfo.Column("deliveredAt", "INTEGER", false, 0, null, 1))
        val _foreignKeysParts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesParts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoParts: TableInfo = TableInfo("parts", _columnsParts, _foreignKeysParts, _indicesParts)
        val _existingParts: TableInfo = read(connection, "parts")
        if (!_infoParts.equals(_existingParts)) {
          return RoomOpenDelegate.ValidationResult(false, "parts(com.renlania.gateway.data.db.PartEntity).\n" + " Expected:\n" + _infoParts + "\n" + " Found:\n" + _existingParts)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1, null, 1))
        _columnsOutbox.put("jobId", TableInfo.Column("jobId", "TEXT", true, 0, null, 1))
        _columnsOutbox.put("attemptId", TableInfo.Column("attemptId", "TEXT", true, 0, null, 1))
        _columnsOutbox.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 0, null, 1))
        _columnsOutbox.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, 1))
        _columnsOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsOutbox.put("tryCount", TableInfo.Column("tryCount", "INTEGER", true, 0, null, 1))
        _columnsOutbox.put("nextTryAt", TableInfo.Column("nextTryAt", "INTEGER", true, 0, null, 1))
        _columnsOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, 1))
        _columnsOutbox.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, 1))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutbox.add(TableInfo.Index("index_outbox_jobId", false, listOf("jobId"), listOf("ASC")))
        // Both outbox indexes are required, and an extra or renamed index on the live table also
        // fails the comparison.
        _indicesOutbox.add(TableInfo.Index("index_outbox_state", false, listOf("state"), listOf("ASC")))
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, "outbox(com.renlania.gateway.data.db.OutboxEntity).\n" + " Expected:\n" + _infoOutbox + "\n" + " Found:\n" + _existingOutbox)
        }
        val _columnsActivity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the sole key column, matching the AUTOINCREMENT column in createAllTables.
        _columnsActivity.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsActivity.put("time", TableInfo.Column("time", "INTEGER", true, 0, null, 1))
        _columnsActivity.put("level", TableInfo.Column("level", "TEXT", true, 0, null, 1))
        _columnsActivity.put("message", TableInfo.Column("message", "TEXT", true, 0, null, 1))
        val _foreignKeysActivity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActivity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoActivity: TableInfo = TableInfo("activity", _columnsActivity, _foreignKeysActivity, _indicesActivity)
        val _existingActivity: TableInfo = read(connection, "activity")
        if (!_infoActivity.equals(_existingActivity)) {
          return RoomOpenDelegate.ValidationResult(false, "activity(com.renlania.gateway.data.db.ActivityEntity).\n" + " Expected:\n" + _infoActivity + "\n" + " Found:\n" + _existingActivity)
        }
        // All five tables matched, so Room proceeds with the open.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because the schema declares no full-text tables and no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only these five names are watched. A Flow query re-runs when a write touches any table it
    // reads, such as messages or outbox for observeMessages.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "attempts", "parts", "outbox", "activity")
  }

  public override fun clearAllTables() {
    // The false flag states that no table declares foreign keys, matching the empty sets in
    // validation. Every row in each listed table is deleted.
    super.performClear(false, "messages", "attempts", "parts", "outbox", "activity")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Room checks that each converter class required by the DAO was supplied to the builder, and
    // the builder in GatewayDatabase.open adds none.
    _typeConvertersMap.put(GatewayDao::class, GatewayDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // The set is empty because no automatic migration specs are declared.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // No automatic migrations are provided from version 1, so a schema version change has no
    // automatic upgrade path here.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created instance.
   */
  public override fun dao(): GatewayDao = gatewayDao.value
}

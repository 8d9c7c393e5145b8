/*
 * Maps the gateway's messages, attempts, parts, outbox and activity tables to and from Kotlin
 * entities over one RoomDatabase. Writes go through per-table insert and update adapters, whose
 * SQL column lists and bind indexes must stay in step, and each write runs in a read-write
 * transaction through performSuspending. One-shot reads run read-only with no transaction. Each
 * read prepares a statement, maps rows by looking up column indexes by name, and closes the
 * statement in finally. Observed reads use createFlow with a list of table names, so they rerun
 * and emit fresh results whenever a listed table changes.
 */
package com.renlania.gateway.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements GatewayDao against a single RoomDatabase. The adapter fields are built once per
 * instance and hold the SQL text that every insert and update reuses, while the query methods
 * build their SQL on each call. Enum and Boolean columns never pass through registered type
 * converters. Enums are written with the private enumToString functions and read back with
 * stringToEnum, and Booleans are stored as 1 or 0.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_ELSE_IN_WHEN")
public class GatewayDao_Impl(
  __db: RoomDatabase,
) : GatewayDao {
  /**
   * This is the only database handle. Every adapter call, one-shot read and flow below goes
   * through it, so they all share its connections and its table change tracking.
   */
  private val __db: RoomDatabase

  /**
   * Stores the constructor argument in the field of the same name. The explicit this is what tells
   * the field apart from the parameter.
   */
  init {
    this.__db = __db
  }

  /**
   * Insert adapter for messages. The sixteen placeholders in createQuery are filled by bind in the
   * same left-to-right order, so adding, removing or reordering a column means editing the SQL and
   * the index numbers together. With OR ABORT, inserting a row whose primary key already exists
   * fails with an exception instead of replacing or skipping the row.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity> = object :
      EntityInsertAdapter<MessageEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `messages` (`jobId`,`recipient`,`body`,`claimToken`,`state`,`createdAt`,`updatedAt`,`sentAt`,`deliveredAt`,`errorCode`,`errorMessage`,`currentAttemptId`,`attemptCount`,`submittedCount`,`eventSeq`,`manualRetry`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds one MessageEntity into the prepared INSERT. Each index matches a column position in
    // createQuery: index 1 is jobId and index 16 is manualRetry. A single off-by-one shift would
    // write every later field into the wrong column without any error.
    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      statement.bindText(1, entity.jobId)
      statement.bindText(2, entity.recipient)
      statement.bindText(3, entity.body)
      statement.bindText(4, entity.claimToken)
      // State is written as the enum constant name, so MessageState.SENDING becomes the text
      // SENDING. That is the text the literal filters in nextQueued and queuedClaims compare
      // against.
      statement.bindText(5, __MessageState_enumToString(entity.state))
      statement.bindLong(6, entity.createdAt)
      statement.bindLong(7, entity.updatedAt)
      // Each nullable value is copied to a local first, so the null check and the bind see the
      // same value. Null becomes SQL NULL rather than a number, and the reads below turn NULL back
      // into null through isNull.
      val _tmpSentAt: Long? = entity.sentAt
      if (_tmpSentAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpSentAt)
      }
      val _tmpDeliveredAt: Long? = entity.deliveredAt
      if (_tmpDeliveredAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpDeliveredAt)
      }
      val _tmpErrorCode: String? = entity.errorCode
      if (_tmpErrorCode == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpErrorCode)
      }
      val _tmpErrorMessage: String? = entity.errorMessage
      if (_tmpErrorMessage == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpErrorMessage)
      }
      // currentAttemptId may be absent. Binding NULL rather than an empty string keeps absence
      // distinct from any real id when the row is read back.
      val _tmpCurrentAttemptId: String? = entity.currentAttemptId
      if (_tmpCurrentAttemptId == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpCurrentAttemptId)
      }
      // SQLiteStatement binds integers only as 64-bit values, so the Int counters are widened with
      // toLong here. The reads narrow them back with toInt.
      statement.bindLong(13, entity.attemptCount.toLong())
      statement.bindLong(14, entity.submittedCount.toLong())
      statement.bindLong(15, entity.eventSeq.toLong())
      // Booleans are stored as integers, true as 1 and false as 0. The reads treat any nonzero
      // value as true, so a stored 2 would also come back as true.
      val _tmp: Int = if (entity.manualRetry) 1 else 0
      statement.bindLong(16, _tmp.toLong())
    }
  }

  /**
   * Insert adapter for attempts, with fourteen columns. The OR ABORT rule applies here too:
   * inserting an attemptId that already exists throws. The bind indexes must match the column list
   * in createQuery position for position.
   */
  private val __insertAdapterOfAttemptEntity: EntityInsertAdapter<AttemptEntity> = object :
      EntityInsertAdapter<AttemptEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `attempts` (`attemptId`,`jobId`,`number`,`state`,`partCount`,`subscriptionId`,`startedAt`,`submittedAt`,`finishedAt`,`errorCode`,`errorMessage`,`partialSend`,`manual`,`deliveryReported`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AttemptEntity) {
      statement.bindText(1, entity.attemptId)
      statement.bindText(2, entity.jobId)
      statement.bindLong(3, entity.number.toLong())
      statement.bindText(4, __AttemptState_enumToString(entity.state))
      statement.bindLong(5, entity.partCount.toLong())
      // subscriptionId is an optional Int. Null is stored as NULL, and any other value is widened
      // to Long, so 2 binds as 2L.
      val _tmpSubscriptionId: Int? = entity.subscriptionId
      if (_tmpSubscriptionId == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpSubscriptionId.toLong())
      }
      statement.bindLong(7, entity.startedAt)
      val _tmpSubmittedAt: Long? = entity.submittedAt
      if (_tmpSubmittedAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpSubmittedAt)
      }
      val _tmpFinishedAt: Long? = entity.finishedAt
      if (_tmpFinishedAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpFinishedAt)
      }
      val _tmpErrorCode: String? = entity.errorCode
      if (_tmpErrorCode == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpErrorCode)
      }
      val _tmpErrorMessage: String? = entity.errorMessage
      if (_tmpErrorMessage == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpErrorMessage)
      }
      // The three Boolean flags fill the last placeholders, 12 to 14, each as 1 or 0, in the order
      // partialSend, manual, deliveryReported.
      val _tmp: Int = if (entity.partialSend) 1 else 0
      statement.bindLong(12, _tmp.toLong())
      val _tmp_1: Int = if (entity.manual) 1 else 0
      statement.bindLong(13, _tmp_1.toLong())
      val _tmp_2: Int = if (entity.deliveryReported) 1 else 0
      statement.bindLong(14, _tmp_2.toLong())
    }
  }

  /**
   * Insert adapter for parts. A part is identified by attemptId and partIndex together, as the
   * update adapter's WHERE clause shows. Under OR ABORT, inserting a pair that already exists
   * throws. insertParts hands whole lists to this adapter.
   */
  private val __insertAdapterOfPartEntity: EntityInsertAdapter<PartEntity> = object :
      EntityInsertAdapter<PartEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `parts` (`attemptId`,`partIndex`,`sendState`,`resultCode`,`errorCode`,`sentAt`,`deliveryState`,`deliveredAt`) VALUES (?,?,?,?,?,?,?,?)"

    // Binds one part. Send state and delivery state are two separate enum columns, at indexes 3
    // and 7, and each is stored by constant name.
    protected override fun bind(statement: SQLiteStatement, entity: PartEntity) {
      statement.bindText(1, entity.attemptId)
      statement.bindLong(2, entity.partIndex.toLong())
      statement.bindText(3, __PartSendState_enumToString(entity.sendState))
      // resultCode is nullable. A part with no code is stored as NULL rather than as a sentinel
      // number, so a stored 0 remains a real code.
      val _tmpResultCode: Int? = entity.resultCode
      if (_tmpResultCode == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpResultCode.toLong())
      }
      val _tmpErrorCode: String? = entity.errorCode
      if (_tmpErrorCode == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpErrorCode)
      }
      val _tmpSentAt: Long? = entity.sentAt
      if (_tmpSentAt == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpSentAt)
      }
      statement.bindText(7, __PartDeliveryState_enumToString(entity.deliveryState))
      val _tmpDeliveredAt: Long? = entity.deliveredAt
      if (_tmpDeliveredAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpDeliveredAt)
      }
    }
  }

  /**
   * Insert adapter for outbox events, keyed by eventId. status and payload are plain strings bound
   * exactly as given. state is the OutboxState enum stored by name, and every query in this class
   * filters on state, never on status.
   */
  private val __insertAdapterOfOutboxEntity: EntityInsertAdapter<OutboxEntity> = object :
      EntityInsertAdapter<OutboxEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `outbox` (`eventId`,`jobId`,`attemptId`,`sequence`,`status`,`payload`,`state`,`createdAt`,`tryCount`,`nextTryAt`,`lastError`,`syncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
      statement.bindText(1, entity.eventId)
      statement.bindText(2, entity.jobId)
      statement.bindText(3, entity.attemptId)
      statement.bindLong(4, entity.sequence.toLong())
      statement.bindText(5, entity.status)
      statement.bindText(6, entity.payload)
      statement.bindText(7, __OutboxState_enumToString(entity.state))
      statement.bindLong(8, entity.createdAt)
      statement.bindLong(9, entity.tryCount.toLong())
      // nextTryAt is a non-null Long, so every event carries a due time from the moment it is
      // inserted. nextOutboxDueAt takes the minimum of these values over pending rows.
      statement.bindLong(10, entity.nextTryAt)
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpLastError)
      }
      val _tmpSyncedAt: Long? = entity.syncedAt
      if (_tmpSyncedAt == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpSyncedAt)
      }
    }
  }

  /**
   * Insert adapter for activity entries. nullif(?, 0) turns an id of 0 into NULL, which leaves the
   * key for the database to choose. Any nonzero id is stored exactly as given.
   */
  private val __insertAdapterOfActivityEntity: EntityInsertAdapter<ActivityEntity> = object :
      EntityInsertAdapter<ActivityEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `activity` (`id`,`time`,`level`,`message`) VALUES (nullif(?, 0),?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ActivityEntity) {
      // The id is always bound. The nullif in the SQL, not this code, decides whether it is used:
      // id 0 inserts NULL, while id 42 inserts 42.
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.time)
      statement.bindText(3, __ActivityLevel_enumToString(entity.level))
      statement.bindText(4, entity.message)
    }
  }

  /**
   * Update adapter for messages. It sets every column, not just the changed ones, and finds the
   * row through the seventeenth placeholder, jobId. An UPDATE that matches no row changes nothing
   * and does not throw, so updating an unknown jobId has no effect.
   */
  private val __updateAdapterOfMessageEntity: EntityDeleteOrUpdateAdapter<MessageEntity> = object :
      EntityDeleteOrUpdateAdapter<MessageEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `messages` SET `jobId` = ?,`recipient` = ?,`body` = ?,`claimToken` = ?,`state` = ?,`createdAt` = ?,`updatedAt` = ?,`sentAt` = ?,`deliveredAt` = ?,`errorCode` = ?,`errorMessage` = ?,`currentAttemptId` = ?,`attemptCount` = ?,`submittedCount` = ?,`eventSeq` = ?,`manualRetry` = ? WHERE `jobId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      // Indexes 1 to 16 repeat the insert adapter's order exactly. Only index 17, the WHERE key,
      // is new.
      statement.bindText(1, entity.jobId)
      statement.bindText(2, entity.recipient)
      statement.bindText(3, entity.body)
      statement.bindText(4, entity.claimToken)
      statement.bindText(5, __MessageState_enumToString(entity.state))
      statement.bindLong(6, entity.createdAt)
      statement.bindLong(7, entity.updatedAt)
      val _tmpSentAt: Long? = entity.sentAt
      if (_tmpSentAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpSentAt)
      }
      val _tmpDeliveredAt: Long? = entity.deliveredAt
      if (_tmpDeliveredAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpDeliveredAt)
      }
      val _tmpErrorCode: String? = entity.errorCode
      if (_tmpErrorCode == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpErrorCode)
      }
      val _tmpErrorMessage: String? = entity.errorMessage
      if (_tmpErrorMessage == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpErrorMessage)
      }
      val _tmpCurrentAttemptId: String? = entity.currentAttemptId
      if (_tmpCurrentAttemptId == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpCurrentAttemptId)
      }
      statement.bindLong(13, entity.attemptCount.toLong())
      statement.bindLong(14, entity.submittedCount.toLong())
      statement.bindLong(15, entity.eventSeq.toLong())
      val _tmp: Int = if (entity.manualRetry) 1 else 0
      statement.bindLong(16, _tmp.toLong())
      // jobId is bound twice from the same entity: at index 1 for SET and at index 17 for WHERE.
      // The key column is therefore rewritten with the value it already holds, and this path can
      // never move a row to a different jobId.
      statement.bindText(17, entity.jobId)
    }
  }

  /**
   * Update adapter for attempts. It rewrites the full row and finds it by attemptId in the
   * fifteenth placeholder.
   */
  private val __updateAdapterOfAttemptEntity: EntityDeleteOrUpdateAdapter<AttemptEntity> = object :
      EntityDeleteOrUpdateAdapter<AttemptEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `attempts` SET `attemptId` = ?,`jobId` = ?,`number` = ?,`state` = ?,`partCount` = ?,`subscriptionId` = ?,`startedAt` = ?,`submittedAt` = ?,`finishedAt` = ?,`errorCode` = ?,`errorMessage` = ?,`partialSend` = ?,`manual` = ?,`deliveryReported` = ? WHERE `attemptId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: AttemptEntity) {
      statement.bindText(1, entity.attemptId)
      statement.bindText(2, entity.jobId)
      statement.bindLong(3, entity.number.toLong())
      statement.bindText(4, __AttemptState_enumToString(entity.state))
      statement.bindLong(5, entity.partCount.toLong())
      val _tmpSubscriptionId: Int? = entity.subscriptionId
      if (_tmpSubscriptionId == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpSubscriptionId.toLong())
      }
      statement.bindLong(7, entity.startedAt)
      val _tmpSubmittedAt: Long? = entity.submittedAt
      if (_tmpSubmittedAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpSubmittedAt)
      }
      val _tmpFinishedAt: Long? = entity.finishedAt
      if (_tmpFinishedAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpFinishedAt)
      }
      val _tmpErrorCode: String? = entity.errorCode
      if (_tmpErrorCode == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpErrorCode)
      }
      val _tmpErrorMessage: String? = entity.errorMessage
      if (_tmpErrorMessage == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpErrorMessage)
      }
      val _tmp: Int = if (entity.partialSend) 1 else 0
      statement.bindLong(12, _tmp.toLong())
      val _tmp_1: Int = if (entity.manual) 1 else 0
      statement.bindLong(13, _tmp_1.toLong())
      val _tmp_2: Int = if (entity.deliveryReported) 1 else 0
      statement.bindLong(14, _tmp_2.toLong())
      // This is the WHERE key, bound with the same value as index 1, so an update never changes an
      // attempt's id.
      statement.bindText(15, entity.attemptId)
    }
  }

  /**
   * Update adapter for parts. It rewrites the full row and locates it by the composite key in
   * placeholders 9 and 10.
   */
  private val __updateAdapterOfPartEntity: EntityDeleteOrUpdateAdapter<PartEntity> = object :
      EntityDeleteOrUpdateAdapter<PartEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `parts` SET `attemptId` = ?,`partIndex` = ?,`sendState` = ?,`resultCode` = ?,`errorCode` = ?,`sentAt` = ?,`deliveryState` = ?,`deliveredAt` = ? WHERE `attemptId` = ? AND `partIndex` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: PartEntity) {
      statement.bindText(1, entity.attemptId)
      statement.bindLong(2, entity.partIndex.toLong())
      statement.bindText(3, __PartSendState_enumToString(entity.sendState))
      val _tmpResultCode: Int? = entity.resultCode
      if (_tmpResultCode == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpResultCode.toLong())
      }
      val _tmpErrorCode: String? = entity.errorCode
      if (_tmpErrorCode == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpErrorCode)
      }
      val _tmpSentAt: Long? = entity.sentAt
      if (_tmpSentAt == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpSentAt)
      }
      statement.bindText(7, __PartDeliveryState_enumToString(entity.deliveryState))
      val _tmpDeliveredAt: Long? = entity.deliveredAt
      if (_tmpDeliveredAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpDeliveredAt)
      }
      // Both key columns are bound again for the WHERE clause. For example, attemptId a1 with
      // partIndex 2 updates only that one part and leaves parts 0, 1 and 3 of a1 untouched.
      statement.bindText(9, entity.attemptId)
      statement.bindLong(10, entity.partIndex.toLong())
    }
  }

  /**
   * Update adapter for outbox events. It rewrites the full row, located by eventId, so any change
   * to state, tryCount, nextTryAt, lastError or syncedAt is made by writing the whole event back.
   */
  private val __updateAdapterOfOutboxEntity: EntityDeleteOrUpdateAdapter<OutboxEntity> = object :
      EntityDeleteOrUpdateAdapter<OutboxEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `outbox` SET `eventId` = ?,`jobId` = ?,`attemptId` = ?,`sequence` = ?,`status` = ?,`payload` = ?,`state` = ?,`createdAt` = ?,`tryCount` = ?,`nextTryAt` = ?,`lastError` = ?,`syncedAt` = ? WHERE `eventId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
      statement.bindText(1, entity.eventId)
      statement.bindText(2, entity.jobId)
      statement.bindText(3, entity.attemptId)
      statement.bindLong(4, entity.sequence.toLong())
      statement.bindText(5, entity.status)
      statement.bindText(6, entity.payload)
      statement.bindText(7, __OutboxState_enumToString(entity.state))
      statement.bindLong(8, entity.createdAt)
      statement.bindLong(9, entity.tryCount.toLong())
      statement.bindLong(10, entity.nextTryAt)
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpLastError)
      }
      val _tmpSyncedAt: Long? = entity.syncedAt
      if (_tmpSyncedAt == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpSyncedAt)
      }
      statement.bindText(13, entity.eventId)
    }
  }

  /**
   * Inserts one message. performSuspending is called with read-only false and in-transaction true,
   * so the insert runs on a writable connection inside its own transaction. A duplicate jobId
   * surfaces as an exception from this suspend call.
   */
  public override suspend fun insertMessage(message: MessageEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  }

  /**
   * Inserts one attempt in its own write transaction. A duplicate attemptId throws.
   */
  public override suspend fun insertAttempt(attempt: AttemptEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAttemptEntity.insert(_connection, attempt)
  }

  /**
   * Inserts every part through one adapter call inside one transaction. If any part hits a
   * duplicate key, the exception leaves the transaction uncommitted, so none of the list is kept.
   * An empty list runs no inserts.
   */
  public override suspend fun insertParts(parts: List<PartEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPartEntity.insert(_connection, parts)
  }

  /**
   * Inserts one outbox event in its own write transaction. An eventId that already exists throws
   * under OR ABORT.
   */
  public override suspend fun insertOutbox(event: OutboxEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfOutboxEntity.insert(_connection, event)
  }

  /**
   * Inserts one activity entry. Passing id 0 lets the database pick the key, as the nullif in the
   * adapter shows. The table keeps growing until trimActivity runs.
   */
  public override suspend fun insertActivity(activity: ActivityEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityEntity.insert(_connection, activity)
  }

  /**
   * Writes the whole message back, matched by jobId. Every column is overwritten, so an entity
   * built from an older read replaces any newer values already in the row.
   */
  public override suspend fun updateMessage(message: MessageEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfMessageEntity.handle(_connection, message)
  }

  /**
   * Writes the whole attempt back, matched by attemptId. As with messages, the update is full-row
   * and a missing id changes nothing.
   */
  public override suspend fun updateAttempt(attempt: AttemptEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfAttemptEntity.handle(_connection, attempt)
  }

  /**
   * Writes one part back, matched by attemptId and partIndex. There is no list variant, so
   * updating several parts takes one call, and one transaction, per part.
   */
  public override suspend fun updatePart(part: PartEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfPartEntity.handle(_connection, part)
  }

  /**
   * Writes one outbox event back, matched by eventId. Marking an event SYNCED or REJECTED, or
   * moving its nextTryAt, all happen through this full-row update.
   */
  public override suspend fun updateOutbox(event: OutboxEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfOutboxEntity.handle(_connection, event)
  }

  /**
   * Looks up one message by primary key. At most one row can match, so a single step decides
   * between a mapped entity and null.
   */
  public override suspend fun message(jobId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE jobId = ?"
    // Reads pass read-only true and in-transaction false, so they run on a read connection without
    // opening a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        // Column indexes are looked up by name once, before any stepping. getColumnIndexOrThrow
        // throws if the result lacks a column, so a table missing any of these sixteen columns
        // fails here before any row is read.
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfRecipient: Int = getColumnIndexOrThrow(_stmt, "recipient")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfClaimToken: Int = getColumnIndexOrThrow(_stmt, "claimToken")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCurrentAttemptId: Int = getColumnIndexOrThrow(_stmt, "currentAttemptId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfSubmittedCount: Int = getColumnIndexOrThrow(_stmt, "submittedCount")
        val _columnIndexOfEventSeq: Int = getColumnIndexOrThrow(_stmt, "eventSeq")
        val _columnIndexOfManualRetry: Int = getColumnIndexOrThrow(_stmt, "manualRetry")
        // When no row has this jobId, step returns false and the method returns null rather than
        // throwing.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpRecipient: String
          _tmpRecipient = _stmt.getText(_columnIndexOfRecipient)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpClaimToken: String
          _tmpClaimToken = _stmt.getText(_columnIndexOfClaimToken)
          val _tmpState: MessageState
          // If the row holds a state string with no matching constant, the converter throws
          // IllegalArgumentException and aborts the read. The finally block still closes the
          // statement.
          _tmpState = __MessageState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCurrentAttemptId: String?
          if (_stmt.isNull(_columnIndexOfCurrentAttemptId)) {
            _tmpCurrentAttemptId = null
          } else {
            _tmpCurrentAttemptId = _stmt.getText(_columnIndexOfCurrentAttemptId)
          }
          val _tmpAttemptCount: Int
          // Stored integers are read as Long and narrowed with toInt. A value beyond Int range
          // keeps only its low 32 bits, so 4294967297 would read back as 1.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpSubmittedCount: Int
          _tmpSubmittedCount = _stmt.getLong(_columnIndexOfSubmittedCount).toInt()
          val _tmpEventSeq: Int
          _tmpEventSeq = _stmt.getLong(_columnIndexOfEventSeq).toInt()
          val _tmpManualRetry: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManualRetry).toInt()
          // Only a stored 0 reads as false. Any other number gives true.
          _tmpManualRetry = _tmp != 0
          _result =
              MessageEntity(_tmpJobId,_tmpRecipient,_tmpBody,_tmpClaimToken,_tmpState,_tmpCreatedAt,_tmpUpdatedAt,_tmpSentAt,_tmpDeliveredAt,_tmpErrorCode,_tmpErrorMessage,_tmpCurrentAttemptId,_tmpAttemptCount,_tmpSubmittedCount,_tmpEventSeq,_tmpManualRetry)
        } else {
          _result = null
        }
        // The labelled return hands the value out of the performSuspending lambda rather than out
        // of the enclosing function. That value then becomes the function's result.
        return@performSuspending _result
      } finally {
        // Closing in finally releases the prepared statement on every exit path, including a throw
        // from a column lookup or an enum conversion.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the oldest QUEUED message, or null when nothing is queued. Rows are sorted by
   * createdAt with rowid as the tie-break, so two messages with the same createdAt still come back
   * in a fixed order.
   */
  public override suspend fun nextQueued(): MessageEntity? {
    // The literal 'QUEUED' must equal the text that __MessageState_enumToString writes for
    // MessageState.QUEUED. Renaming the constant without updating this SQL would leave the query
    // matching nothing.
    val _sql: String = "SELECT * FROM messages WHERE state = 'QUEUED' ORDER BY createdAt ASC, rowid ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * lets the column set follow the table, which is why indexes are looked up by
        // name rather than assumed.
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfRecipient: Int = getColumnIndexOrThrow(_stmt, "recipient")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfClaimToken: Int = getColumnIndexOrThrow(_stmt, "claimToken")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCurrentAttemptId: Int = getColumnIndexOrThrow(_stmt, "currentAttemptId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfSubmittedCount: Int = getColumnIndexOrThrow(_stmt, "submittedCount")
        val _columnIndexOfEventSeq: Int = getColumnIndexOrThrow(_stmt, "eventSeq")
        val _columnIndexOfManualRetry: Int = getColumnIndexOrThrow(_stmt, "manualRetry")
        // Only the first row is read. LIMIT 1 means no second row exists anyway.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpRecipient: String
          _tmpRecipient = _stmt.getText(_columnIndexOfRecipient)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpClaimToken: String
          _tmpClaimToken = _stmt.getText(_columnIndexOfClaimToken)
          val _tmpState: MessageState
          _tmpState = __MessageState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCurrentAttemptId: String?
          if (_stmt.isNull(_columnIndexOfCurrentAttemptId)) {
            _tmpCurrentAttemptId = null
          } else {
            _tmpCurrentAttemptId = _stmt.getText(_columnIndexOfCurrentAttemptId)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpSubmittedCount: Int
          _tmpSubmittedCount = _stmt.getLong(_columnIndexOfSubmittedCount).toInt()
          val _tmpEventSeq: Int
          _tmpEventSeq = _stmt.getLong(_columnIndexOfEventSeq).toInt()
          val _tmpManualRetry: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManualRetry).toInt()
          _tmpManualRetry = _tmp != 0
          _result =
              MessageEntity(_tmpJobId,_tmpRecipient,_tmpBody,_tmpClaimToken,_tmpState,_tmpCreatedAt,_tmpUpdatedAt,_tmpSentAt,_tmpDeliveredAt,_tmpErrorCode,_tmpErrorMessage,_tmpCurrentAttemptId,_tmpAttemptCount,_tmpSubmittedCount,_tmpEventSeq,_tmpManualRetry)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns jobId and claimToken pairs for up to 50 QUEUED messages, oldest createdAt first.
   * Unlike nextQueued, there is no rowid tie-break, so messages sharing a createdAt may come back
   * in either order. A 51st queued message is left out until earlier ones leave QUEUED.
   */
  public override suspend fun queuedClaims(): List<HeldClaim> {
    val _sql: String = "SELECT jobId, claimToken FROM messages WHERE state = 'QUEUED' ORDER BY createdAt ASC LIMIT 50"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The SELECT names exactly two columns, so their positions are fixed at 0 and 1 and need
        // no name lookup. Reordering the SELECT list means changing these two values.
        val _columnIndexOfJobId: Int = 0
        val _columnIndexOfClaimToken: Int = 1
        // When nothing is queued the loop never runs, and the caller gets an empty list rather
        // than null.
        val _result: MutableList<HeldClaim> = mutableListOf()
        // Each step advances to the next row. The loop ends when step returns false after the last
        // row, or at once when there are no rows.
        while (_stmt.step()) {
          val _item: HeldClaim
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpClaimToken: String
          _tmpClaimToken = _stmt.getText(_columnIndexOfClaimToken)
          _item = HeldClaim(_tmpJobId,_tmpClaimToken)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits a per-state count of messages and emits again whenever the messages table changes. GROUP
   * BY only produces states that have rows, so a state with zero messages is missing rather than
   * listed with 0. For example, two QUEUED and one SENT give two entries: QUEUED 2 and SENT 1.
   */
  public override fun observeStateCounts(): Flow<List<StateCount>> {
    val _sql: String = "SELECT state, COUNT(*) AS count FROM messages GROUP BY state"
    // The table array tells createFlow which tables to watch. Writes to attempts, parts, outbox or
    // activity do not rerun this query.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfState: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<StateCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: StateCount
          val _tmpState: MessageState
          // A state text with no matching constant throws here. The exception ends this run of the
          // query and reaches the flow's collector.
          _tmpState = __MessageState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = StateCount(_tmpState,_tmpCount)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits up to 500 messages, newest createdAt first with rowid as the tie-break. Each message is
   * paired with three outbox counts from correlated subqueries: PENDING events, REJECTED events,
   * and all events for that job. For example, a job whose outbox states are PENDING, SYNCED and
   * REJECTED gets pendingSync 1, rejectedSync 1 and totalEvents 3.
   */
  public override fun observeMessages(): Flow<List<MessageWithSync>> {
    val _sql: String = "SELECT m.*, (SELECT COUNT(*) FROM outbox o WHERE o.jobId = m.jobId AND o.state = 'PENDING') AS pendingSync, (SELECT COUNT(*) FROM outbox o WHERE o.jobId = m.jobId AND o.state = 'REJECTED') AS rejectedSync, (SELECT COUNT(*) FROM outbox o WHERE o.jobId = m.jobId) AS totalEvents FROM messages m ORDER BY m.createdAt DESC, m.rowid DESC LIMIT 500"
    // Both tables are watched because the counts come from outbox. A change to an outbox event's
    // state alone is enough to rerun this query and refresh the counts.
    return createFlow(__db, false, arrayOf("outbox", "messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfRecipient: Int = getColumnIndexOrThrow(_stmt, "recipient")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfClaimToken: Int = getColumnIndexOrThrow(_stmt, "claimToken")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCurrentAttemptId: Int = getColumnIndexOrThrow(_stmt, "currentAttemptId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfSubmittedCount: Int = getColumnIndexOrThrow(_stmt, "submittedCount")
        val _columnIndexOfEventSeq: Int = getColumnIndexOrThrow(_stmt, "eventSeq")
        val _columnIndexOfManualRetry: Int = getColumnIndexOrThrow(_stmt, "manualRetry")
        // The three computed columns are found by their AS aliases. Renaming an alias in the SQL
        // without changing these names makes getColumnIndexOrThrow throw on every run.
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfRejectedSync: Int = getColumnIndexOrThrow(_stmt, "rejectedSync")
        val _columnIndexOfTotalEvents: Int = getColumnIndexOrThrow(_stmt, "totalEvents")
        val _result: MutableList<MessageWithSync> = mutableListOf()
        // Builds one MessageWithSync per row, in the order the SQL sorted them. With more than 500
        // messages, the oldest ones are not included.
        while (_stmt.step()) {
          val _item: MessageWithSync
          val _tmpMessage: MessageEntity
          val _tmpPendingSync: Int
          val _tmpRejectedSync: Int
          val _tmpTotalEvents: Int
          // COUNT always yields a number, never NULL, so these columns are read without an isNull
          // check. A job with no outbox rows gets 0 for all three.
          _tmpPendingSync = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpRejectedSync = _stmt.getLong(_columnIndexOfRejectedSync).toInt()
          _tmpTotalEvents = _stmt.getLong(_columnIndexOfTotalEvents).toInt()
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpRecipient: String
          _tmpRecipient = _stmt.getText(_columnIndexOfRecipient)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpClaimToken: String
          _tmpClaimToken = _stmt.getText(_columnIndexOfClaimToken)
          val _tmpState: MessageState
          _tmpState = __MessageState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCurrentAttemptId: String?
          if (_stmt.isNull(_columnIndexOfCurrentAttemptId)) {
            _tmpCurrentAttemptId = null
          } else {
            _tmpCurrentAttemptId = _stmt.getText(_columnIndexOfCurrentAttemptId)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpSubmittedCount: Int
          _tmpSubmittedCount = _stmt.getLong(_columnIndexOfSubmittedCount).toInt()
          val _tmpEventSeq: Int
          _tmpEventSeq = _stmt.getLong(_columnIndexOfEventSeq).toInt()
          val _tmpManualRetry: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManualRetry).toInt()
          _tmpManualRetry = _tmp != 0
          // MessageEntity is built by position, so the argument order must follow the
          // constructor's parameter order. Swapping two String fields, such as recipient and body,
          // would still compile and would silently exchange their values.
          _tmpMessage =
              MessageEntity(_tmpJobId,_tmpRecipient,_tmpBody,_tmpClaimToken,_tmpState,_tmpCreatedAt,_tmpUpdatedAt,_tmpSentAt,_tmpDeliveredAt,_tmpErrorCode,_tmpErrorMessage,_tmpCurrentAttemptId,_tmpAttemptCount,_tmpSubmittedCount,_tmpEventSeq,_tmpManualRetry)
          // The counts are read before the message columns, but each read uses its own index, so
          // reading order has no effect on the values.
          _item =
              MessageWithSync(_tmpMessage,_tmpPendingSync,_tmpRejectedSync,_tmpTotalEvents)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-message form of observeMessages, filtered by jobId and with no limit. While no message
   * has that jobId it emits null. Because messages is watched, it starts emitting the row once one
   * is inserted.
   */
  public override fun observeMessage(jobId: String): Flow<MessageWithSync?> {
    val _sql: String = "SELECT m.*, (SELECT COUNT(*) FROM outbox o WHERE o.jobId = m.jobId AND o.state = 'PENDING') AS pendingSync, (SELECT COUNT(*) FROM outbox o WHERE o.jobId = m.jobId AND o.state = 'REJECTED') AS rejectedSync, (SELECT COUNT(*) FROM outbox o WHERE o.jobId = m.jobId) AS totalEvents FROM messages m WHERE m.jobId = ?"
    // Watches outbox as well as messages, so the three counts stay current as this job's events
    // change state.
    return createFlow(__db, false, arrayOf("outbox", "messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfRecipient: Int = getColumnIndexOrThrow(_stmt, "recipient")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfClaimToken: Int = getColumnIndexOrThrow(_stmt, "claimToken")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCurrentAttemptId: Int = getColumnIndexOrThrow(_stmt, "currentAttemptId")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfSubmittedCount: Int = getColumnIndexOrThrow(_stmt, "submittedCount")
        val _columnIndexOfEventSeq: Int = getColumnIndexOrThrow(_stmt, "eventSeq")
        val _columnIndexOfManualRetry: Int = getColumnIndexOrThrow(_stmt, "manualRetry")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfRejectedSync: Int = getColumnIndexOrThrow(_stmt, "rejectedSync")
        val _columnIndexOfTotalEvents: Int = getColumnIndexOrThrow(_stmt, "totalEvents")
        // When no row matches, step returns false and null is emitted instead of an entity.
        val _result: MessageWithSync?
        if (_stmt.step()) {
          val _tmpMessage: MessageEntity
          val _tmpPendingSync: Int
          val _tmpRejectedSync: Int
          val _tmpTotalEvents: Int
          _tmpPendingSync = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpRejectedSync = _stmt.getLong(_columnIndexOfRejectedSync).toInt()
          _tmpTotalEvents = _stmt.getLong(_columnIndexOfTotalEvents).toInt()
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpRecipient: String
          _tmpRecipient = _stmt.getText(_columnIndexOfRecipient)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpClaimToken: String
          _tmpClaimToken = _stmt.getText(_columnIndexOfClaimToken)
          val _tmpState: MessageState
          _tmpState = __MessageState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCurrentAttemptId: String?
          if (_stmt.isNull(_columnIndexOfCurrentAttemptId)) {
            _tmpCurrentAttemptId = null
          } else {
            _tmpCurrentAttemptId = _stmt.getText(_columnIndexOfCurrentAttemptId)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpSubmittedCount: Int
          _tmpSubmittedCount = _stmt.getLong(_columnIndexOfSubmittedCount).toInt()
          val _tmpEventSeq: Int
          _tmpEventSeq = _stmt.getLong(_columnIndexOfEventSeq).toInt()
          val _tmpManualRetry: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManualRetry).toInt()
          _tmpManualRetry = _tmp != 0
          _tmpMessage =
              MessageEntity(_tmpJobId,_tmpRecipient,_tmpBody,_tmpClaimToken,_tmpState,_tmpCreatedAt,_tmpUpdatedAt,_tmpSentAt,_tmpDeliveredAt,_tmpErrorCode,_tmpErrorMessage,_tmpCurrentAttemptId,_tmpAttemptCount,_tmpSubmittedCount,_tmpEventSeq,_tmpManualRetry)
          _result =
              MessageWithSync(_tmpMessage,_tmpPendingSync,_tmpRejectedSync,_tmpTotalEvents)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of a single attempt by attemptId. Returns null when no such attempt exists.
   */
  public override suspend fun attempt(attemptId: String): AttemptEntity? {
    val _sql: String = "SELECT * FROM attempts WHERE attemptId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, attemptId)
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPartCount: Int = getColumnIndexOrThrow(_stmt, "partCount")
        val _columnIndexOfSubscriptionId: Int = getColumnIndexOrThrow(_stmt, "subscriptionId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfSubmittedAt: Int = getColumnIndexOrThrow(_stmt, "submittedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfPartialSend: Int = getColumnIndexOrThrow(_stmt, "partialSend")
        val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
        val _columnIndexOfDeliveryReported: Int = getColumnIndexOrThrow(_stmt, "deliveryReported")
        val _result: AttemptEntity?
        if (_stmt.step()) {
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpState: AttemptState
          // AttemptState has no QUEUED or DELIVERED constant. Any text other than SENDING, SENT,
          // FAILED or UNKNOWN in this column throws here.
          _tmpState = __AttemptState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpPartCount: Int
          _tmpPartCount = _stmt.getLong(_columnIndexOfPartCount).toInt()
          val _tmpSubscriptionId: Int?
          if (_stmt.isNull(_columnIndexOfSubscriptionId)) {
            _tmpSubscriptionId = null
          } else {
            // A present subscriptionId is narrowed from Long to Int. NULL stays null, so a missing
            // subscription never reads as 0.
            _tmpSubscriptionId = _stmt.getLong(_columnIndexOfSubscriptionId).toInt()
          }
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpSubmittedAt: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedAt)) {
            _tmpSubmittedAt = null
          } else {
            _tmpSubmittedAt = _stmt.getLong(_columnIndexOfSubmittedAt)
          }
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpPartialSend: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPartialSend).toInt()
          _tmpPartialSend = _tmp != 0
          val _tmpManual: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfManual).toInt()
          _tmpManual = _tmp_1 != 0
          val _tmpDeliveryReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeliveryReported).toInt()
          _tmpDeliveryReported = _tmp_2 != 0
          _result =
              AttemptEntity(_tmpAttemptId,_tmpJobId,_tmpNumber,_tmpState,_tmpPartCount,_tmpSubscriptionId,_tmpStartedAt,_tmpSubmittedAt,_tmpFinishedAt,_tmpErrorCode,_tmpErrorMessage,_tmpPartialSend,_tmpManual,_tmpDeliveryReported)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query as attempt, but as a flow on the attempts table. It emits the current row
   * or null, then emits again after any write to attempts, including writes to other attempts.
   */
  public override fun observeAttempt(attemptId: String): Flow<AttemptEntity?> {
    val _sql: String = "SELECT * FROM attempts WHERE attemptId = ?"
    // Invalidation is per table, not per row, so every write to attempts reruns this lookup.
    return createFlow(__db, false, arrayOf("attempts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, attemptId)
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPartCount: Int = getColumnIndexOrThrow(_stmt, "partCount")
        val _columnIndexOfSubscriptionId: Int = getColumnIndexOrThrow(_stmt, "subscriptionId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfSubmittedAt: Int = getColumnIndexOrThrow(_stmt, "submittedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfPartialSend: Int = getColumnIndexOrThrow(_stmt, "partialSend")
        val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
        val _columnIndexOfDeliveryReported: Int = getColumnIndexOrThrow(_stmt, "deliveryReported")
        val _result: AttemptEntity?
        if (_stmt.step()) {
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpState: AttemptState
          _tmpState = __AttemptState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpPartCount: Int
          _tmpPartCount = _stmt.getLong(_columnIndexOfPartCount).toInt()
          val _tmpSubscriptionId: Int?
          if (_stmt.isNull(_columnIndexOfSubscriptionId)) {
            _tmpSubscriptionId = null
          } else {
            _tmpSubscriptionId = _stmt.getLong(_columnIndexOfSubscriptionId).toInt()
          }
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpSubmittedAt: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedAt)) {
            _tmpSubmittedAt = null
          } else {
            _tmpSubmittedAt = _stmt.getLong(_columnIndexOfSubmittedAt)
          }
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpPartialSend: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPartialSend).toInt()
          _tmpPartialSend = _tmp != 0
          val _tmpManual: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfManual).toInt()
          _tmpManual = _tmp_1 != 0
          val _tmpDeliveryReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeliveryReported).toInt()
          _tmpDeliveryReported = _tmp_2 != 0
          _result =
              AttemptEntity(_tmpAttemptId,_tmpJobId,_tmpNumber,_tmpState,_tmpPartCount,_tmpSubscriptionId,_tmpStartedAt,_tmpSubmittedAt,_tmpFinishedAt,_tmpErrorCode,_tmpErrorMessage,_tmpPartialSend,_tmpManual,_tmpDeliveryReported)
        } else {
          _result = null
        }
        // The value emitted is either the one mapped attempt or null.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every attempt of one job, sorted by number ascending, so the first element has the
   * lowest number. An unknown jobId gives an empty list.
   */
  public override fun observeAttempts(jobId: String): Flow<List<AttemptEntity>> {
    val _sql: String = "SELECT * FROM attempts WHERE jobId = ? ORDER BY number ASC"
    return createFlow(__db, false, arrayOf("attempts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPartCount: Int = getColumnIndexOrThrow(_stmt, "partCount")
        val _columnIndexOfSubscriptionId: Int = getColumnIndexOrThrow(_stmt, "subscriptionId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfSubmittedAt: Int = getColumnIndexOrThrow(_stmt, "submittedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfPartialSend: Int = getColumnIndexOrThrow(_stmt, "partialSend")
        val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
        val _columnIndexOfDeliveryReported: Int = getColumnIndexOrThrow(_stmt, "deliveryReported")
        val _result: MutableList<AttemptEntity> = mutableListOf()
        // Each row becomes one AttemptEntity, appended in the order given by number.
        while (_stmt.step()) {
          val _item: AttemptEntity
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpState: AttemptState
          _tmpState = __AttemptState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpPartCount: Int
          _tmpPartCount = _stmt.getLong(_columnIndexOfPartCount).toInt()
          val _tmpSubscriptionId: Int?
          if (_stmt.isNull(_columnIndexOfSubscriptionId)) {
            _tmpSubscriptionId = null
          } else {
            _tmpSubscriptionId = _stmt.getLong(_columnIndexOfSubscriptionId).toInt()
          }
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpSubmittedAt: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedAt)) {
            _tmpSubmittedAt = null
          } else {
            _tmpSubmittedAt = _stmt.getLong(_columnIndexOfSubmittedAt)
          }
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpPartialSend: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPartialSend).toInt()
          _tmpPartialSend = _tmp != 0
          val _tmpManual: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfManual).toInt()
          _tmpManual = _tmp_1 != 0
          val _tmpDeliveryReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeliveryReported).toInt()
          _tmpDeliveryReported = _tmp_2 != 0
          _item =
              AttemptEntity(_tmpAttemptId,_tmpJobId,_tmpNumber,_tmpState,_tmpPartCount,_tmpSubscriptionId,_tmpStartedAt,_tmpSubmittedAt,_tmpFinishedAt,_tmpErrorCode,_tmpErrorMessage,_tmpPartialSend,_tmpManual,_tmpDeliveryReported)
          _result.add(_item)
        }
        // The whole list is emitted as one value on every rerun.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every attempt in state SENDING, across all jobs. There is no ORDER BY, so the list
   * comes back in whatever order SQLite produces, and callers cannot rely on any ordering.
   */
  public override suspend fun sendingAttempts(): List<AttemptEntity> {
    val _sql: String = "SELECT * FROM attempts WHERE state = 'SENDING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPartCount: Int = getColumnIndexOrThrow(_stmt, "partCount")
        val _columnIndexOfSubscriptionId: Int = getColumnIndexOrThrow(_stmt, "subscriptionId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfSubmittedAt: Int = getColumnIndexOrThrow(_stmt, "submittedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfPartialSend: Int = getColumnIndexOrThrow(_stmt, "partialSend")
        val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
        val _columnIndexOfDeliveryReported: Int = getColumnIndexOrThrow(_stmt, "deliveryReported")
        val _result: MutableList<AttemptEntity> = mutableListOf()
        // No filter other than state applies, so attempts of every job appear together in one
        // list.
        while (_stmt.step()) {
          val _item: AttemptEntity
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpState: AttemptState
          _tmpState = __AttemptState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpPartCount: Int
          _tmpPartCount = _stmt.getLong(_columnIndexOfPartCount).toInt()
          val _tmpSubscriptionId: Int?
          if (_stmt.isNull(_columnIndexOfSubscriptionId)) {
            _tmpSubscriptionId = null
          } else {
            _tmpSubscriptionId = _stmt.getLong(_columnIndexOfSubscriptionId).toInt()
          }
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpSubmittedAt: Long?
          if (_stmt.isNull(_columnIndexOfSubmittedAt)) {
            _tmpSubmittedAt = null
          } else {
            _tmpSubmittedAt = _stmt.getLong(_columnIndexOfSubmittedAt)
          }
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpPartialSend: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPartialSend).toInt()
          _tmpPartialSend = _tmp != 0
          val _tmpManual: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfManual).toInt()
          _tmpManual = _tmp_1 != 0
          val _tmpDeliveryReported: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeliveryReported).toInt()
          _tmpDeliveryReported = _tmp_2 != 0
          _item =
              AttemptEntity(_tmpAttemptId,_tmpJobId,_tmpNumber,_tmpState,_tmpPartCount,_tmpSubscriptionId,_tmpStartedAt,_tmpSubmittedAt,_tmpFinishedAt,_tmpErrorCode,_tmpErrorMessage,_tmpPartialSend,_tmpManual,_tmpDeliveryReported)
          _result.add(_item)
        }
        // Returns an empty list when no attempt is in SENDING.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one part by its composite key. Both placeholders are bound: the attemptId text first,
   * then the index widened to Long.
   */
  public override suspend fun part(attemptId: String, partIndex: Int): PartEntity? {
    val _sql: String = "SELECT * FROM parts WHERE attemptId = ? AND partIndex = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, attemptId)
        // _argIndex moves to 2 for the second placeholder. The two binds must follow the order of
        // the question marks in the WHERE clause.
        _argIndex = 2
        _stmt.bindLong(_argIndex, partIndex.toLong())
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfPartIndex: Int = getColumnIndexOrThrow(_stmt, "partIndex")
        val _columnIndexOfSendState: Int = getColumnIndexOrThrow(_stmt, "sendState")
        val _columnIndexOfResultCode: Int = getColumnIndexOrThrow(_stmt, "resultCode")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _result: PartEntity?
        if (_stmt.step()) {
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpPartIndex: Int
          _tmpPartIndex = _stmt.getLong(_columnIndexOfPartIndex).toInt()
          val _tmpSendState: PartSendState
          // Send state is decoded on its own. A text other than PENDING, SENT or FAILED throws.
          _tmpSendState = __PartSendState_stringToEnum(_stmt.getText(_columnIndexOfSendState))
          val _tmpResultCode: Int?
          if (_stmt.isNull(_columnIndexOfResultCode)) {
            _tmpResultCode = null
          } else {
            _tmpResultCode = _stmt.getLong(_columnIndexOfResultCode).toInt()
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpDeliveryState: PartDeliveryState
          // Delivery state is decoded separately from send state, so a part can be SENT while its
          // delivery is still PENDING. Each column rejects unknown text on its own.
          _tmpDeliveryState = __PartDeliveryState_stringToEnum(_stmt.getText(_columnIndexOfDeliveryState))
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          _result =
              PartEntity(_tmpAttemptId,_tmpPartIndex,_tmpSendState,_tmpResultCode,_tmpErrorCode,_tmpSentAt,_tmpDeliveryState,_tmpDeliveredAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one attempt's parts sorted by partIndex. Parts stored as 2, 0, 1 come back as 0, 1, 2,
   * and an attempt with no parts gives an empty list.
   */
  public override suspend fun parts(attemptId: String): List<PartEntity> {
    val _sql: String = "SELECT * FROM parts WHERE attemptId = ? ORDER BY partIndex ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, attemptId)
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfPartIndex: Int = getColumnIndexOrThrow(_stmt, "partIndex")
        val _columnIndexOfSendState: Int = getColumnIndexOrThrow(_stmt, "sendState")
        val _columnIndexOfResultCode: Int = getColumnIndexOrThrow(_stmt, "resultCode")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _result: MutableList<PartEntity> = mutableListOf()
        // Every matching part is appended. There is no limit, so an attempt with many parts
        // returns all of them.
        while (_stmt.step()) {
          val _item: PartEntity
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpPartIndex: Int
          _tmpPartIndex = _stmt.getLong(_columnIndexOfPartIndex).toInt()
          val _tmpSendState: PartSendState
          _tmpSendState = __PartSendState_stringToEnum(_stmt.getText(_columnIndexOfSendState))
          val _tmpResultCode: Int?
          if (_stmt.isNull(_columnIndexOfResultCode)) {
            _tmpResultCode = null
          } else {
            _tmpResultCode = _stmt.getLong(_columnIndexOfResultCode).toInt()
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpDeliveryState: PartDeliveryState
          _tmpDeliveryState = __PartDeliveryState_stringToEnum(_stmt.getText(_columnIndexOfDeliveryState))
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          _item =
              PartEntity(_tmpAttemptId,_tmpPartIndex,_tmpSendState,_tmpResultCode,_tmpErrorCode,_tmpSentAt,_tmpDeliveryState,_tmpDeliveredAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every part of every attempt of one job. The INNER JOIN finds the job through attempts,
   * so a part whose attemptId has no attempt row is left out. Sorting by attempt number and then
   * partIndex groups parts by attempt: attempt 1's parts 0 and 1 come before attempt 2's part 0.
   */
  public override fun observeParts(jobId: String): Flow<List<PartEntity>> {
    val _sql: String = "SELECT p.* FROM parts p INNER JOIN attempts a ON a.attemptId = p.attemptId WHERE a.jobId = ? ORDER BY a.number ASC, p.partIndex ASC"
    // Both parts and attempts are watched, because the join reads both tables.
    return createFlow(__db, false, arrayOf("parts", "attempts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        // SELECT p.* returns only part columns, so the name lookups find exactly the part fields
        // even though attempts is joined.
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfPartIndex: Int = getColumnIndexOrThrow(_stmt, "partIndex")
        val _columnIndexOfSendState: Int = getColumnIndexOrThrow(_stmt, "sendState")
        val _columnIndexOfResultCode: Int = getColumnIndexOrThrow(_stmt, "resultCode")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _result: MutableList<PartEntity> = mutableListOf()
        // Rows arrive already grouped by attempt and ordered within each attempt, so the list
        // needs no further sorting.
        while (_stmt.step()) {
          val _item: PartEntity
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpPartIndex: Int
          _tmpPartIndex = _stmt.getLong(_columnIndexOfPartIndex).toInt()
          val _tmpSendState: PartSendState
          _tmpSendState = __PartSendState_stringToEnum(_stmt.getText(_columnIndexOfSendState))
          val _tmpResultCode: Int?
          if (_stmt.isNull(_columnIndexOfResultCode)) {
            _tmpResultCode = null
          } else {
            _tmpResultCode = _stmt.getLong(_columnIndexOfResultCode).toInt()
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpDeliveryState: PartDeliveryState
          _tmpDeliveryState = __PartDeliveryState_stringToEnum(_stmt.getText(_columnIndexOfDeliveryState))
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          _item =
              PartEntity(_tmpAttemptId,_tmpPartIndex,_tmpSendState,_tmpResultCode,_tmpErrorCode,_tmpSentAt,_tmpDeliveryState,_tmpDeliveredAt)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of a single outbox event by eventId. Returns null when the event is absent.
   */
  public override suspend fun outboxEvent(eventId: String): OutboxEntity? {
    val _sql: String = "SELECT * FROM outbox WHERE eventId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTryCount: Int = getColumnIndexOrThrow(_stmt, "tryCount")
        val _columnIndexOfNextTryAt: Int = getColumnIndexOrThrow(_stmt, "nextTryAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: OutboxEntity?
        if (_stmt.step()) {
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpStatus: String
          // status is kept as raw text with no conversion, unlike state, so any string stored
          // there reads back unchanged.
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpState: OutboxState
          _tmpState = __OutboxState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTryCount: Int
          _tmpTryCount = _stmt.getLong(_columnIndexOfTryCount).toInt()
          val _tmpNextTryAt: Long
          _tmpNextTryAt = _stmt.getLong(_columnIndexOfNextTryAt)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _result =
              OutboxEntity(_tmpEventId,_tmpJobId,_tmpAttemptId,_tmpSequence,_tmpStatus,_tmpPayload,_tmpState,_tmpCreatedAt,_tmpTryCount,_tmpNextTryAt,_tmpLastError,_tmpSyncedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every PENDING outbox event, sorted by createdAt, then sequence, then rowid. There is
   * no LIMIT and no nextTryAt filter, so events due in the future are included. Comparing
   * nextTryAt with the current time is left to the caller.
   */
  public override suspend fun pendingOutbox(): List<OutboxEntity> {
    // Sequence breaks ties within the same createdAt, and rowid breaks any tie left after that.
    // The order is therefore fixed even when several events share both values.
    val _sql: String = "SELECT * FROM outbox WHERE state = 'PENDING' ORDER BY createdAt ASC, sequence ASC, rowid ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTryCount: Int = getColumnIndexOrThrow(_stmt, "tryCount")
        val _columnIndexOfNextTryAt: Int = getColumnIndexOrThrow(_stmt, "nextTryAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<OutboxEntity> = mutableListOf()
        // Each pending event is mapped in the sorted order. A large backlog is returned in full.
        while (_stmt.step()) {
          val _item: OutboxEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpState: OutboxState
          _tmpState = __OutboxState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTryCount: Int
          _tmpTryCount = _stmt.getLong(_columnIndexOfTryCount).toInt()
          val _tmpNextTryAt: Long
          _tmpNextTryAt = _stmt.getLong(_columnIndexOfNextTryAt)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _item =
              OutboxEntity(_tmpEventId,_tmpJobId,_tmpAttemptId,_tmpSequence,_tmpStatus,_tmpPayload,_tmpState,_tmpCreatedAt,_tmpTryCount,_tmpNextTryAt,_tmpLastError,_tmpSyncedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts PENDING outbox events for one job. COUNT over no matching rows still returns one row
   * holding 0, so an unknown jobId gives 0.
   */
  public override suspend fun pendingOutboxCount(jobId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM outbox WHERE jobId = ? AND state = 'PENDING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The single result column is at index 0. The COUNT value is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the latest createdAt among a job's outbox events, whatever their state. MAX over zero
   * rows yields one row holding NULL, which the isNull branch maps to null. So null means the job
   * has no outbox events at all.
   */
  public override suspend fun lastOutboxCreatedAt(jobId: String): Long? {
    // The query does not filter on state, so SYNCED and REJECTED events count toward the maximum
    // as well as PENDING ones.
    val _sql: String = "SELECT MAX(createdAt) FROM outbox WHERE jobId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the smallest nextTryAt among PENDING events, which is the earliest moment any of them
   * becomes due. Returns null when nothing is pending. For example, pending events due at 1000 and
   * 400 give 400, even if 400 has already passed.
   */
  public override suspend fun nextOutboxDueAt(): Long? {
    val _sql: String = "SELECT MIN(nextTryAt) FROM outbox WHERE state = 'PENDING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A flow of the total number of PENDING outbox events across all jobs, recomputed on every write
   * to outbox. It emits 0 when nothing is pending.
   */
  public override fun observePendingOutboxCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM outbox WHERE state = 'PENDING'"
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one job's outbox events sorted by sequence, with createdAt deciding between equal
   * sequences. Events in every state are included, not only PENDING.
   */
  public override fun observeOutbox(jobId: String): Flow<List<OutboxEntity>> {
    val _sql: String = "SELECT * FROM outbox WHERE jobId = ? ORDER BY sequence ASC, createdAt ASC"
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTryCount: Int = getColumnIndexOrThrow(_stmt, "tryCount")
        val _columnIndexOfNextTryAt: Int = getColumnIndexOrThrow(_stmt, "nextTryAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<OutboxEntity> = mutableListOf()
        // Each event row is mapped to an OutboxEntity. An unknown jobId yields an empty list.
        while (_stmt.step()) {
          val _item: OutboxEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpState: OutboxState
          _tmpState = __OutboxState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTryCount: Int
          _tmpTryCount = _stmt.getLong(_columnIndexOfTryCount).toInt()
          val _tmpNextTryAt: Long
          _tmpNextTryAt = _stmt.getLong(_columnIndexOfNextTryAt)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _item =
              OutboxEntity(_tmpEventId,_tmpJobId,_tmpAttemptId,_tmpSequence,_tmpStatus,_tmpPayload,_tmpState,_tmpCreatedAt,_tmpTryCount,_tmpNextTryAt,_tmpLastError,_tmpSyncedAt)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest activity entries, highest id first, up to limit entries. Each limit value
   * gives a separate flow. In SQLite a limit of 0 returns nothing, and a negative limit removes
   * the cap.
   */
  public override fun observeActivity(limit: Int): Flow<List<ActivityEntity>> {
    val _sql: String = "SELECT * FROM activity ORDER BY id DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("activity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is bound like any other parameter, widened to Long, rather than written into
        // the SQL text.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _result: MutableList<ActivityEntity> = mutableListOf()
        // Entries are mapped in descending id order, so the first element is the newest insert.
        while (_stmt.step()) {
          val _item: ActivityEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpLevel: ActivityLevel
          _tmpLevel = __ActivityLevel_stringToEnum(_stmt.getText(_columnIndexOfLevel))
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          _item = ActivityEntity(_tmpId,_tmpTime,_tmpLevel,_tmpMessage)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every activity row except the 300 with the highest ids, inside a write transaction.
   * For example, with ids 1 to 350 present, ids 1 to 50 are deleted. With 300 rows or fewer,
   * nothing is deleted.
   */
  public override suspend fun trimActivity(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM activity WHERE id NOT IN (SELECT id FROM activity ORDER BY id DESC LIMIT 300)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE returns no rows, so a single step runs it to completion. Its return value is not
      // needed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes MessageState as its constant name. The same strings appear as literals in SQL filters
   * such as state = 'QUEUED', so renaming a constant changes what those queries match.
   */
  private fun __MessageState_enumToString(_value: MessageState): String = when (_value) {
    MessageState.QUEUED -> "QUEUED"
    MessageState.SENDING -> "SENDING"
    MessageState.SENT -> "SENT"
    MessageState.DELIVERED -> "DELIVERED"
    MessageState.FAILED -> "FAILED"
    MessageState.UNKNOWN -> "UNKNOWN"
  }

  /**
   * AttemptState is written by name, and sendingAttempts filters on the literal SENDING.
   */
  private fun __AttemptState_enumToString(_value: AttemptState): String = when (_value) {
    AttemptState.SENDING -> "SENDING"
    AttemptState.SENT -> "SENT"
    AttemptState.FAILED -> "FAILED"
    AttemptState.UNKNOWN -> "UNKNOWN"
  }

  /**
   * PartSendState is written by name into the sendState column.
   */
  private fun __PartSendState_enumToString(_value: PartSendState): String = when (_value) {
    PartSendState.PENDING -> "PENDING"
    PartSendState.SENT -> "SENT"
    PartSendState.FAILED -> "FAILED"
  }

  /**
   * PartDeliveryState is written by name into the deliveryState column, separate from sendState.
   */
  private fun __PartDeliveryState_enumToString(_value: PartDeliveryState): String = when (_value) {
    PartDeliveryState.PENDING -> "PENDING"
    PartDeliveryState.DELIVERED -> "DELIVERED"
    PartDeliveryState.FAILED -> "FAILED"
  }

  /**
   * OutboxState is written by name. The literals PENDING and REJECTED in the outbox queries and in
   * the message subqueries depend on these strings.
   */
  private fun __OutboxState_enumToString(_value: OutboxState): String = when (_value) {
    OutboxState.PENDING -> "PENDING"
    OutboxState.SYNCED -> "SYNCED"
    OutboxState.REJECTED -> "REJECTED"
  }

  /**
   * ActivityLevel is written by name into the level column.
   */
  private fun __ActivityLevel_enumToString(_value: ActivityLevel): String = when (_value) {
    ActivityLevel.INFO -> "INFO"
    ActivityLevel.WARN -> "WARN"
    ActivityLevel.ERROR -> "ERROR"
  }

  /**
   * Reads MessageState back from text. Matching is exact and case-sensitive, so lowercase queued
   * or a trailing space throws IllegalArgumentException naming the offending value. The branch
   * order differs from the enum, but each string matches at most one branch, so the order has no
   * effect.
   */
  private fun __MessageState_stringToEnum(_value: String): MessageState = when (_value) {
    "QUEUED" -> MessageState.QUEUED
    "DELIVERED" -> MessageState.DELIVERED
    "SENDING" -> MessageState.SENDING
    "SENT" -> MessageState.SENT
    "UNKNOWN" -> MessageState.UNKNOWN
    "FAILED" -> MessageState.FAILED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reverse mapping for AttemptState. Only four strings are accepted, so a message-only value such
   * as QUEUED or DELIVERED stored in attempts throws.
   */
  private fun __AttemptState_stringToEnum(_value: String): AttemptState = when (_value) {
    "SENDING" -> AttemptState.SENDING
    "SENT" -> AttemptState.SENT
    "UNKNOWN" -> AttemptState.UNKNOWN
    "FAILED" -> AttemptState.FAILED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reverse mapping for PartSendState. Anything other than SENT, PENDING or FAILED throws.
   */
  private fun __PartSendState_stringToEnum(_value: String): PartSendState = when (_value) {
    "SENT" -> PartSendState.SENT
    "PENDING" -> PartSendState.PENDING
    "FAILED" -> PartSendState.FAILED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reverse mapping for PartDeliveryState. It accepts the same three-word vocabulary shape as send
   * state, but maps into a different enum.
   */
  private fun __PartDeliveryState_stringToEnum(_value: String): PartDeliveryState = when (_value) {
    "DELIVERED" -> PartDeliveryState.DELIVERED
    "PENDING" -> PartDeliveryState.PENDING
    "FAILED" -> PartDeliveryState.FAILED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reverse mapping for OutboxState. Anything other than SYNCED, PENDING or REJECTED throws.
   */
  private fun __OutboxState_stringToEnum(_value: String): OutboxState = when (_value) {
    "SYNCED" -> OutboxState.SYNCED
    "PENDING" -> OutboxState.PENDING
    "REJECTED" -> OutboxState.REJECTED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reverse mapping for ActivityLevel. An unknown level string in any row makes the
   * observeActivity query fail.
   */
  private fun __ActivityLevel_stringToEnum(_value: String): ActivityLevel = when (_value) {
    "INFO" -> ActivityLevel.INFO
    "WARN" -> ActivityLevel.WARN
    "ERROR" -> ActivityLevel.ERROR
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Reports that this DAO needs no registered type converters. Every column that is not a plain
   * string or number is handled by the private enum functions and the Boolean 1/0 mapping above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

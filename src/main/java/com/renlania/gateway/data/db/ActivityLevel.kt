/*
 * Severity levels that ActivityEntity uses to classify each activity log entry.
 */
package com.renlania.gateway.data.db

enum class ActivityLevel { INFO, WARN, ERROR }

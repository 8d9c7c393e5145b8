package com.renlania.gateway.ui.settings

/** State of the settings screen's connection test. */
sealed interface TestState {
  data object Idle : TestState
  data object Running : TestState
  /**
   * Success and Failure each carry the message describing the outcome.
   */
  data class Success(val message: String) : TestState
  data class Failure(val message: String) : TestState
}

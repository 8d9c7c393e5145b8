package com.renlania.gateway

import android.content.Context
import com.renlania.gateway.api.ConfiguredGatewayApi
import com.renlania.gateway.api.SerializedGatewayApi
import com.renlania.gateway.api.ServerUrl
import com.renlania.gateway.core.Clock
import com.renlania.gateway.data.MessageRepository
import com.renlania.gateway.data.db.GatewayDatabase
import com.renlania.gateway.gateway.ConnectivityMonitor
import com.renlania.gateway.gateway.EngineConfig
import com.renlania.gateway.gateway.GatewayController
import com.renlania.gateway.gateway.GatewayEngine
import com.renlania.gateway.gateway.GatewayEnvironment
import com.renlania.gateway.mock.MockGatewayApi
import com.renlania.gateway.mock.MockSmsSender
import com.renlania.gateway.settings.DataStoreSettingsStore
import com.renlania.gateway.settings.KeystoreTokenCipher
import com.renlania.gateway.settings.SettingsStore
import com.renlania.gateway.sms.AndroidSmsSender
import com.renlania.gateway.sms.DeviceTelephony
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Manual dependency graph — the single place implementations are constructed.
 * The environments are lazy, so a database is only opened once its mode is used.
 */
class AppGraph(context: Context) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the other app-wide jobs.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val clock: Clock = Clock.system
    val settings: SettingsStore = DataStoreSettingsStore(appContext, KeystoreTokenCipher())
    val telephony = DeviceTelephony(appContext)
    val connectivity = ConnectivityMonitor(appContext)

    /**
     * Both environments wake the controller when their outbox changes, even when theirs is not the
     * current mode; the controller itself reads the current mode.
     */
    val realEnvironment: GatewayEnvironment by lazy {
        val database = GatewayDatabase.open(appContext, GatewayDatabase.REAL_DB)
        val repository = MessageRepository(database, clock)
        // Calls to the API are serialized so requests from the engine and others never overlap.
        val api = SerializedGatewayApi(ConfiguredGatewayApi(settings))
        val sender = AndroidSmsSender(appContext, telephony)
        val engine =
            GatewayEngine(
                repository,
                api,
                sender,
                { settings.current().let { EngineConfig(it.deviceId, it.subscriptionId, it.messageDelayMs) } },
                clock,
                appScope,
            )
        // configProblem reports the URL problem first; the token is checked only once the URL
        // validates, and null means the server is ready.
        GatewayEnvironment(
            mock = false,
            repository = repository,
            api = api,
            sender = sender,
            engine = engine,
            subscriptionId = { settings.current().subscriptionId },
            configProblem = {
                val current = settings.current()
                when (val valid = ServerUrl.validate(current.baseUrl)) {
                    is ServerUrl.Result.Invalid -> valid.reason
                    else ->
                        "Enter the API token in Settings.".takeIf { settings.token().isNullOrBlank() }
                }
            },
        ).also {
            // Every durable status change wakes the controller.
            repository.setOnOutboxChanged { controller.wake() }
        }
    }

    /** The mock installation is physically separate: another file, another queue. */
    val mockEnvironment: GatewayEnvironment by lazy {
        // A separate file keeps mock messages out of the real queue; switching modes never mixes
        // the two.
        val database = GatewayDatabase.open(appContext, GatewayDatabase.MOCK_DB)
        val repository = MessageRepository(database, clock)
        val api = SerializedGatewayApi(MockGatewayApi())
        val sender = MockSmsSender(repository, appScope)
        val engine =
            GatewayEngine(
                repository,
                api,
                sender,
                {
                    // Mock mode leaves subscriptionId at its default, as it never sends through a
                    // real SIM.
                    settings.current().let {
                        // A short lease, so a stuck job recovers quickly.
                        EngineConfig(
                            deviceId = it.deviceId,
                            messageDelayMs = it.messageDelayMs,
                            leaseMs = 6_000,
                            interJobDelayMs = 1_000,
                        )
                    }
                },
                clock,
                appScope,
            )
        GatewayEnvironment(
            mock = true,
            repository = repository,
            api = api,
            sender = sender,
            engine = engine,
            subscriptionId = { -1 },
            configProblem = { null },
        ).also {
            repository.setOnOutboxChanged { controller.wake() }
        }
    }

    /**
     * The environment and the poll interval are read on each call, so a mode switch or a new
     * interval takes effect without rebuilding the controller.
     */
    val controller: GatewayController =
        GatewayController(
            scope = appScope,
            environment = { environment(settings.current().mockMode) },
            online = connectivity.online,
            pollIntervalMs = { settings.current().pollIntervalSec * 1_000L },
            clock = clock,
        )

    fun environment(mock: Boolean): GatewayEnvironment = if (mock) mockEnvironment else realEnvironment

    /** The environment of the current mode; it follows every switch of mode. */
    val currentEnvironment: StateFlow<GatewayEnvironment> by lazy {
        // distinctUntilChanged keeps unrelated settings edits from re-emitting, so collectors only
        // see a new environment when the mode actually flips.
        settings.settings
            .map { it.mockMode }
            .distinctUntilChanged()
            .map { mock -> environment(mock) }
            .stateIn(appScope, SharingStarted.Eagerly, realEnvironment)
    }

    /** Recovery of interrupted sending jobs, for every installation on the
     *  device: the current mode is not necessarily the mode at crash time. */
    fun startRecovery() {
        // Recovery runs off the caller's thread, so startup never waits on database or settings
        // reads; a failure here stays inside this job because the scope uses a SupervisorJob.
        appScope.launch {
            // Settings are read first so both engines see loaded settings before recovery starts.
            settings.current()
            realEnvironment.engine.recoverInterrupted()
            // Do not create the mock database merely to discover that it was never used.
            if (appContext.getDatabasePath(GatewayDatabase.MOCK_DB).exists()) {
                // Touching mockEnvironment here opens the mock database, which is acceptable only
                // because the file already exists.
                mockEnvironment.engine.recoverInterrupted()
            }
        }
    }
}

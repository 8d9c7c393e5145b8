package com.renlania.gateway

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Process entry point. Builds the composition graph, kicks off recovery and ties the
 * processing lifecycle to real process visibility.
 */
class GatewayApp : Application() {

    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        // The graph must be assigned before the observer below, whose callbacks dereference it;
        // reading it earlier throws.
        graph = AppGraph(this)
        // Recovery starts before the lifecycle observer is registered, so it begins while the
        // controller still has no foreground state.
        graph.startRecovery()
        // The controller is told whenever the process moves between foreground and background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = graph.controller.setForeground(true)
            override fun onStop(owner: LifecycleOwner) = graph.controller.setForeground(false)
        })
    }
}

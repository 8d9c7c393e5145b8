/*
 * Hosts the app's Compose UI, drawing edge to edge and setting GatewayApp as the content root when
 * created.
 */
package com.renlania.gateway.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { GatewayApp() }
    }
}

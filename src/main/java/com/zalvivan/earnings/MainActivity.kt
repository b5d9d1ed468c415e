package com.zalvivan.earnings

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)
        PlayBilling.init(this)
        PoolSync.run()
        @Suppress("UNCHECKED_CAST")
        setContent(content = MainActivitySingletons.themedRootLambda as @Composable () -> Unit)
    }
}

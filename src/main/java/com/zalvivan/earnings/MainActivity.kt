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
        setContent(content = `ComposableSingletons$MainActivityKt`.`lambda$_836593216` as @Composable () -> Unit)
    }
}

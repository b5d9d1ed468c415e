package com.zalvivan.earnings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$MainActivityKt` {
  internal val `lambda$_448675532`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      -448675532, false, ComposableSingletonsMainActivityKt1
      ) as Function2<Composer, Int, Unit>


  internal val `lambda$_836593216`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      -836593216, false, ComposableSingletonsMainActivityKt2
      ) as Function2<Composer, Int, Unit>
}

package com.zalvivan.earnings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object MainActivitySingletons {
  internal val rootLambda: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      -448675532, false, rootContent
      ) as Function2<Composer, Int, Unit>


  internal val themedRootLambda: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
      -836593216, false, themedRootContent
      ) as Function2<Composer, Int, Unit>
}

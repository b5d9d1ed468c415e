/*
 * Lists the five kinds a button can be given, in a fixed declaration order.
 */
package com.zalvivan.earnings.ui

enum class ButtonKind { PRIMARY, GO, SOFT, QUIET, DANGER }

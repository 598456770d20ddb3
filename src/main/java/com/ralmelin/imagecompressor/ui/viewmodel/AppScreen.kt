/*
 * Lists the five screens that the UI state can switch between.
 */
package com.ralmelin.imagecompressor.ui.viewmodel

enum class AppScreen { HOME, COMPRESS, RESULT, HISTORY, SETTINGS }

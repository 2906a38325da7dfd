/*
 * Renders the appearance settings by passing the current theme mode, the dynamic-color flag and
 * the view model's two setters as change callbacks to AppearanceSection.
 */
package io.ellelio.notifvault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import io.ellelio.notifvault.ui.about.AppearanceSection
import io.ellelio.notifvault.ui.theme.ThemeMode

internal class AppearanceSettingsContent(
    private val vm: VaultViewModel,
    private val themeMode: State<ThemeMode>,
    private val dynamicColor: State<Boolean>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // Reading both values here makes this call recompose when either state changes.
    AppearanceSection(themeMode.value, dynamicColor.value,
    	vm::setThemeMode, vm::setDynamicColor)
  }
}

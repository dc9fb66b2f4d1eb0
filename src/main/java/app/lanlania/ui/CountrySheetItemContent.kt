/*
 * Draws one radio country choice from a code and display-name pair, marked selected when the code
 * equals the view model's radio country.
 */
package app.lanlania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CountrySheetItemContent(
    private val items: List<Pair<String, String>>,
    private val vm: MainViewModel,
    private val onDismiss: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val (code, name) = items[idx]
        // Choosing stores the code before closing the sheet.
        ChoiceRow(name, code == vm.radioCountry) {
            vm.chooseRadioCountry(code); onDismiss()
        }
    }
}

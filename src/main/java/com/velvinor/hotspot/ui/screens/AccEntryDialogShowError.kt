package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.ui.AuthViewModel

// Forwards an error message to the view model.
class AccEntryDialogShowError(
    private val vm: AuthViewModel,
) : (String) -> Unit by {
    /**
     * The message is forwarded unchanged, with no filtering or reformatting.
     */
    vm.showError(it)
}

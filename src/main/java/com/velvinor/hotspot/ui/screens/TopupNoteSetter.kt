/*
 * Passes each note string unchanged to AuthViewModel.setTopupNote as a (String) -> Unit.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.ui.AuthViewModel

class TopupNoteSetter(private val model: AuthViewModel) : (String) -> Unit {
    override fun invoke(note: String) {
        model.setTopupNote(note)
    }
}

/*
 * Callback run when OK is clicked in Utils.showAlert's listener form.
 */
package com.dalvania.listener;

public interface DialogListener {

    void onClicked();
}

/*
 * Reports whether the ending ad was shown or failed to show.
 */
package com.igaworks.displayad.part.ending.listener;

public interface IEndingAdResultCallbackListener {
    void OnEndingAdShowed();

    void OnEndingAdFailedToShow();
}

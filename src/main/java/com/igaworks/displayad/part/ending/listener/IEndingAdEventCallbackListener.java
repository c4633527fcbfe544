package com.igaworks.displayad.part.ending.listener;

public interface IEndingAdEventCallbackListener {
    /**
     * True for the confirm button, false for close or back.
     */
    void OnBtnClickListener(boolean isConfirm);
}

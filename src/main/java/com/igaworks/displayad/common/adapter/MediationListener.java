package com.igaworks.displayad.common.adapter;

/**
 * Told by an adapter whether the network at the given mediation index showed its banner.
 */
public interface MediationListener {
    void onMediationSuccess(int networkIndex);

    void onMediationFail(int networkIndex);
}

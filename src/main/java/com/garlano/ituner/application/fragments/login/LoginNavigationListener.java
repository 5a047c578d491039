package com.garlano.ituner.application.fragments.login;

/**
 * Implemented by the hosts of the login flow (an activity or a parent fragment) to move between the
 * login, password recovery and recovery confirmation screens.
 */
public interface LoginNavigationListener {
    void onCancel();

    void onNavigateToRecovery(String email);

    void onNavigateToRecoveryConfirmation(String email);
}

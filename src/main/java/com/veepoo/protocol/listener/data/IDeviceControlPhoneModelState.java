/*
 * One callback per command the watch can send the phone, covering PTT mode, call handling, knock
 * gestures, SOS, music control and volume, plus the outcome of a music operation.
 */
package com.veepoo.protocol.listener.data;

/**
 * Commands that the watch sends to the phone.
 */
public interface IDeviceControlPhoneModelState {
    void inPttModel();

    void outPttModel();

    void rejectPhone();

    void cliencePhone();

    void appAnswerCall();

    /** action 1 single tap, 2 double tap. */
    void knocknotify(int action);

    void sos();

    void nextMusic();

    void previousMusic();

    void pauseAndPlayMusic();

    void pauseMusic();

    void playMusic();

    void voiceUp();

    void voiceDown();

    void oprateMusicSuccess();

    void oprateMusicFail();
}

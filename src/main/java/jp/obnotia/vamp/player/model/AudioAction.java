/*
 * Audio actions tracked by AdContent.setAudioAction; PAUSE is tracked every time.
 */
package jp.obnotia.vamp.player.model;

public enum AudioAction {
    MUTE,
    UNMUTE,
    PAUSE
}

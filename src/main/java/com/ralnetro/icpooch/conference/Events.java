/*
 * Defines the plain message objects posted on the EventBus for conference, camera and audio
 * changes. ElviriaActivity receives them by type through its @Subscribe methods. Each carries only
 * the data its handler needs, set in its constructor.
 */
package com.ralnetro.icpooch.conference;

import com.elviria.sdk.interfaces.Participant;

public class Events {

    public static class ParticipantLeft {

        public final Participant participant;

        public ParticipantLeft(Participant participant) {
            this.participant = participant;
        }
    }

    public static class ParticipantJoined {

        public final Participant participant;

        public ParticipantJoined(Participant participant) {
            this.participant = participant;
        }
    }

    /**
     * Carries no data; its type alone signals that the conference was joined.
     */
    public static class JoinedConference {

    }

    public static class LeftConference {

    }

    public static class CameraChangedEvent {
        public boolean cameraOn;

        public CameraChangedEvent(boolean on) {
            cameraOn = on;
        }
    }

    /**
     * Width and height are the camera frame size that ElviriaActivity uses to scale the preview.
     */
    public static class CameraStarted {
        public final int width;
        public final int height;
        public final int fps;

        public CameraStarted(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    public static class MicrophoneStateChanged {

        /**
         * True selects the active icon in ElviriaActivity, false the muted one.
         */
        public final boolean active;

        public MicrophoneStateChanged(boolean active) {
            this.active = active;
        }
    }

    public static class SpeakerStateChanged {

        public final boolean active;

        public SpeakerStateChanged(boolean active) {
            this.active = active;
        }
    }
}

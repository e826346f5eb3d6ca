/*
 * Groups a conference id, a status and a message into one holder.
 */
package com.ralnetro.icpooch.api;

public class VideoSession {
    public static class Status {
        public String conferenceId;
        public String status;
        public String message;
    }
}

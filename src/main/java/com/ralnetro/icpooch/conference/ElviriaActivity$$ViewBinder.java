/*
 * Binds the views of ElviriaActivity's layout to its package-private fields and attaches its click
 * handlers. bind looks up each view by resource ID on the given source, casts it to the field's
 * type and stores it on the target. Four buttons also get a listener that calls the matching
 * method on the target. unbind sets the fields back to null but leaves the listeners in place.
 */
package com.ralnetro.icpooch.conference;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralnetro.icpooch.R;
import com.elviria.sdk.api.ui.VideoPanel;

public class ElviriaActivity$$ViewBinder<T extends ElviriaActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails rather than returning null when an ID is absent; the quoted text
        // names the field or method in that failure message.
        view = finder.findRequiredView(source, R.id.video_participant, "field 'mParticipantVideoView'");
        target.mParticipantVideoView = finder.castView(view, R.id.video_participant, "field 'mParticipantVideoView'");
        view = finder.findRequiredView(source, R.id.video_preview, "field 'mPreviewVideoView'");
        target.mPreviewVideoView = finder.castView(view, R.id.video_preview, "field 'mPreviewVideoView'");
        view = finder.findRequiredView(source, R.id.container_video_preview, "field 'mPreviewContainerView'");
        target.mPreviewContainerView = finder.castView(view, R.id.container_video_preview, "field 'mPreviewContainerView'");
        view = finder.findRequiredView(source, R.id.btn_mic_mute, "field 'mMicMuteButton' and method 'microphoneClicked'");
        target.mMicMuteButton = finder.castView(view, R.id.btn_mic_mute, "field 'mMicMuteButton'");
        // The debouncing listener drops clicks that arrive before the previous one has been
        // handled, so rapid repeat taps do not queue several calls.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.microphoneClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.btn_sound_mute, "field 'mSoundMuteButton' and method 'muteClicked'");
        target.mSoundMuteButton = finder.castView(view, R.id.btn_sound_mute, "field 'mSoundMuteButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.muteClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.button_bar, "field 'mButtonBar'");
        // No cast is needed because the field is declared as a plain View.
        target.mButtonBar = view;
        view = finder.findRequiredView(source, R.id.btn_drop_cookie, "field 'mDropCookieButton' and method 'dropTreatClicked'");
        target.mDropCookieButton = finder.castView(view, R.id.btn_drop_cookie, "field 'mDropCookieButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.dropTreatClicked(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.tv_message, "field 'mMessageText'");
        target.mMessageText = finder.castView(view, R.id.tv_message, "field 'mMessageText'");
        // The hang-up button has no field, so only its listener is attached, and unbind has
        // nothing to clear for it.
        view = finder.findRequiredView(source, R.id.btn_hang_up, "method 'endCallClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.endCallClicked(p0);
            }
        });
    }

    /**
     * Only the fields are cleared; the click listeners set in bind stay on the views and still
     * reference the target.
     */
    @Override public void unbind(T target) {
        target.mParticipantVideoView = null;
        target.mPreviewVideoView = null;
        target.mPreviewContainerView = null;
        target.mMicMuteButton = null;
        target.mSoundMuteButton = null;
        target.mButtonBar = null;
        target.mDropCookieButton = null;
        target.mMessageText = null;
    }
}

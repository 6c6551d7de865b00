/*
 * Shows and edits the settings of one UCON. onCreate reads the UCON from the intent, fills the
 * name field and routes the title bar and both buttons to onClick. Rename, and reset once
 * confirmed, each go through a new RemoteRequest that reports back to the shared mCallback. Only
 * the rename and reset answers do anything there: on success the rename updates the name kept in
 * mUCON, and both answers end in a toast.
 */
package com.dalrator.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalrator.R;
import com.dalrator.activity.views.IndicationDialog;
import com.dalrator.activity.views.TitleBar;
import com.dalrator.bean.Remote;
import com.dalrator.bean.RemoteIndex;
import com.dalrator.bean.UCON;
import com.dalrator.request.RemoteRequest;
import com.dalrator.utils.WarnUtils;

import java.util.List;

/**
 * Settings of the UCON given as INTENT_KEY_UCON: its name, and a reset that drops the remotes
 * configured in it. Without a UCON there is nothing to set, and the screen closes.
 */
public class UCONSettingsActivity extends Activity implements View.OnClickListener {
    /**
     * The extra is read with getSerializableExtra and cast to UCON in onCreate.
     */
    public static final String INTENT_KEY_UCON = "INTENT_KEY_UCON";

    private UCON mUCON;
    private EditText mNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the extra is absent. The early return below then leaves the layout
        // unset, so no view or listener is ever created.
        mUCON = (UCON) getIntent().getSerializableExtra(INTENT_KEY_UCON);
        if (mUCON == null) {
            WarnUtils.getInstance().showToastMSG(this, R.string.no_ucon_chosen);
            finish();
            return;
        }
        setContentView(R.layout.activity_ucon_settings);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.ucon_settings));
        // onClick closes the screen only for a view whose id is title_left_layout.
        titleBar.setOnClickListener(this);
        mNameEdit = (EditText) findViewById(R.id.ucon_name);
        mNameEdit.setText(mUCON.name);
        findViewById(R.id.rename_btn).setOnClickListener(this);
        findViewById(R.id.reset_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.title_left_layout) {
            finish();
        } else if (view.getId() == R.id.rename_btn) {
            // The name is trimmed, so a field of only spaces counts as empty and gets a tip
            // instead of a request.
            String name = mNameEdit.getText().toString().trim();
            if (name.isEmpty()) {
                WarnUtils.getInstance().showToastMSG(this, R.string.remote_instance_name_tip);
            } else {
                // The answer arrives in mCallback.onRemoteInstanceRename, which reads the name
                // field again.
                new RemoteRequest(this, mCallback).renameRemoteInstance(mUCON.id, name);
            }
        } else if (view.getId() == R.id.reset_btn) {
            // A reset asks first. Only onConfirm sends the request, and onCancel sends nothing.
            IndicationDialog dialog = new IndicationDialog(this, R.style.customDialog);
            dialog.setIndication(getString(R.string.reset_ucon_hint));
            dialog.setButtonText(getString(R.string.generic_ok), getString(R.string.generic_cancel));
            dialog.setIndicationDialogListener(new IndicationDialog.IndicationDialogListener() {
                @Override
                public void onConfirm() {
                    new RemoteRequest(UCONSettingsActivity.this, mCallback).resetRemoteInstance(mUCON.id);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
        }
    }

    /**
     * One callback serves every request made from this screen. Only the rename and reset methods
     * have bodies, and the rest ignore their answers.
     */
    private RemoteRequest.RemoteRequestCallback mCallback = new RemoteRequest.RemoteRequestCallback() {
        @Override
        public void onRemoteInstanceRename(boolean result) {
            if (result) {
                // The local copy changes only on success, taken from the field's current trimmed
                // text.
                mUCON.name = mNameEdit.getText().toString().trim();
            }
            WarnUtils.getInstance().showToastMSG(UCONSettingsActivity.this, result ? R.string.settings_saved : R.string.settings_failed);
        }

        @Override
        public void onRemoteInstanceReset(boolean result) {
            // A reset changes nothing held here, so only the outcome is shown.
            WarnUtils.getInstance().showToastMSG(UCONSettingsActivity.this, result ? R.string.settings_saved : R.string.settings_failed);
        }

        @Override
        public void onRemoteInstanceObtained(List<UCON> instances) {
        }

        @Override
        public void onRemoteInstanceCreated(UCON ucon) {
        }

        @Override
        public void onRemoteIndexObtained(List<RemoteIndex> indexes) {
        }

        @Override
        public void onRemoteObtained(List<Remote> remotes) {
        }

        @Override
        public void onRemoteCreated(Remote remote) {
        }

        @Override
        public void onRemoteUpdated(boolean isSucceed) {
        }

        @Override
        public void onRemoteDeleted(boolean result) {
        }

        @Override
        public void onUserRemoteObtained(List<RemoteIndex> list) {
        }

        @Override
        public void onUserRemoteCount(int result) {
        }
    };
}

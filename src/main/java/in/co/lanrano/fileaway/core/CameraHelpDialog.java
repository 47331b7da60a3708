/*
 * Shows the camera help layout as a dialog with no title bar and an animation style. A "remember
 * my choice" checkbox is visible only when newInstance asked for it. Closing with the box ticked
 * stores camerahelp = true in the private "faGlobal" preferences before dismissing. The dialog is
 * also dismissed whenever the fragment pauses.
 */
package in.co.lanrano.fileaway.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import in.co.lanrano.fileaway.R;

public final class CameraHelpDialog extends DialogFragment {

    /**
     * Static, so the value from the most recent newInstance call applies to every instance,
     * including one the system recreates.
     */
    private static boolean showRememberChoice = false;

    public static CameraHelpDialog newInstance(String title, boolean showRememberChoice) {
        CameraHelpDialog.showRememberChoice = showRememberChoice;
        CameraHelpDialog f = new CameraHelpDialog();

        // Supply title as an argument.
        Bundle args = new Bundle();
        args.putString("title", title);
        f.setArguments(args);

        return f;
    }

    public static boolean isRememberChoiceShown() {
        return CameraHelpDialog.showRememberChoice;
    }

    CheckBox rememberCheckBox;
    Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.camera_help_dialog, container, false);
        // The dialog must exist here, so this fragment has to be shown as a dialog rather than
        // embedded; the title feature and animation are both set through it.
        dialog = getDialog();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.camera_help_dialog_animation1;
        rememberCheckBox = (CheckBox) v.findViewById(R.id.chk_remember_my_choice);

        if (!CameraHelpDialog.isRememberChoiceShown())
            this.rememberCheckBox.setVisibility(View.GONE);
        else
            this.rememberCheckBox.setVisibility(View.VISIBLE);

        Button btnClose = (Button) v.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (rememberCheckBox.isChecked()) {
                    Activity fa = getActivity();
                    SharedPreferences globalValues = fa.getSharedPreferences("faGlobal",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = globalValues.edit();

                    spe.putBoolean("camerahelp", true);
                    // commit writes the preference synchronously, before the dialog closes.
                    spe.commit();
                }

                dialog.dismiss();
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        dialog.dismiss();
    }
}

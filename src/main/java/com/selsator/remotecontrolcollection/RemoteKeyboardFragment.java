/*
 * Keyboard remote that sends text and key tokens as string commands prefixed with
 * "[cmd_keyboard]". In live mode, each edit of the text field sends the field's whole text, which
 * is then cleared. Otherwise the send button appears and the text goes out on tap or on Enter.
 * Buttons send fixed tokens such as "<tab>", and shift sends down or up to match its toggle. The
 * soft keyboard is shown on resume and hidden on pause, and a banner ad is added when the purchase
 * state asks for ads.
 */
package com.selsator.remotecontrolcollection;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.Command;
import com.selsator.remotecontrolcollection.helper.Commands;

public class RemoteKeyboardFragment extends Fragment {

    private ActionBar actionBar;
    private View myFragmentView;
    GlobalClass global;
    EditText editText;
    ToggleButton toggleLive;
    /**
     * Hidden when the field is empty and while live mode is on.
     */
    ImageButton btnSend;
    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.remote_keyboard, container, false);

        // load remote settings
        getActivity().setTitle(R.string.remote_keyboard);
        global = (GlobalClass) getActivity().getApplicationContext();
        // Selects the keyboard remote on the shared network object before any message is sent.
        global.network.setCurrentRemote(Commands.cmd_keyboard);

        // get views from layout
        editText = (EditText) myFragmentView.findViewById(R.id.edit_focus);
        toggleLive = (ToggleButton) myFragmentView.findViewById(R.id.btn_live);
        btnSend = (ImageButton) myFragmentView.findViewById(R.id.btn_send);


        // setup view
        editText.requestFocus();
        setKeyListeners();
        setupActionBar();
        // Must follow the assignment of global, because initAd reads global.purchases.
        initAd();

        return myFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with hideKeyboard in onPause, so the soft keyboard appears each time the screen
        // returns.
        showKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onDestroy()
    {
        // adView stays null when ads were not shown or the ad layout is absent.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    public void onClick(View view){
        // An empty field sends nothing.
        if (view == getView().findViewById(R.id.btn_send)) {
            if (editText.length() > 0){
                sendMessage(editText.getText().toString());
            }
        } else
        if (view == getView().findViewById(R.id.btn_live)) {
            // Live mode sends text as it is typed, so the send button is hidden.
            if (toggleLive.isChecked()){
                btnSend.setVisibility(View.GONE);
            } else {
                btnSend.setVisibility(View.VISIBLE);
            }
        } else if (view == getView().findViewById(R.id.btn_ctrl)) {
            if (((ToggleButton) view).isChecked()){
                sendMessage("");
            } else {
                sendMessage("");
            }
        } else if (view == getView().findViewById(R.id.btn_alt)) {
            if (((ToggleButton) view).isChecked()){
                sendMessage("");
            } else {
                sendMessage("");
            }
        } else if (view == getView().findViewById(R.id.btn_shift)) {
            // The toggle state picks the token, so the remote holds shift until the button is
            // toggled off.
            if (((ToggleButton) view).isChecked()){
                sendMessage("<shift>down");
            } else {
                sendMessage("<shift>up");
            }
        } else if (view == getView().findViewById(R.id.btn_del)) {
            sendMessage("<del>");
        } else if (view == getView().findViewById(R.id.btn_win)) {
            sendMessage("<win>");
        } else if (view == getView().findViewById(R.id.btn_esc)) {
            sendMessage("");
        } else if (view == getView().findViewById(R.id.btn_tab)) {
            sendMessage("<tab>");
        } else if (view == getView().findViewById(R.id.btn_up)) {
            sendMessage("");
        } else if (view == getView().findViewById(R.id.btn_down)) {
            sendMessage("<down>");
        } else if (view == getView().findViewById(R.id.btn_left)) {
            sendMessage("<left>");
        } else if (view == getView().findViewById(R.id.btn_right)) {
            sendMessage("<right>");
        } else if (view == getView().findViewById(R.id.btn_return)) {
            sendMessage("<Enter>");
        } else if (view == getView().findViewById(R.id.btn_back)) {
            sendMessage("<Back>");
        }

    }

    public void setKeyListeners(){
        editText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Pending text is sent before the Enter token, and the event is consumed
                        // so the field does not get a newline.
                        case KeyEvent.KEYCODE_ENTER:
                            if (editText.length() > 0){
                                sendMessage(editText.getText().toString());
                            }
                            sendMessage("<Enter>");
                            return true;
                        case KeyEvent.KEYCODE_DEL:
                            // In live mode the text has already been sent and cleared, so a delete
                            // goes to the remote as a backspace.
                            if (toggleLive.isChecked()){
                                sendMessage("<Back>");
                                return true;
                            } else if (editText.length() == 0){
                                sendMessage("<Back>");
                                return true;
                            } else {
                                return false;
                            }
                        default:
                            return false;
                    }
                }
                // Key-up and other actions are not handled and pass on to the field.
                return false;
            };
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // In live mode the whole text is sent, and sendMessage then clears the field; that
                // re-enters this method with an empty field, which hides the send button.
                if (editText.length() > 0){
                    if (toggleLive.isChecked()){
                        sendMessage(editText.getText().toString());
                    } else {
                        btnSend.setVisibility(View.VISIBLE);
                    }
                } else {
                    btnSend.setVisibility(View.GONE);
                }
            }
        });
    }

    public void sendMessage(String message){
        // Every message, text or token, shares the same prefix and priority 2.
        Command cmd = new Command("[cmd_keyboard]" + message);
        cmd.setPriority((byte) 2);
        global.network.sendCommand(cmd);
        // The clear runs after the send, so a failure here cannot stop the command, and any
        // exception is ignored.
        try {
            // Only text that was just sent is cleared; unsent typed text stays in the field
            if (message.equals(editText.getText().toString())) {
                editText.setText("");
            }
        } catch (Exception ex){

        }



    }

    public void setupActionBar() {
        try{
            actionBar = getActivity().getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){

        }
    }

    public void initAd(){
        LinearLayout layout = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
        // An ad is created only when purchases call for ads and the layout has an ad container.
        if (global.purchases.showAds() && layout != null){
            Log.d(getTag(), "loading ad");
            // the ad of an earlier view of this fragment is released before a new one is made
            if (adView != null) {
                adView.destroy();
            }
            // Multi-pane screens get the leaderboard size with the large banner id; all others get
            // the standard banner with the small id.
            if (global.isMultiPane){
                adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD, global.admobLargeBannerId);
            } else {
                adView = new AdView(getActivity(), AdSize.BANNER, global.admobSmallBannerId);
            }
            layout.addView(adView);
            AdRequest request = new AdRequest();
            adView.loadAd(request);
        }
    }

    /**
     * Only the container's visibility changes; the ad view itself is kept.
     */
    public void showAd(){
        LinearLayout layout = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }
    public void hideAd(){
        LinearLayout layout = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    private void showKeyboard(){
        // Runs on every resume; the null check skips the keyboard request when no input method
        // service is returned.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the text field's window token, so the view must still be attached when this runs.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}

package com.selsator.remotecontrolcollection;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selsator.remotecontrolcollection.helper.Command;
import com.selsator.remotecontrolcollection.helper.Commands;

public class RemoteMediaFragment extends Fragment {

    private ActionBar actionBar;
    private View myFragmentView;
    GlobalClass global;
    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.remote_media, container, false);

        // load remote settings
        getActivity().setTitle(R.string.remote_media);
        global = (GlobalClass) getActivity().getApplicationContext();
        global.network.setCurrentRemote((byte) 20);

        // setup view
        showAdd();
        setupActionBar();

        return myFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkLicense();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    public void onClick(View view){
        Command cmd = new Command();
        if (view == getView().findViewById(R.id.media_prev)) {
            cmd.setData(Commands.cmd_media_prev);
        } else if (view == getView().findViewById(R.id.media_play)) {
            cmd.setData(Commands.cmd_media_play);
        } else if (view == getView().findViewById(R.id.media_next)) {
            cmd.setData(Commands.cmd_media_next);
        } else
        if (view == getView().findViewById(R.id.media_vol_down)) {
            cmd.setData(Commands.cmd_media_voldown);
        } else if (view == getView().findViewById(R.id.media_vol_mute)) {
            cmd.setData(Commands.cmd_media_mute);
        } else if (view == getView().findViewById(R.id.media_vol_up)) {
            cmd.setData(Commands.cmd_media_volup);
        } else if (view == getView().findViewById(R.id.media_launch_vibes)) {
            cmd.setData("[cmd_process]http://music-stream.example/?ref=rcc");
        } else if (view == getView().findViewById(R.id.media_launch_soundcloud)) {
            cmd.setData("[cmd_process]http://soundcloud.com");
        } else if (view == getView().findViewById(R.id.media_launch_player)) {
            cmd.setData(Commands.cmd_media_launch);
        } else {
            return;
        }
        cmd.setPriority((byte) 2);
        global.network.sendCommandWithFeedback(cmd);
    }

    public void checkLicense(){
        Remote remote =  global.getRemoteByName("media");
        if (!global.purchases.canUseRemote(remote)){

            Intent myIntent = new Intent(getActivity(), DialogUpgrade.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(myIntent);
        }
    }

    public void setupActionBar() {
        try{
            actionBar = getActivity().getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){

        }
    }

    public void showAdd(){
        LinearLayout layout = (LinearLayout) myFragmentView.findViewById(R.id.layout_ad);
        if (global.purchases.showAds() && layout != null){
            Log.d(getTag(), "loading ad");
            adView = new AdView(getActivity(), AdSize.IAB_LEADERBOARD, global.admobLargeBannerId);
            layout.addView(adView);
            AdRequest request = new AdRequest();
            request.setGender(AdRequest.Gender.MALE);
            adView.loadAd(request);
        }
    }
}

/*
 * Shows a dialog offering an app update, built from a release manifest. check first shows the
 * manifest cached in preferences, then, at most once a minute, fetches a fresh one on a background
 * thread, validates it, caches it and shows it on the UI thread. show decides whether a prompt is
 * due, keeps at most one dialog per activity in a weak map, and records a per-version "Not now"
 * time that silences optional prompts for a day.
 */
package org.garlevik.buildermarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * checked is set before the request starts, so a failed fetch also waits the full 60 s; busy
     * blocks a second thread while one runs.
     */
    private static boolean busy; private static long checked;
    /**
     * Weak keys let a destroyed activity and its dialog be collected.
     */
    private static final WeakHashMap<Activity, AlertDialog> dialogs = new WeakHashMap<>();

    static void check(Activity activity){
        // The cached manifest goes in with fetched=false, which only gets past the checks in show
        // when the update is forced.
        try { String saved=activity.getSharedPreferences("bm_updates",Context.MODE_PRIVATE).getString("release",""); if(!saved.isEmpty()) show(activity,new JSONObject(saved),false); }
        catch(Exception ignored){}
        if(busy||System.currentTimeMillis()-checked<60_000)return; busy=true; checked=System.currentTimeMillis();
        // A non-200 status, a body over 65536 bytes or a manifest that fails valid is dropped
        // without caching; busy is reset in finally on every path.
        new Thread(()->{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL("https://buildermarket.example/builder/android-app.php").openConnection();c.setConnectTimeout(10000);c.setReadTimeout(10000);if(c.getResponseCode()!=200)return;String source;try(InputStream in=c.getInputStream()){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]b=new byte[4096];int n;while((n=in.read(b))!=-1){out.write(b,0,n);if(out.size()>65536)throw new IOException("Oversized manifest");}source=new String(out.toByteArray(),StandardCharsets.UTF_8);}JSONObject release=new JSONObject(source);if(!valid(release))return;activity.getSharedPreferences("bm_updates",Context.MODE_PRIVATE).edit().putString("release",source).apply();activity.runOnUiThread(()->show(activity,release,true));}catch(Exception ignored){}finally{if(c!=null)c.disconnect();busy=false;}},"bm-update-check").start();
    }
    /**
     * The download path must embed the same version code, so version_code 15 needs exactly
     * "/downloads/android/releases/15/bm.apk"; minimum_version_code must lie between 0 and
     * version_code.
     */
    static boolean valid(JSONObject r){return r.optLong("version_code")>0&&r.optLong("minimum_version_code",0)>=0&&r.optLong("minimum_version_code",0)<=r.optLong("version_code")&&r.optString("download_url").matches("/downloads/android/releases/"+r.optLong("version_code")+"/bm\\.apk");}

    private static void show(Activity activity,JSONObject r,boolean fetched){
        if(activity.isFinishing()||activity.isDestroyed()||!valid(r))return;
        // The update is forced when minimum_version_code is above this build's version code.
        boolean forced=BuildConfig.VERSION_CODE<r.optLong("minimum_version_code",0);
        AlertDialog existing = dialogs.get(activity);
        // A fresh manifest replaces a dialog already showing, while a cached one leaves it alone.
        if(existing!=null&&existing.isShowing()){ if(fetched)existing.dismiss(); else return; }
        // Nothing is shown when version_code is not above this build's, and an optional update is
        // only shown from a fetched manifest.
        if(r.optLong("version_code")<=BuildConfig.VERSION_CODE||(!forced&&!fetched))return;
        SharedPreferences prefs=activity.getSharedPreferences("bm_updates",Context.MODE_PRIVATE);
        // Dismissing at time t hides this version's optional prompt until t plus 86,400,000 ms;
        // forced prompts skip this check.
        if(!forced&&System.currentTimeMillis()-prefs.getLong("later_"+r.optLong("version_code"),0)<86_400_000L)return;

        LinearLayout content=NativeUi.column(activity); content.setPadding(NativeUi.dp(activity,24),NativeUi.dp(activity,24),NativeUi.dp(activity,24),NativeUi.dp(activity,18));
        LinearLayout header=NativeUi.row(activity); TextView mark=NativeUi.text(activity,"BM",21,Color.WHITE,true); mark.setGravity(Gravity.CENTER); mark.setBackground(NativeUi.background(NativeUi.RED,18,activity)); header.addView(mark,new LinearLayout.LayoutParams(NativeUi.dp(activity,56),NativeUi.dp(activity,56))); LinearLayout copy=NativeUi.column(activity); copy.setPadding(NativeUi.dp(activity,14),0,0,0); copy.addView(NativeUi.text(activity,"Builder Market",17,0xFFF4F4F6,true)); copy.addView(NativeUi.text(activity,"A better experience awaits",12,0xFFBDB5C5,false)); header.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); content.addView(header); NativeUi.gap(content,24);
        content.addView(NativeUi.text(activity,"Update available",26,0xFFF4F4F6,true)); NativeUi.gap(content,8); content.addView(NativeUi.text(activity,forced?"Update Builder Market to continue.":"Get the latest improvements to Builder Market.",15,0xFFBDB5C5,false)); NativeUi.gap(content,16);
        String notes=r.optString("notes").trim(), version=r.optString("version_name").trim();
        LinearLayout notesPanel=NativeUi.column(activity); notesPanel.setPadding(NativeUi.dp(activity,14),NativeUi.dp(activity,12),NativeUi.dp(activity,14),NativeUi.dp(activity,14)); notesPanel.setBackground(NativeUi.background(0xFF2B2731,14,activity));
        // The notes panel starts hidden and is revealed by the toggle button below.
        if(!version.isEmpty()){notesPanel.addView(NativeUi.text(activity,"Version "+version,12,0xFFBDB5C5,true));NativeUi.gap(notesPanel,8);} notesPanel.addView(NativeUi.text(activity,notes.isEmpty()?"The latest Builder Market improvements.":notes,14,0xFFF4F4F6,false)); notesPanel.setVisibility(View.GONE);
        // The button is created with an empty action and then given a listener that flips the
        // panel and its own label.
        MaterialButton whatsNew=NativeUi.action(activity,"What\u2019s new",R.drawable.ic_overview,()->{}); whatsNew.setTextColor(0xFFFFB5C8); whatsNew.setContentDescription("Show what\u2019s new in this update"); whatsNew.setOnClickListener(v->{boolean show=notesPanel.getVisibility()!=View.VISIBLE;notesPanel.setVisibility(show?View.VISIBLE:View.GONE);whatsNew.setText(show?"Hide details":"What\u2019s new");whatsNew.setContentDescription(show?"Hide update details":"Show what\u2019s new in this update");}); content.addView(whatsNew);
        content.addView(notesPanel); NativeUi.gap(content,12); TextView status=NativeUi.text(activity,"",13,0xFFFFB5C8,false); status.setVisibility(View.GONE); content.addView(status);
        // The URL is the fixed host plus the path that valid already checked; if no app can open
        // it, the status line shows the error.
        MaterialButton update=NativeUi.button(activity,"Update",()->{try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://buildermarket.example"+r.optString("download_url"))));status.setVisibility(View.GONE);}catch(Exception ignored){status.setText("The download couldn’t open. Please try again.");status.setVisibility(View.VISIBLE);}},true); update.setContentDescription("Update Builder Market");content.addView(update);
        ScrollView scroll=new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        // A forced dialog cannot be cancelled by back or outside taps and gets no "Not now"
        // button.
        AlertDialog dialog=new MaterialAlertDialogBuilder(activity).setView(scroll).setCancelable(!forced).create();
        // Added after create() because its action has to dismiss this dialog.
        if(!forced) content.addView(NativeUi.action(activity,"Not now",R.drawable.ic_back,()->{prefs.edit().putLong("later_"+r.optLong("version_code"),System.currentTimeMillis()).apply();dialog.dismiss();}));
        // The window is sized after show(); the width is the smaller of 420 dp and the screen
        // width minus 40 dp, e.g. a 360 dp screen gives 320 dp.
        dialogs.put(activity,dialog); dialog.setCanceledOnTouchOutside(!forced); dialog.show(); if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawable(NativeUi.background(0xFF201E26,28,activity));int maxWidth=NativeUi.dp(activity,420);int safeWidth=activity.getResources().getDisplayMetrics().widthPixels-NativeUi.dp(activity,40);dialog.getWindow().setLayout(Math.min(safeWidth,maxWidth),ViewGroup.LayoutParams.WRAP_CONTENT);}
        // Caps the scroll view at 78% of the screen height, e.g. 2000 px gives 1560 px, and
        // otherwise wraps content; it only sets params when the height changes, so each layout
        // pass does not trigger another.
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(()->{int height=Math.round(activity.getResources().getDisplayMetrics().heightPixels*.78f),target=content.getMeasuredHeight()>height?height:ViewGroup.LayoutParams.WRAP_CONTENT;ViewGroup.LayoutParams params=scroll.getLayoutParams();if(params.height!=target){params.height=target;scroll.setLayoutParams(params);}});
    }
}

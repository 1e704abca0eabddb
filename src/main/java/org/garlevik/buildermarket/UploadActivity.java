/*
 * This is the screen that turns a photo or video into a post and hands it to a background upload.
 * Chosen or captured media is first copied into draft storage. It can then be trimmed, cropped,
 * rotated, filtered or given new sound, and finally gets a caption, an audience and an optional
 * product link. All edit state lives in fields that screen() turns into views, and saveDraft()
 * writes it as JSON under creator_draft_<owner>. Starting an upload stores a copy under
 * pending_upload_<owner> and queues unique WorkManager work, whose progress observe() shows.
 * Background loads carry the generation value, so results from older settings are dropped.
 */
package org.garlevik.buildermarket;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.CompositionPlayer;
import androidx.media3.ui.PlayerView;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * choosingSource and postStep pick which of the three screens screen() builds. A non-null uri
 * means a draft exists.
 */
public class UploadActivity extends NativeActivity {
    /**
     * title and published exist only on the post step and are nulled by screen() on every rebuild,
     * so saveDraft reads them only when they are current.
     */
    private TextInputEditText title; private CheckBox published; private TextView file,status; private ProgressBar progress;
    /**
     * preparingMedia blocks a second copy while one runs. previewPosition and previewAuto carry
     * the playback point and play state into the next player. enqueueing stops a second enqueue
     * while the first is still checking WorkManager.
     */
    private ImageView photo; private Bitmap bitmap; private CompositionPlayer player; private PlayerView preview; private boolean choosingSource=false,postStep,preparingMedia,previewAuto,enqueueing;private long previewPosition;
    /**
     * tick maps the player position onto the seek bar's 0–1000 scale every 250 ms. For example,
     * 15000 ms of a 60000 ms clip gives 250. It skips the update while the user holds the bar and
     * keeps rescheduling itself until release() removes it. trimStart and trimEnd are in
     * milliseconds, and a trimEnd of 0 means the clip runs to its end.
     */
    private SeekBar seek; private TextView playLabel; private final Runnable tick=new Runnable(){public void run(){if(player!=null&&seek!=null){long d=player.getDuration();if(d>0&&!seek.isPressed())seek.setProgress((int)(player.getCurrentPosition()*1000/d));}handler.postDelayed(this,250);}}; private long trimStart, trimEnd;
    /**
     * filter indexes MediaFilters.NAMES, and crop indexes Original, 9:16, Square and 16:9 as 0–3.
     * rotation steps through 0, 90, 180 and 270. nonce is replaced for each new media and after a
     * discard. pending holds the input of an upload that has not been cleared yet, and it controls
     * whether the transfer controls show.
     */
    private int owner,rotation,crop; private Uri uri; private long bytes; private String nonce=ApiClient.nonce(),caption="",audio="",audioTitle="Original sound",linkKind="",linkTitle=""; private int filter,linkId;private boolean isImage,publicPost,mute; private Uri captureUri; private boolean uploadComplete=false;private LinearLayout transferControls; private String finishedWork=""; private Data pending; private MaterialButton linkButton; private View nextAction;
    /**
     * Copies the chosen audio into draft storage with a 50 MB cap on the io thread, then applies
     * it on the handler. Applying it sets audio, clears mute and rebuilds. If a copy is already
     * running the call returns without a message. A null title becomes "Selected audio". On
     * failure only an error is shown and the existing sound settings stay.
     */
    private void retainSound(Uri source,String title){if(preparingMedia)return;preparingMedia=true;if(player!=null)player.pause();toast("Saving sound for your draft…");io.execute(()->{try{Uri saved=MediaDrafts.keep(this,source,50*1024*1024,".audio");handler.post(()->{preparingMedia=false;if(isDestroyed())return;audio=saved.toString();audioTitle=title==null?"Selected audio":title;mute=false;rebuild();});}catch(Exception e){handler.post(()->{preparingMedia=false;if(!isDestroyed())error("Could not save this sound. Choose it again or check free storage. Your draft is kept.");});}});}
    /**
     * The draft is saved before redrawing, so the stored JSON and the new views come from the same
     * field values.
     */
    private void rebuild(){saveDraft();screen();}
    /**
     * The row index decides the action. 0 opens SoundPickerActivity through onlineSound, and 1
     * opens device audio. 2 clears audio and unmutes to keep the recorded sound. 3 clears audio
     * and sets mute. The draft is saved and playback paused first, so nothing is lost while the
     * sheet is open.
     */
    private void soundMenu(){saveDraft();if(player!=null)player.pause();BottomSheetDialog d=new BottomSheetDialog(this);LinearLayout l=NativeUi.column(this);l.setPadding(NativeUi.dp(this,20),NativeUi.dp(this,16),NativeUi.dp(this,20),NativeUi.dp(this,24));l.addView(NativeUi.text(this,"Sound",24,0xFFF4F4F6,true));l.addView(NativeUi.text(this,audioTitle,13,0xFFBDB5C5,false));NativeUi.gap(l,16);String[] rows={"Music library","From your phone","Original audio","Mute audio"},info={"Listen, search and choose a track","Use an audio file you have saved","Keep the sound recorded with your video","Publish without sound"};int[] icon={R.drawable.ic_music,R.drawable.ic_gallery,R.drawable.ic_volume_on,R.drawable.ic_volume_off};for(int i=0;i<rows.length;i++){LinearLayout row=NativeUi.row(this);row.setPadding(NativeUi.dp(this,8),NativeUi.dp(this,12),NativeUi.dp(this,8),NativeUi.dp(this,12));ImageView a=new ImageView(this);a.setImageResource(icon[i]);a.setImageTintList(ColorStateList.valueOf(0xFFFFAAC4));row.addView(a,new LinearLayout.LayoutParams(NativeUi.dp(this,28),NativeUi.dp(this,28)));LinearLayout p=NativeUi.column(this);p.setPadding(NativeUi.dp(this,16),0,0,0);p.addView(NativeUi.text(this,rows[i],16,0xFFF4F4F6,true));p.addView(NativeUi.text(this,info[i],12,0xFFBDB5C5,false));row.addView(p,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));row.addView(NativeUi.text(this,"›",24,0xFFBDB5C5,false));int index=i;row.setOnClickListener(v->{d.dismiss();if(index==0)onlineSound.launch(new Intent(this,SoundPickerActivity.class));else if(index==1)openAudio();else{audio="";mute=index==3;audioTitle=index==3?"Muted":"Original sound";rebuild();}});row.setFocusable(true);l.addView(row);}l.addView(NativeUi.text(this,"Adding music replaces the original audio.",11,0xFFBDB5C5,false));d.setContentView(l);d.show();}
    /**
     * A picked document goes through retainSound with a generic title. Cancelling returns null and
     * changes nothing.
     */
    private final ActivityResultLauncher<String[]> soundPicker=registerForActivityResult(new ActivityResultContracts.OpenDocument(),u->{if(u!=null)retainSound(u,"Selected audio");});
    /**
     * This launcher serves both the music library and device audio screens. It expects the audio
     * URI as a string in the "audio" extra and an optional "title" extra. Any other result is
     * ignored.
     */
    private final ActivityResultLauncher<Intent> onlineSound=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->{if(result.getResultCode()==RESULT_OK&&result.getData()!=null){String uri = result.getData().getStringExtra("audio");if(uri!=null)retainSound(Uri.parse(uri),result.getData().getStringExtra("title"));}});
    /**
     * Receives the media chosen in the system visual media picker.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> picker=registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(), u -> {
                // A null result means the picker was closed, and the current draft stays as it
                // was.
                if(u == null){ toast("No media selected. Your draft is kept."); return; }
                // A failed persistable grant is ignored, because select() copies the file into
                // draft storage and the draft then no longer reads the picked URI.
                try{ getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); }catch(Exception ignored){}
                // Hands the picked media to select(), which copies it into draft storage.
                select(u);
            });
    /**
     * captureUri is set by capture() before launch and restored in onCreate, so it still points at
     * the target file if the activity was recreated while the camera was open.
     */
    private final ActivityResultLauncher<Uri> takePhoto=registerForActivityResult(new ActivityResultContracts.TakePicture(),ok->{if(ok&&captureUri!=null)select(captureUri);else toast("Nothing captured. Your draft is unchanged.");});
    /**
     * This is the video counterpart of takePhoto. A false result or a missing target leaves the
     * draft unchanged.
     */
    private final ActivityResultLauncher<Uri> takeVideo=registerForActivityResult(new ActivityResultContracts.CaptureVideo(),ok->{if(ok&&captureUri!=null)select(captureUri);else toast("Nothing captured. Your draft is unchanged.");});
    /**
     * An owner of 0 closes the screen before anything else runs. The stored draft is applied only
     * when it has a "uri" key, and missing values fall back to their opt* defaults. A first launch
     * shows the source picker unless resume_draft is set. A recreation restores both step flags.
     * restore() and observe() run after screen() because they write into the status and progress
     * views it creates. The media_source and choose_video extras act only on first creation, so
     * recreation does not reopen the camera or picker.
     */
    @Override protected void onCreate(Bundle s){super.onCreate(s);getOnBackPressedDispatcher().addCallback(this,new androidx.activity.OnBackPressedCallback(true){public void handleOnBackPressed(){goBack();}});owner=api.userId();if(owner==0){finish();return;}if(s!=null&&s.getString("capture")!=null)captureUri=Uri.parse(s.getString("capture"));try{JSONObject d=new JSONObject(api.store.get("creator_draft_"+owner,"{}"));if(d.has("uri")){uri=Uri.parse(d.getString("uri"));bytes=d.optLong("bytes");isImage=d.optBoolean("image");filter=d.optInt("filter");trimStart=d.optLong("trim_start");trimEnd=d.optLong("trim_end");rotation=d.optInt("rotation");crop=d.optInt("crop");caption=d.optString("caption");publicPost=d.optBoolean("public");nonce=d.optString("nonce",ApiClient.nonce());audio=d.optString("audio");audioTitle=d.optString("audioTitle","Original sound");mute=d.optBoolean("mute");linkKind=d.optString("link_kind");linkId=d.optInt("link_id");linkTitle=d.optString("link_title");}}catch(Exception ignored){} if(s!=null)postStep=s.getBoolean("post_step",false);choosingSource=s==null?!getIntent().getBooleanExtra("resume_draft",false):s.getBoolean("choosing_source",false);screen();restore();observe();if(s==null){String quick=getIntent().getStringExtra("media_source");if("photo".equals(quick))capture(true);else if("video".equals(quick))capture(false);else if("gallery".equals(quick))openMedia(new String[]{"video/*","image/*"});else if(getIntent().getBooleanExtra("choose_video",false))openMedia(new String[]{"video/*"});}}
    /**
     * The positive button reopens the picker with explicit image types. The neutral button opens
     * this app's details page in system settings.
     */
    private void accessHelp(String message){new MaterialAlertDialogBuilder(this).setTitle("Media access").setMessage(message).setNegativeButton("Not now",null).setNeutralButton("App settings",(d,w)->{try{startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,android.net.Uri.parse("package:"+getPackageName())));}catch(Exception ignored){toast("Open your phone Settings to check camera access.");}}).setPositiveButton("Choose media",(d,w)->openMedia(new String[]{"video/*","image/jpeg","image/png","image/webp"})).show();}
    private void openMedia(String[] accepted){saveDraft();try{if(player!=null)player.pause();ActivityResultContracts.PickVisualMedia.VisualMediaType t=accepted.length==1&&accepted[0].startsWith("video")?ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE:accepted[0].startsWith("image")?ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE:ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;picker.launch(new PickVisualMediaRequest.Builder().setMediaType(t).build());}catch(SecurityException denied){accessHelp("Media access was blocked. Choose the file again to grant BM access to that file. You can also check your phone's privacy settings.");}catch(ActivityNotFoundException missing){error("No file picker is available. Enable the Files app in your phone settings, then try again.");}}
    /**
     * Reuses the onlineSound launcher, so device audio comes back through the same audio and title
     * extras.
     */
    private void openAudio(){saveDraft();if(player!=null)player.pause();onlineSound.launch(new Intent(this,DeviceAudioActivity.class));}
    /**
     * Finds which app handles the capture intent so the settings button can open that app's
     * details page. If none resolves, it opens the general settings screen.
     */
    private void cameraHelp(boolean photo,String detail){Intent intent=new Intent(photo?android.provider.MediaStore.ACTION_IMAGE_CAPTURE:android.provider.MediaStore.ACTION_VIDEO_CAPTURE);android.content.ComponentName camera=intent.resolveActivity(getPackageManager());new MaterialAlertDialogBuilder(this).setTitle("Camera access").setMessage(detail+" Your draft is kept.").setNegativeButton("Not now",null).setNeutralButton("Choose media",(d,w)->openMedia(new String[]{"video/*","image/*"})).setPositiveButton("Camera settings",(d,w)->{try{if(camera!=null)startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,android.net.Uri.parse("package:"+camera.getPackageName())));else startActivity(new Intent(Settings.ACTION_SETTINGS));}catch(Exception ignored){toast("Open Settings > Apps > Camera > Permissions.");}}).show();}
    /**
     * Captures go to a new temporary file under files/captures, shared through the FileProvider
     * authority <package>.files. A security failure and a missing camera app each get their own
     * message. Any other failure, including a directory that cannot be created, shows the default
     * text in cameraHelp.
     */
    private void capture(boolean photo){saveDraft();String detail="The camera could not start. Check your phone’s camera privacy control and available storage.";try{java.io.File directory=new java.io.File(getFilesDir(),"captures");if(!directory.exists()&&!directory.mkdirs())throw new java.io.IOException();captureUri=androidx.core.content.FileProvider.getUriForFile(this,getPackageName()+".files",java.io.File.createTempFile("builder_",photo?".jpg":".mp4",directory));if(photo)takePhoto.launch(captureUri);else takeVideo.launch(captureUri);}catch(SecurityException denied){detail="Allow camera access for your Camera app. To record sound, also allow its microphone access.";cameraHelp(photo,detail);}catch(ActivityNotFoundException missing){detail="No camera app is available. Enable your phone’s Camera app or choose existing media.";cameraHelp(photo,detail);}catch(Exception ignored){cameraHelp(photo,detail);}}
    /**
     * An image MIME type sets a 20 MB cap and a .png, .webp or .jpg extension. Anything else,
     * including an unknown type, is treated as video with a 200 MB cap and .mp4. On success all
     * edits are reset and a new nonce is made, so the new media is not tied to an earlier upload's
     * record. uploadComplete is cleared so saveDraft writes again. On failure the earlier draft
     * stays.
     */
    private void select(Uri selected){if(preparingMedia){toast("Please wait while your media is saved.");return;}saveDraft();preparingMedia=true;if(player!=null)player.pause();toast("Saving media for your draft…");io.execute(()->{try{String type=getContentResolver().getType(selected);boolean image=type!=null&&type.startsWith("image/");Uri copy=MediaDrafts.keep(this,selected,(image?20:200)*1024L*1024,image?("image/png".equals(type)?".png":"image/webp".equals(type)?".webp":".jpg"):".mp4");long size=new java.io.File(copy.getPath()).length();handler.post(()->{preparingMedia=false;if(isDestroyed())return;choosingSource=false;postStep=false;uri=copy;bytes=size;isImage=image;filter=0;trimStart=0;trimEnd=0;rotation=0;crop=0;nonce=ApiClient.nonce();uploadComplete=false;screen();saveDraft();});}catch(Exception e){handler.post(()->{preparingMedia=false;if(!isDestroyed())error("Could not save this media. Check free storage and choose a photo up to 20 MB or video up to 200 MB. Your existing draft is kept.");});}});}
    /**
     * The old player and bitmap are released and post-step widgets are dropped before rebuilding.
     * The previous Next button is also taken out of the top bar, or it would pile up across
     * redraws.
     */
    private void screen(){release();title=null;published=null;seek=null;if(nextAction!=null){top.removeView(nextAction);nextAction=null;}reset(choosingSource||uri==null?"New post":postStep?"Ready to share":"Edit video");
        // The edit bench replaces host's children and points content at the bench, so the progress
        // views added afterwards land inside it. The play row shows for video, or for a photo that
        // has added sound. Trim, Crop and Rotate are offered only for video. Rotate wraps 270 to
        // 0. On the post step the caption is limited to 180 characters. Choosing audience_first
        // means Everyone. The hidden published checkbox mirrors the audience choice because
        // start() reads it.
        if(choosingSource||uri==null){StudioUi.heading(content,"YOUR NEXT CHAPTER","New post","Share a moment. Show what you’re building.");if(uri!=null)content.addView(NativeUi.button(this,"Continue saved draft",()->{choosingSource=false;screen();},false));content.addView(StudioUi.picker(this,()->openMedia(new String[]{"video/*","image/*"})));NativeUi.gap(content,10);LinearLayout capture=NativeUi.row(this);capture.addView(NativeUi.action(this,"Take photo",R.drawable.ic_camera,()->capture(true)),new LinearLayout.LayoutParams(0,NativeUi.dp(this,48),1));capture.addView(NativeUi.action(this,"Record video",R.drawable.ic_video,()->capture(false)),new LinearLayout.LayoutParams(0,NativeUi.dp(this,48),1));content.addView(capture);NativeUi.gap(content,24);LinearLayout drafts=StudioUi.surface(this);drafts.addView(NativeUi.action(this,"Write an update",R.drawable.ic_edit,()->startActivity(new Intent(this,MainActivity.class).putExtra("compose",true))));content.addView(drafts);content.addView(NativeUi.text(this,"Photos up to 20 MB · Videos up to 200 MB",11,0xFF96899E,false));}else if(!postStep){heading.setText(isImage?"Edit photo":"Edit video");host.removeAllViews();LinearLayout bench=NativeUi.column(this);bench.setPadding(NativeUi.dp(this,12),0,NativeUi.dp(this,12),NativeUi.dp(this,8));host.addView(bench,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));content=bench;FrameLayout stage=mediaPreview();bench.addView(stage,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));showPreview();LinearLayout previewRow=NativeUi.row(this);playLabel=NativeUi.text(this,"▶",22,0xFFF4F4F6,true);playLabel.setGravity(Gravity.CENTER);playLabel.setContentDescription("Play or pause preview");playLabel.setOnClickListener(v->{if(player!=null){if(player.isPlaying()){player.pause();playLabel.setText("▶");}else{player.play();playLabel.setText("Ⅱ");}}});previewRow.addView(playLabel,new LinearLayout.LayoutParams(NativeUi.dp(this,48),NativeUi.dp(this,44)));seek=new SeekBar(this);seek.setMax(1000);seek.setThumbTintList(ColorStateList.valueOf(Color.WHITE));seek.setProgressTintList(ColorStateList.valueOf(NativeUi.RED));seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar sb,int p,boolean fromUser){if(fromUser&&player!=null&&player.getDuration()>0)player.seekTo(p*player.getDuration()/1000);}public void onStartTrackingTouch(SeekBar sb){}public void onStopTrackingTouch(SeekBar sb){}});previewRow.addView(seek,new LinearLayout.LayoutParams(0,NativeUi.dp(this,44),1));if(!isImage||!audio.isEmpty())bench.addView(previewRow);TextView audioChip=NativeUi.text(this,"♫  "+audioTitle,13,0xFFF4F4F6,true);audioChip.setPadding(NativeUi.dp(this,12),NativeUi.dp(this,10),NativeUi.dp(this,12),NativeUi.dp(this,10));audioChip.setMinHeight(NativeUi.dp(this,48));audioChip.setBackground(NativeUi.background(0xFF2C2431,16,this));audioChip.setOnClickListener(v->soundMenu());bench.addView(audioChip);HorizontalScrollView tabs=new HorizontalScrollView(this);tabs.setHorizontalScrollBarEnabled(false);LinearLayout strip=NativeUi.row(this);strip.addView(editTool("Replace",R.drawable.ic_plus,()->{saveDraft();openMedia(new String[]{"video/*","image/jpeg","image/png","image/webp"});}));if(!isImage){strip.addView(editTool("Trim",R.drawable.ic_video,this::trimVideo));strip.addView(editTool("Crop",R.drawable.ic_overview,this::cropSheet));strip.addView(editTool("Rotate",R.drawable.ic_repost,()->{rotation=(rotation+90)%360;rebuild();}));}strip.addView(editTool("Filters",R.drawable.ic_overview,this::filterSheet));strip.addView(editTool("Sound",R.drawable.ic_music,this::soundMenu));tabs.addView(strip);bench.addView(tabs);nextAction=NativeUi.button(this,"Next",()->{saveDraft();postStep=true;screen();},true);top.addView(nextAction,new LinearLayout.LayoutParams(NativeUi.dp(this,84),NativeUi.dp(this,48)));handler.post(tick);}else{FrameLayout stage=mediaPreview();content.addView(stage,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,NativeUi.dp(this,210)));showPreview();MaterialButton change=NativeUi.action(this,"Edit media",R.drawable.ic_video,()->{saveDraft();postStep=false;screen();});FrameLayout.LayoutParams chip=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,NativeUi.dp(this,44),Gravity.BOTTOM|Gravity.END);chip.setMargins(NativeUi.dp(this,8),NativeUi.dp(this,8),NativeUi.dp(this,8),NativeUi.dp(this,8));stage.addView(change,chip);NativeUi.gap(content,12);title=NativeUi.input(this,"Write a caption…",true);title.setMinLines(3);title.setMaxLines(6);title.setTextSize(16);title.setGravity(Gravity.TOP|Gravity.START);title.setBackgroundColor(Color.TRANSPARENT);title.setPadding(0,NativeUi.dp(this,12),0,NativeUi.dp(this,12));title.setText(caption);title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});content.addView(title);TextView remaining=NativeUi.text(this,caption.length()+" / 180",11,0xFFBDB5C5,false);remaining.setGravity(Gravity.END);content.addView(remaining);title.addTextChangedListener(new android.text.TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){remaining.setText(s.length()+" / 180");}public void afterTextChanged(android.text.Editable s){}});NativeUi.gap(content,8);published=new CheckBox(this);published.setChecked(publicPost);RadioGroup audience=audienceChoices(new String[]{"Everyone\nAnyone on BM can discover this media","Only me\nKeep this upload private"},publicPost?0:1);content.addView(compactAudience(audience,new String[]{"Everyone","Only me"},new String[]{"Anyone on BM can discover this media","Keep this upload private"}));linkButton=NativeUi.action(this,linkId>0?linkTitle:"Tag a product or shop",R.drawable.ic_shop,this::chooseLink);linkButton.setIconResource(R.drawable.ic_shop);content.addView(linkButton);TextView visibilityNote=NativeUi.text(this,publicPost?"Visible to everyone on BM.":"Only you can see this upload.",12,0xFFBDB5C5,false);content.addView(visibilityNote);NativeUi.gap(content,12);LinearLayout footer=NativeUi.row(this);footer.setPadding(NativeUi.dp(this,16),NativeUi.dp(this,8),NativeUi.dp(this,16),NativeUi.dp(this,12));footer.addView(NativeUi.button(this,"Save draft",()->{saveDraft();toast("Draft saved on this phone.");finish();},false),new LinearLayout.LayoutParams(0,NativeUi.dp(this,52),1));LinearLayout.LayoutParams postParams=new LinearLayout.LayoutParams(0,NativeUi.dp(this,52),1);postParams.leftMargin=NativeUi.dp(this,10);MaterialButton postButton=NativeUi.button(this,publicPost?"Post to everyone":"Save privately",this::start,true);audience.setOnCheckedChangeListener((g,id)->{published.setChecked(id==R.id.audience_first);publicPost=id==R.id.audience_first;postButton.setText(publicPost?"Post to everyone":"Save privately");visibilityNote.setText(publicPost?"Visible to everyone on BM.":"Only you can see this upload.");saveDraft();});footer.addView(postButton,postParams);host.addView(footer);}
        // Every screen gets the progress bar, status line and transfer row, and they show only
        // while an upload is pending. Pause cancels the unique work, which observe reports as
        // paused. Resume queues the stored pending input again.
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(100);content.addView(progress);status=NativeUi.text(this,"",13,0xFFBDB5C5,false);content.addView(status);LinearLayout transfer=NativeUi.row(this);transfer.addView(NativeUi.action(this,"Pause",R.drawable.ic_video,()->{WorkManager.getInstance(this).cancelUniqueWork(workName());}),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));transfer.addView(NativeUi.action(this,"Resume",R.drawable.ic_video,this::resume),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));transfer.addView(NativeUi.action(this,"Discard",R.drawable.ic_more,this::discard),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));content.addView(transfer);transferControls=transfer;transferControls.setVisibility(pending==null?View.GONE:View.VISIBLE);progress.setVisibility(pending!=null?View.VISIBLE:View.GONE);}
    /**
     * Both an image view and a player view are stacked, and only one is visible. The still image
     * shows for a photo with no added audio. Anything else plays as a composition, so a photo with
     * music uses the player. Player controls appear only on the post step.
     */
    private FrameLayout mediaPreview(){FrameLayout stage=new FrameLayout(this);stage.setBackground(NativeUi.background(Color.BLACK,16,this));stage.setClipToOutline(true);photo=new ImageView(this);photo.setScaleType(ImageView.ScaleType.FIT_CENTER);photo.setContentDescription("Selected media preview");preview=new PlayerView(this);preview.setUseController(postStep);preview.setControllerShowTimeoutMs(1800);preview.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);stage.addView(photo,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));stage.addView(preview,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));photo.setVisibility(isImage&&audio.isEmpty()?View.VISIBLE:View.GONE);preview.setVisibility(isImage&&audio.isEmpty()?View.GONE:View.VISIBLE);return stage;}
    /**
     * Builds one 72 dp tool tile whose label doubles as its accessibility description. Tapping it
     * runs the given action.
     */
    private View editTool(String label,int icon,Runnable action){LinearLayout b=NativeUi.column(this);b.setGravity(Gravity.CENTER);ImageView glyph=new ImageView(this);glyph.setImageResource(icon);glyph.setImageTintList(ColorStateList.valueOf(0xFFF4F4F6));b.addView(glyph,new LinearLayout.LayoutParams(NativeUi.dp(this,24),NativeUi.dp(this,24)));TextView text=NativeUi.text(this,label,11,0xFFF4F4F6,false);text.setGravity(Gravity.CENTER);b.addView(text);b.setPadding(NativeUi.dp(this,6),NativeUi.dp(this,10),NativeUi.dp(this,6),NativeUi.dp(this,8));GradientDrawable surface=NativeUi.background(0xFF201E26,16,this);b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),surface,null));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(NativeUi.dp(this,72),NativeUi.dp(this,72));params.setMargins(NativeUi.dp(this,3),NativeUi.dp(this,8),NativeUi.dp(this,3),NativeUi.dp(this,4));b.setLayoutParams(params);b.setContentDescription(label);b.setOnClickListener(v->action.run());b.setFocusable(true);return b;}
    /**
     * Keeps the current position and asks the next player to autoplay. It then bumps generation so
     * any preview still loading with the old settings is dropped.
     */
    private void refreshPreview(){previewPosition=player==null?0:player.getCurrentPosition();previewAuto=true;generation++;release();showPreview();handler.post(tick);}
    /**
     * Every thumbnail shows the same sample frame through a different filter matrix. A photo is
     * sampled at 240. A video frame is taken at trimStart in microseconds, so 2500 ms becomes
     * 2500000, and it is scaled on API 27 and up. The sample is recycled if the sheet has already
     * closed. Tapping a swatch recolours the photo in place when there is no added audio.
     * Otherwise the player is rebuilt.
     */
    private void filterSheet(){saveDraft();BottomSheetDialog d=new BottomSheetDialog(this);LinearLayout l=NativeUi.column(this);l.setPadding(NativeUi.dp(this,16),NativeUi.dp(this,14),NativeUi.dp(this,16),NativeUi.dp(this,18));LinearLayout top=NativeUi.row(this);TextView selected=NativeUi.text(this,MediaFilters.NAMES[filter],20,0xFFF4F4F6,true);top.addView(selected,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));top.addView(NativeUi.action(this,"Done",R.drawable.ic_verified,d::dismiss),new LinearLayout.LayoutParams(NativeUi.dp(this,80),NativeUi.dp(this,44)));l.addView(top);l.addView(NativeUi.text(this,"Preview a look on your media",12,0xFFBDB5C5,false));NativeUi.gap(l,12);HorizontalScrollView rail=new HorizontalScrollView(this);rail.setHorizontalScrollBarEnabled(false);LinearLayout row=NativeUi.row(this);java.util.List<ImageView> images=new java.util.ArrayList<>();java.util.List<LinearLayout> swatches=new java.util.ArrayList<>();for(int i=0;i<MediaFilters.NAMES.length;i++){LinearLayout b=NativeUi.column(this);b.setPadding(NativeUi.dp(this,3),NativeUi.dp(this,3),NativeUi.dp(this,3),NativeUi.dp(this,6));b.setGravity(Gravity.CENTER);ImageView frame=new ImageView(this);frame.setScaleType(ImageView.ScaleType.CENTER_CROP);frame.setBackground(NativeUi.background(0xFF201E26,12,this));frame.setClipToOutline(true);frame.setColorFilter(new ColorMatrixColorFilter(MediaFilters.matrix(i)));b.addView(frame,new LinearLayout.LayoutParams(NativeUi.dp(this,76),NativeUi.dp(this,94)));TextView label=NativeUi.text(this,MediaFilters.NAMES[i],11,0xFFF4F4F6,i==filter);label.setGravity(Gravity.CENTER);b.addView(label);b.setContentDescription(MediaFilters.NAMES[i]+" filter");b.setFocusable(true);b.setBackground(NativeUi.background(i==filter?0xFF663348:0xFF211D25,14,this));int index=i;b.setOnClickListener(v->{filter=index;selected.setText(MediaFilters.NAMES[filter]);for(int j=0;j<swatches.size();j++)swatches.get(j).setBackground(NativeUi.background(j==filter?0xFF663348:0xFF211D25,14,this));if(isImage&&audio.isEmpty())applyFilter();else refreshPreview();saveDraft();});LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(NativeUi.dp(this,84),ViewGroup.LayoutParams.WRAP_CONTENT);params.rightMargin=NativeUi.dp(this,8);row.addView(b,params);images.add(frame);swatches.add(b);}rail.addView(row);l.addView(rail);d.setContentView(l);d.show();if(d.getWindow()!=null)d.getWindow().setDimAmount(0);Uri source=uri;boolean image=isImage;io.execute(()->{try{Bitmap sample;if(image)sample=MediaFilters.bitmap(this,source,240);else{MediaMetadataRetriever extractor=new MediaMetadataRetriever();try{extractor.setDataSource(this,source);sample=Build.VERSION.SDK_INT>=27?extractor.getScaledFrameAtTime(trimStart*1000L,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,180,240):extractor.getFrameAtTime(trimStart*1000L,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);}finally{extractor.release();}}handler.post(()->{if(!d.isShowing()||isDestroyed()){if(sample!=null)sample.recycle();return;}for(ImageView view:images)view.setImageBitmap(sample);});}catch(Exception ignored){}});}
    /**
     * Each button stores its index as crop and rebuilds the preview at once. The sheet has no dim,
     * so the preview stays visible behind it.
     */
    private void cropSheet(){saveDraft();BottomSheetDialog d=new BottomSheetDialog(this);LinearLayout l=NativeUi.column(this);l.setPadding(NativeUi.dp(this,20),NativeUi.dp(this,16),NativeUi.dp(this,20),NativeUi.dp(this,20));l.addView(NativeUi.text(this,"Crop · preview shows what stays",19,0xFFF4F4F6,true));l.addView(NativeUi.text(this,"Centre crop. Choose Original to keep the whole frame.",12,0xFFBDB5C5,false));String[] names={"Original","9:16","Square","16:9"};LinearLayout buttons=NativeUi.row(this);for(int i=0;i<names.length;i++){int value=i;buttons.addView(NativeUi.button(this,names[i],()->{crop=value;refreshPreview();saveDraft();},false),new LinearLayout.LayoutParams(0,NativeUi.dp(this,48),1));}l.addView(buttons);l.addView(NativeUi.button(this,"Done",d::dismiss,true));d.setContentView(l);d.show();if(d.getWindow()!=null)d.getWindow().setDimAmount(0);}
    /**
     * From the post step, back returns to editing. Anywhere else it saves the draft and leaves.
     */
    @Override protected void goBack(){if(uri!=null&&postStep){saveDraft();postStep=false;screen();}else{saveDraft();super.goBack();}}
    /**
     * Builds a tappable card with an icon and two lines of text. The card's accessibility
     * description reads both lines.
     */
    private View sourceCard(String primary,String detail,int icon,Runnable action){LinearLayout card=NativeUi.card(this);LinearLayout row=NativeUi.row(this);ImageView badge=new ImageView(this);badge.setImageResource(icon);badge.setImageTintList(ColorStateList.valueOf(0xFFFFA4B6));badge.setPadding(NativeUi.dp(this,12),NativeUi.dp(this,12),NativeUi.dp(this,12),NativeUi.dp(this,12));badge.setBackground(NativeUi.background(0xFF3C2332,16,this));row.addView(badge,new LinearLayout.LayoutParams(NativeUi.dp(this,52),NativeUi.dp(this,52)));LinearLayout copy=NativeUi.column(this);copy.setPadding(NativeUi.dp(this,14),0,0,0);copy.addView(NativeUi.text(this,primary,16,0xFFF4F4F6,true));copy.addView(NativeUi.text(this,detail,12,0xFFBDB5C5,false));row.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));card.addView(row);card.setOnClickListener(v->action.run());card.setFocusable(true);card.setContentDescription(primary+". "+detail);return card;}
    /**
     * Formats milliseconds as m:ss, and minutes are not capped. 125000 gives "2:05" and 3725000
     * gives "62:05".
     */
    private String formatTime(long ms){return String.format(Locale.ROOT,"%d:%02d",ms/60000,(ms/1000)%60);}
    /**
     * The reported duration is divided by 1000 and treated as milliseconds. The composition
     * ignores the current trim so the whole clip can be seen. The slider works in seconds, so
     * 90500 ms gives 0–90.5. Dragging seeks, clamped to duration-1. A 60 ms loop sends playback
     * back to the start handle once it passes the end handle. Apply clamps the end to the duration
     * and rejects spans under 500 ms, so 10.0–10.3 s fails. Dismissing the sheet releases the trim
     * player. A changed generation drops the result.
     */
    private void trimVideo(){if(uri==null||isImage)return;saveDraft();if(player!=null)player.pause();Uri source=uri;int token=generation;int selectedFilter=filter;int selectedTurn=rotation;int selectedCrop=crop;io.execute(()->{try{long duration=MediaFilters.duration(this,source)/1000;Composition clip=MediaFilters.composition(this,source,false,selectedFilter,audio,mute,0,0,selectedTurn,selectedCrop);handler.post(()->{if(token!=generation||isDestroyed())return;if(duration<1000){toast("This clip is too short to trim.");return;}BottomSheetDialog d=new BottomSheetDialog(this);LinearLayout l=NativeUi.column(this);l.setPadding(NativeUi.dp(this,16),NativeUi.dp(this,16),NativeUi.dp(this,16),NativeUi.dp(this,20));l.addView(NativeUi.text(this,"Trim video",22,0xFFF4F4F6,true));PlayerView tiny=new PlayerView(this);tiny.setUseController(false);CompositionPlayer trimPlayer=new CompositionPlayer.Builder(this).build();tiny.setPlayer(trimPlayer);trimPlayer.setComposition(clip);trimPlayer.prepare();l.addView(tiny,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,NativeUi.dp(this,220)));TextView label=NativeUi.text(this,"",14,0xFFF4F4F6,true);l.addView(label);RangeSlider range=new RangeSlider(this);range.setValueFrom(0);range.setValueTo(duration/1000f);range.setValues(trimStart/1000f,(trimEnd>0?trimEnd:duration)/1000f);range.setLabelFormatter(value->formatTime((long)(value*1000)));Runnable update=()->label.setText("Keep "+formatTime((long)(range.getValues().get(0)*1000))+" – "+formatTime((long)(range.getValues().get(1)*1000))+" · the rest is removed");update.run();range.addOnChangeListener((slider,value,fromUser)->{update.run();if(fromUser){trimPlayer.pause();trimPlayer.seekTo(Math.min(duration-1,(long)(value*1000)));}});l.addView(range);l.addView(NativeUi.text(this,"Drag either handle to see that frame. Play selection to review the part you will keep.",12,0xFFBDB5C5,false));Runnable preview=new Runnable(){public void run(){if(!d.isShowing())return;long end=(long)(range.getValues().get(1)*1000);if(trimPlayer.isPlaying()&&trimPlayer.getCurrentPosition()>=end){trimPlayer.pause();trimPlayer.seekTo((long)(range.getValues().get(0)*1000));}handler.postDelayed(this,60);}};l.addView(NativeUi.button(this,"▶ Play selection",()->{trimPlayer.seekTo((long)(range.getValues().get(0)*1000));trimPlayer.play();},false));LinearLayout actions=NativeUi.row(this);actions.addView(NativeUi.button(this,"Reset",()->{range.setValues(0f,duration/1000f);trimPlayer.pause();trimPlayer.seekTo(0);update.run();},false),new LinearLayout.LayoutParams(0,NativeUi.dp(this,50),1));actions.addView(NativeUi.button(this,"Apply trim",()->{long start=(long)(range.getValues().get(0)*1000);long end=(long)(range.getValues().get(1)*1000);end=Math.min(duration,end);if(end-start<500){label.setText("Keep at least half a second.");return;}trimStart=start;trimEnd=end;previewPosition=0;previewAuto=true;d.dismiss();rebuild();},true),new LinearLayout.LayoutParams(0,NativeUi.dp(this,50),1));l.addView(actions);d.setContentView(l);d.setOnDismissListener(x->{handler.removeCallbacks(preview);tiny.setPlayer(null);trimPlayer.release();});d.show();d.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);trimPlayer.seekTo(trimStart);handler.post(preview);});}catch(Exception e){handler.post(()->{if(token==generation)error("Cannot read this video's duration. Choose another file.");});}});}
    /**
     * Fields are copied before going to the background, so one build uses one consistent set of
     * settings. A photo with no added audio loads as a bitmap bounded at 1200. Everything else
     * becomes a composition with trim, rotation and crop applied. A changed generation or a
     * destroyed activity drops the result, and the unused bitmap is recycled. Autoplay happens
     * only on the edit step.
     */
    private void showPreview(){Uri source=uri;if(source==null)return;int token=generation;String selectedAudio=audio;int selectedFilter=filter;boolean muted=mute;boolean picture=isImage;long start=trimStart;long end=trimEnd;int turn=rotation;int fill=crop;long position=previewPosition;boolean wasPlaying=previewAuto;if(picture&&selectedAudio.isEmpty()){io.execute(()->{try{Bitmap loaded=MediaFilters.bitmap(this,source,1200);handler.post(()->{if(token!=generation||isDestroyed()){loaded.recycle();return;}bitmap=loaded;photo.setImageBitmap(loaded);photo.setColorFilter(new ColorMatrixColorFilter(MediaFilters.matrix(filter)));});}catch(Exception e){handler.post(()->error("Photo preview unavailable. Choose the file again."));}});return;}io.execute(()->{try{Composition built=MediaFilters.composition(this,source,picture,selectedFilter,selectedAudio,muted,start,end,turn,fill);handler.post(()->{if(token!=generation||isDestroyed())return;player=new CompositionPlayer.Builder(this).build();preview.setPlayer(player);player.setComposition(built);player.seekTo(position);player.prepare();if(wasPlaying&&!postStep){player.play();if(playLabel!=null)playLabel.setText("Ⅱ");}});}catch(Exception e){handler.post(()->{if(token==generation)error("Cannot preview this media or sound. Try another file.");});}});}
    /**
     * A photo with no added audio is recoloured in place. Anything else gets a new generation and
     * a rebuilt player, because the filter is part of the composition.
     */
    private void applyFilter(){if(isImage&&audio.isEmpty()&&photo!=null)photo.setColorFilter(new ColorMatrixColorFilter(MediaFilters.matrix(filter)));else{generation++;release();showPreview();}if(status!=null)status.setText(MediaFilters.NAMES[filter]+" filter");}
    /**
     * Clearing both stored records and setting uploadComplete keeps later saveDraft calls, such as
     * in onPause, from bringing the draft back. View post appears only when the output has a
     * positive video_id and viewable is true. A missing media_kind is sent as "post".
     */
    private void completeUpload(Data result){uploadComplete=true;pending=null;api.store.put("pending_upload_"+owner,"");api.store.put("creator_draft_"+owner,"");release();reset("Upload complete");StudioUi.heading(content,"SAVED","Your work is ready.","Your upload is saved. Your audience and review status determine who can see it.");LinearLayout success=StudioUi.surface(this);success.addView(NativeUi.text(this,caption.isEmpty()?"Your new post":caption,21,0xFFF4F4F6,true));NativeUi.gap(success,16);int savedId=result.getInt("video_id",0);String savedKind=result.getString("media_kind");if(savedId>0&&result.getBoolean("viewable",false))success.addView(NativeUi.button(this,"View post",()->startActivity(new Intent(this,MainActivity.class).putExtra("media_id",savedId).putExtra("media_kind",savedKind==null?"post":savedKind)),true));success.addView(NativeUi.button(this,"My content",()->{startActivity(new Intent(this,ContentActivity.class));finish();},false));content.addView(success);content.addView(NativeUi.button(this,"Back to Home",()->{startActivity(new Intent(this,MainActivity.class));finish();},false));}
    // Follows only the work request id remembered for this owner.
    private void observe(){WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData(workName()).observe(this,items->{if(items==null||items.isEmpty())return;String rememberedWork=api.store.get("upload_work_"+owner,"");WorkInfo current=null;for(WorkInfo item:items)if(item.getId().toString().equals(rememberedWork)){current=item;break;}if(current==null||(pending==null&&current.getState().isFinished()))return;progress.setProgress(current.getProgress().getInt("progress",0));switch(current.getState()){default:status.setText("Waiting for a connection. Your upload will resume automatically.");break;case RUNNING:status.setText(current.getProgress().getString("stage")!=null?current.getProgress().getString("stage"):"Uploading · "+progress.getProgress()+"%");break;case SUCCEEDED:if(!finishedWork.equals(current.getId().toString())){finishedWork=current.getId().toString();completeUpload(current.getOutputData());}break;case CANCELLED:status.setText("Paused. Tap Resume to continue.");break;case FAILED:status.setText(current.getOutputData().getString("error")==null?"Upload interrupted. Your edit is saved. Tap Resume to retry.":current.getOutputData().getString("error"));status.setTextColor(0xFFFFB5C8);transferControls.setVisibility(View.VISIBLE);break;}});}
    /**
     * labels[0] is the "No linked item" entry, so the list at index i maps to options[i-1]. Items
     * whose kind is "work" are labelled as services, and all others as shop. The dialog opens even
     * when the list is empty, and a toast then explains how to add items.
     */
    private void chooseLink(){request(()->api.get("link_options",ApiClient.params()),response->{org.json.JSONArray options=response.getJSONArray("items");String[] labels=new String[options.length()+1];labels[0]="No linked item";for(int i=0;i<options.length();i++){JSONObject item=options.getJSONObject(i);labels[i+1]=(item.optString("kind").equals("work")?"Services · ":"Shop · ")+item.optString("title");}new MaterialAlertDialogBuilder(this).setTitle("Link your work").setItems(labels,(d,index)->{JSONObject choice=index==0?null:options.optJSONObject(index-1);linkKind=choice==null?"":choice.optString("kind");linkId=choice==null?0:choice.optInt("id");linkTitle=choice==null?"":choice.optString("title");linkButton.setText(choice==null?"Tag a product or shop":"Linked · "+linkTitle);saveDraft();}).setNegativeButton("Cancel",null).show();if(options.length()==0)toast("Add a product or publish your services from your builder account first.");});}
    /**
     * Does nothing until media exists, and again after the upload completes. It takes the caption
     * and audience from the post-step widgets when they exist. The keys match those onCreate reads
     * back. A failed write is ignored.
     */
    private void saveDraft(){if(uri==null||uploadComplete)return;if(title!=null)caption=title.getText().toString();if(published!=null)publicPost=published.isChecked();try{api.store.put("creator_draft_"+owner,new JSONObject().put("uri",uri.toString()).put("bytes",bytes).put("image",isImage).put("filter",filter).put("trim_start",trimStart).put("trim_end",trimEnd).put("rotation",rotation).put("crop",crop).put("caption",caption).put("public",publicPost).put("nonce",nonce).put("audio",audio).put("audioTitle",audioTitle).put("mute",mute).put("link_kind",linkKind).put("link_id",linkId).put("link_title",linkTitle).toString());}catch(Exception ignore){}}
    /**
     * The bitmap is detached from its view before it is recycled, so the view never draws a
     * recycled bitmap.
     */
    private void release(){handler.removeCallbacks(tick);if(player!=null){player.release();player=null;}if(bitmap!=null){if(photo!=null)photo.setImageDrawable(null);bitmap.recycle();bitmap=null;}}
    /**
     * Only the step flags and the capture target go in the bundle. Everything else comes back from
     * the stored draft.
     */
    @Override protected void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);state.putBoolean("post_step",postStep);state.putBoolean("choosing_source",choosingSource);if(captureUri!=null)state.putString("capture",captureUri.toString());saveDraft();}
    /**
     * Saves the draft and pauses playback whenever the screen leaves the foreground.
     */
    @Override protected void onPause(){saveDraft();if(player!=null)player.pause();super.onPause();}
    /**
     * Frees the player and bitmap when the activity is destroyed.
     */
    @Override protected void onDestroy(){release();super.onDestroy();}

    /**
     * There is one unique work name per owner, so the KEEP policy in enqueue never runs two
     * uploads for the same user at once.
     */
    private String workName(){return "builder-upload-"+owner;}

    /**
     * Rebuilds the pending worker input from pending_upload_<owner>. Required keys are read with
     * get*, so a missing one throws and the stored upload is skipped. Optional keys fall back to
     * their defaults. link_title is stored but not passed to the worker. This must run after
     * screen() because it shows the status and transfer views.
     */
    private void restore(){try{String saved=api.store.get("pending_upload_"+owner,"");if(!saved.isEmpty()){JSONObject j=new JSONObject(saved);pending=new Data.Builder().putInt("owner",owner).putString("nonce",j.getString("nonce")).putString("uri",j.getString("uri")).putLong("bytes",j.getLong("bytes")).putString("title",j.getString("title")).putBoolean("published",j.getBoolean("published")).putInt("filter",j.optInt("filter")).putLong("trim_start",j.optLong("trim_start")).putLong("trim_end",j.optLong("trim_end")).putInt("rotation",j.optInt("rotation")).putInt("crop",j.optInt("crop")).putBoolean("image",j.optBoolean("image")).putString("audio",j.optString("audio")).putBoolean("mute",j.optBoolean("mute")).putString("link_kind",j.optString("link_kind")).putInt("link_id",j.optInt("link_id")).build();status.setText("An upload is available to resume.");transferControls.setVisibility(View.VISIBLE);progress.setVisibility(View.VISIBLE);}}catch(Exception ignore){}}

    /**
     * The trimmed caption must be 1–180 characters. A pending upload blocks a new one, so a single
     * nonce maps to a single upload. The same values go into the worker Data and into stored JSON,
     * so restore() can rebuild them after a restart. enqueue() then reuses any unfinished work and
     * records the request id that observe() follows.
     */
    private void start(){if(preparingMedia){toast("Please wait while your media is saved.");return;}if(uri==null){error("Choose media first.");return;}String value=title.getText().toString().trim();if(value.isEmpty()||value.length()>180){error("Add a title up to 180 characters.");return;}if(pending!=null){error("Resume your existing upload before starting another.");return;}caption=value;pending=new Data.Builder().putInt("owner",owner).putString("nonce",nonce).putString("uri",uri.toString()).putLong("bytes",bytes).putString("title",value).putBoolean("published",published.isChecked()).putInt("filter",filter).putLong("trim_start",trimStart).putLong("trim_end",trimEnd).putInt("rotation",rotation).putInt("crop",crop).putBoolean("image",isImage).putString("audio",audio).putBoolean("mute",mute).putString("link_kind",linkKind).putInt("link_id",linkId).build();try{api.store.put("pending_upload_"+owner,new JSONObject().put("nonce",nonce).put("uri",uri.toString()).put("bytes",bytes).put("title",value).put("published",published.isChecked()).put("filter",filter).put("trim_start",trimStart).put("trim_end",trimEnd).put("rotation",rotation).put("crop",crop).put("image",isImage).put("audio",audio).put("mute",mute).put("link_kind",linkKind).put("link_id",linkId).put("link_title",linkTitle).toString());}catch(Exception ignore){}enqueue();}

    /**
     * Resume works only from a pending upload and sends the same input, with the same nonce, back
     * through enqueue.
     */
    private void resume(){if(pending==null){error("Choose media to start an upload.");return;}enqueue();}

    /**
     * The pending input is captured before the work is cancelled. With nothing stored under
     * upload_<owner>_<nonce>, the result is "cancelled" without any server calls. Otherwise
     * upload_init is called with the same nonce to get the upload id, its status is read, and
     * upload_cancel is sent only while the status is "uploading". Either way pending is cleared
     * and a new nonce is made. A "complete" status is reported as already finished.
     */
    private void discard(){if(pending==null)return;new MaterialAlertDialogBuilder(this).setTitle("Discard this upload?").setMessage("Uploaded pieces will be removed. A media that has already finished will be kept.").setNegativeButton("Keep",null).setPositiveButton("Discard",(d,w)->{Data current=pending;WorkManager.getInstance(this).cancelUniqueWork(workName());request(()->{String key="upload_"+owner+"_"+current.getString("nonce");if(api.store.get(key,"").isEmpty())return new JSONObject().put("status","cancelled");String id=api.postForUser(owner,"upload_init",ApiClient.params("title",current.getString("title"),"bytes",String.valueOf(current.getLong("bytes",0)),"published",current.getBoolean("published",false)?"1":"0","nonce",current.getString("nonce"))).getString("upload");JSONObject currentStatus=api.postForUser(owner,"upload_status",ApiClient.params("upload",id));if("uploading".equals(currentStatus.optString("status")))api.postForUser(owner,"upload_cancel",ApiClient.params("upload",id));return currentStatus;},response->{pending=null;nonce=ApiClient.nonce();api.store.put("pending_upload_"+owner,"");status.setText("complete".equals(response.optString("status"))?"This media already finished uploading.":"Upload discarded. You can choose another media.");});}).show();}

    // An unfinished request under the same unique name is reused instead of queueing another.
    private void enqueue(){if(pending==null||enqueueing)return;enqueueing=true;transferControls.setVisibility(View.VISIBLE);progress.setVisibility(View.VISIBLE);status.setText("Preparing upload…");InputMethodManager keyboard=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);keyboard.hideSoftInputFromWindow(host.getWindowToken(),0);if(scroll!=null)scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));Data data=pending;io.execute(()->{try{WorkManager manager=WorkManager.getInstance(this);for(WorkInfo item:manager.getWorkInfosForUniqueWork(workName()).get()){if(!item.getState().isFinished()){api.store.put("upload_work_"+owner,item.getId().toString());handler.post(()->{enqueueing=false;status.setText("Your upload is already in progress.");});return;}}OneTimeWorkRequest request=new OneTimeWorkRequest.Builder(UploadWorker.class).setInputData(data).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL,30,TimeUnit.SECONDS).addTag("builder-upload").build();api.store.put("upload_work_"+owner,request.getId().toString());manager.enqueueUniqueWork(workName(),ExistingWorkPolicy.KEEP,request);handler.post(()->enqueueing=false);}catch(Exception e){handler.post(()->{enqueueing=false;status.setText("Could not start upload. Your draft is saved. Tap Resume to retry.");});}});}
}

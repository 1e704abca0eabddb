/*
 * Shows a vertical, page-by-page feed of builder posts and ads in which only the selected page
 * plays. The constructor connects a ViewPager2 to the inner Adapter. The Adapter builds each
 * page's caption and side rail from its JSON item and records which Holder is bound to which
 * position. Selecting a page sets current and calls play, which releases the previous player and
 * then starts either a photo timer or an ExoPlayer for that page. load fetches market_feed pages
 * on the activity's io executor and appends the results on its handler. The commentsOpen, resumed
 * and closed flags gate playback and are checked again inside every delayed callback, because
 * timers and loads can outlive the page that started them.
 */
package org.garlevik.buildermarket;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeFeedView extends FrameLayout {
    /**
     * Callback that opens a builder's profile by id; the identity row and the admin-ad "profile"
     * actions use it.
     */
    interface OpenBuilder { void open(int builderId); }
    private final NativeActivity activity; private final ViewPager2 pager; private final LinearLayout status;
    /**
     * items holds the feed in display order and never has two entries with the same kind and id.
     * holders maps each adapter position to its bound Holder, so play can find that page's views;
     * a position with no entry is not bound yet, and play then does nothing.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>(); private final Map<Integer, Holder> holders = new HashMap<>();
    /**
     * player is the single ExoPlayer, which at most one page owns at a time; releasePlayer sets it
     * back to null.
     */
    private final Adapter adapter = new Adapter(); private ExoPlayer player; private final String view; private final OpenBuilder openBuilder;
    /**
     * next is the feed page to request, and 0 means the server reported no more pages, which stops
     * load for good. current is the selected page index, and busy blocks overlapping loads.
     */
    private int next = 1, current = 0; private boolean busy = false, closed = false; private boolean resumed = true; private boolean muted = false; private boolean commentsOpen = false;
    /**
     * Set when an automatic advance reaches the last loaded item; the next load that adds an item
     * after current moves the pager forward and clears it.
     */
    private boolean advanceWhenLoaded = false;
    /**
     * placementViews holds placement keys that have already reported a view, so each key reports
     * at most one view for the lifetime of this feed.
     */
    private Runnable photoAdvance; private final PhotoClock photoClock = new PhotoClock(); private final Set<String> placementViews = new HashSet<>();

    /**
     * An initial item is shown at once as page 0, and the comments sheet is posted until after
     * layout when openComments is set. load still asks for page 1, and the kind-and-id check in
     * load drops a repeat of the initial item.
     */
    HomeFeedView(NativeActivity activity, String view, OpenBuilder openBuilder, JSONObject initial, boolean openComments) {
        super(activity);
        this.activity=activity; this.view=view; this.openBuilder=openBuilder; setBackgroundColor(Color.BLACK);
        pager=new ViewPager2(activity); pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL); pager.setAdapter(adapter);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // status is added after the pager, so it draws over the pages while it is visible.
        status=NativeUi.column(activity); status.setGravity(Gravity.CENTER); status.setPadding(NativeUi.dp(activity,24),NativeUi.dp(activity,24),NativeUi.dp(activity,24),NativeUi.dp(activity,24));
        addView(status, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Every selection restarts playback for the new page and prefetches near the end: with 10
        // items, selecting position 7 (10 - 3) calls load.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback(){@Override public void onPageSelected(int position){current=position; play(); if(position>=items.size()-3) load();}});
        if(initial!=null){status.setVisibility(GONE); items.add(initial); adapter.notifyItemInserted(0); if(openComments) pager.post(()->comments(initial));}
        load();
    }
    /**
     * Clears any earlier message first. The spinner appears only for the first load, when nothing
     * is shown yet and a request is running; with retry set, a "Try again" button calls load
     * again.
     */
    private void message(String text, boolean retry){status.removeAllViews(); status.setVisibility(VISIBLE); if(!retry&&items.isEmpty()&&busy){ProgressBar indicator=new ProgressBar(activity); indicator.setIndeterminateTintList(ColorStateList.valueOf(NativeUi.RED)); status.addView(indicator,new LinearLayout.LayoutParams(NativeUi.dp(activity,36),NativeUi.dp(activity,36))); NativeUi.gap(status,16);} TextView label=NativeUi.text(activity,text,17,Color.WHITE,true); label.setGravity(Gravity.CENTER); status.addView(label); if(retry)status.addView(NativeUi.button(activity,"Try again",this::load,true));}
    private void load(){
        // page is copied before the request, so the request keeps the number it was started with.
        if(busy||next==0||closed)return; busy=true; final int page=next; if(items.isEmpty())message("Finding your next connection…",false);
        // The request runs on io and the result is handled on the handler. Results that arrive
        // after close are dropped. busy is cleared before parsing, so a parse error still leaves
        // retry possible.
        activity.io.execute(()->{try{JSONObject json=activity.api.get("market_feed",ApiClient.params("view",view,"page",String.valueOf(page))); activity.handler.post(()->{if(closed)return; busy=false;try{int old=items.size(); JSONArray array=json.getJSONArray("items");
            // Each incoming item is compared by kind and id against every loaded item, so equal
            // ids of different kinds are both kept. A missing next reads as 0 and ends paging.
            // When every item was a duplicate, the range insert has a count of zero.
            for(int i=0;i<array.length();i++){JSONObject item=array.getJSONObject(i); boolean duplicate=false; for(JSONObject existing:items)if(existing.optString("kind").equals(item.optString("kind"))&&existing.optInt("id")==item.optInt("id")){duplicate=true;break;} if(!duplicate)items.add(item);} next=json.optInt("next"); adapter.notifyItemRangeInserted(old,items.size()-old);
            if(items.isEmpty()){message(view.equals("following")?"Follow builders to see their work here.":"No public work is available right now.",false);}else{status.setVisibility(GONE);
                // A pending advance moves forward only if the batch added an item after current;
                // otherwise the flag stays set. Playback is started after the first batch, or
                // whenever no player exists.
                if(advanceWhenLoaded&&current+1<items.size()){advanceWhenLoaded=false;pager.setCurrentItem(current+1,true);}
                else if(old==0||player==null)pager.post(this::play);}
            }catch(Exception exception){message("We could not display the feed.",true);}});}catch(Exception exception){activity.handler.post(()->{if(closed)return;busy=false;if(items.isEmpty())message("Could not load the feed. Check your connection and retry.",true);else activity.toast("Could not load more. Swipe back and try again.");});}});
    }
    /**
     * Cancels the pending auto-advance and passes the current time to photoClock.pause, which it
     * receives as the pause moment; releasePlayer calls this, so every play starts with the photo
     * timer stopped.
     */
    private void pausePhoto(){if(photoAdvance!=null)activity.handler.removeCallbacks(photoAdvance);photoClock.pause(SystemClock.elapsedRealtime());}
    /**
     * The delay comes from photoClock.start, keyed by kind and id (for example "community:42").
     * The captured index makes the advance do nothing if the user has already swiped away. At the
     * last loaded item with more pages available, it marks advanceWhenLoaded and loads instead.
     */
    private void startPhoto(JSONObject item){if(commentsOpen||closed||!resumed)return;int index=current;long delay=photoClock.start(item.optString("kind")+":"+item.optInt("id"),SystemClock.elapsedRealtime());photoAdvance=()->{if(closed||!resumed||commentsOpen||index!=current)return;pausePhoto();if(current+1<items.size())pager.setCurrentItem(current+1,true);else if(next>0){advanceWhenLoaded=true;load();}};activity.handler.postDelayed(photoAdvance,delay);}
    private void releasePlayer() {
        pausePhoto();
        if (player != null) { player.release(); player = null; }
        // Every holder is detached, so no PlayerView keeps a reference to the released player.
        for (Holder holder : holders.values()) holder.video.setPlayer(null);
    }
    /**
     * Lifecycle hooks: pause and close release playback. closed is never reset, so after close,
     * resume and every callback do nothing.
     */
    void pause() { resumed=false; releasePlayer(); }
    void resume() { resumed=true; if(!closed) pager.post(this::play); }
    void close() { closed=true; releasePlayer(); }

    /**
     * Moves to the next page. At the end of the loaded items it loads more and advances when they
     * arrive. When no pages remain, it shows the notice on the current page.
     */
    private void skipVideo(){
        if(closed||!resumed)return;
        if(current+1<items.size())pager.setCurrentItem(current+1,true);
        else if(next>0){advanceWhenLoaded=true;load();}
        else {
            Holder holder=holders.get(current);
            if(holder!=null)holder.info.setText("Video unavailable. Swipe back to other posts.");
        }
    }

    /**
     * Items without a _placement_key are not tracked. A "view" is reported after 2000 ms, only if
     * the same page is still selected and visible and the key has not yet reported a view. Any
     * other event, such as "click", is sent at once every time. Network errors are ignored.
     */
    private void trackPlacement(JSONObject item, String event) {
        String key=item.optString("_placement_key");
        if(key.isEmpty())return;
        int index=current;
        // placementViews.add is evaluated last in the condition, so a key is recorded only when
        // the other checks have passed.
        Runnable report=()->{if(event.equals("view")&&(closed||!resumed||index!=current||!placementViews.add(key)))return;activity.io.execute(()->{try{activity.api.post("campaign_event",ApiClient.params("placement",key,"event",event));}catch(Exception ignored){}});};
        if(event.equals("view"))activity.handler.postDelayed(report,2000);else report.run();
    }

    /**
     * Starting with releasePlayer keeps at most one player and one photo timer alive, whichever
     * page calls this.
     */
    private void play() {
        releasePlayer();
        if(closed||!resumed||commentsOpen||current>=items.size())return;
        // The page may not be bound yet. onBindViewHolder posts play again once it binds the
        // current position.
        Holder holder=holders.get(current); if(holder==null)return;
        JSONObject item=items.get(current); trackPlacement(item,"view");
        if(item.optString("media_type").equals("photo")){startPhoto(item);return;}
        // A video that cannot play natively is skipped after 800 ms, but only if the same holder
        // is still on the current position; other non-native items simply stay on screen.
        if(!item.optBoolean("native_playable")){
            if(item.optString("media_type").equals("video")){
                activity.handler.postDelayed(()->{if(holders.get(current)==holder)skipVideo();},800);
            }
            return;
        }
        // Only https sources are played; any other source leaves the page without a player.
        String source=item.optString("source"); if(!source.startsWith("https://"))return;
        DefaultHttpDataSource.Factory sourceFactory=new DefaultHttpDataSource.Factory().setUserAgent("BuilderMarketAndroid/0.3-native");
        // The session cookie is attached only when UrlPolicy.isInternal accepts the source, so
        // other hosts do not receive it.
        if(UrlPolicy.isInternal(source))sourceFactory.setDefaultRequestProperties(Collections.singletonMap("Cookie",activity.api.cookieHeader()));
        player=new ExoPlayer.Builder(activity).setMediaSourceFactory(new DefaultMediaSourceFactory(sourceFactory)).build(); holder.video.setPlayer(player);
        // Passing true lets ExoPlayer handle audio focus for media playback.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setVolume(muted ? 0 : 1); player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // The captured player lets each callback tell whether it still belongs to the live player,
        // because play or release replaces the player field.
        ExoPlayer currentPlayer=player;
        // Skips when the same player is still buffering when the timer fires.
        Runnable timeout=()->{if(player==currentPlayer&&currentPlayer.getPlaybackState()==Player.STATE_BUFFERING)skipVideo();};
        player.addListener(new Player.Listener(){
            // Every state change cancels the buffering timer, and entering buffering restarts it,
            // so only 15 s of unbroken buffering triggers a skip.
            @Override public void onPlaybackStateChanged(int state){activity.handler.removeCallbacks(timeout);
                if(state==Player.STATE_BUFFERING)activity.handler.postDelayed(timeout,15000);
                // When playback ends, the feed advances to the next page, or loads more and
                // advances when they arrive.
                if(state==Player.STATE_ENDED&&resumed&&!closed){
                    if(current+1<items.size())pager.setCurrentItem(current+1,true);
                    else if(next>0){advanceWhenLoaded=true;load();}
                }}
            @Override public void onPlayerError(PlaybackException error){
                // Shows the error on the page and skips after 500 ms, unless the player has been
                // replaced in the meantime.
                if(player==currentPlayer){holder.info.setText("Video unavailable. Skipping...");activity.handler.postDelayed(()->{if(player==currentPlayer)skipVideo();},500);}
            }
        });
        player.setMediaItem(MediaItem.fromUri(source)); player.prepare(); player.play();
    }
    /**
     * Builds a side-rail control with a 48 dp minimum height for touch; callers often replace the
     * click listener afterwards.
     */
    private TextView rail(String label, Runnable action){
        TextView view=NativeUi.text(activity,label,11,Color.WHITE,false); view.setGravity(Gravity.CENTER); view.setMinHeight(NativeUi.dp(activity,48)); view.setPadding(NativeUi.dp(activity,3),NativeUi.dp(activity,3),NativeUi.dp(activity,3),NativeUi.dp(activity,3)); view.setShadowLayer(3,0,1,0xFF000000); view.setFocusable(true); view.setOnClickListener(v->action.run()); return view;
    }
    /**
     * Restyles a rail control from its tag: a tag of TRUE means active (lighter fill, white
     * border, selected state). Callers run this again after changing the tag. mutate gives this
     * view its own drawable state, so the tint does not change other users of the same resource.
     */
    private void railIcon(TextView view,int drawable){
        Drawable icon=AppCompatResources.getDrawable(activity,drawable);
        if(icon!=null){Drawable tinted=icon.mutate();tinted.setTint(Color.WHITE);tinted.setBounds(0,0,NativeUi.dp(activity,28),NativeUi.dp(activity,28));view.setCompoundDrawables(null,tinted,null,null);view.setCompoundDrawablePadding(NativeUi.dp(activity,3));}
        view.setTextColor(Color.WHITE); int rest=0xB8000000,active=0xE63A3A3A; GradientDrawable shape=NativeUi.background(Boolean.TRUE.equals(view.getTag())?active:rest,14,activity); shape.setStroke(NativeUi.dp(activity,1),Boolean.TRUE.equals(view.getTag())?Color.WHITE:0x33FFFFFF); view.setBackground(shape); view.setSelected(Boolean.TRUE.equals(view.getTag())); LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); layout.topMargin=NativeUi.dp(activity,5); view.setLayoutParams(layout);
    }

    /**
     * Builds a fixed-height 44 dp action button: red when primary, translucent dark otherwise.
     */
    private MaterialButton commerceButton(String label, Runnable action, boolean primary){
        MaterialButton button=NativeUi.button(activity,label,action,primary); button.setTextSize(13); button.setMinHeight(NativeUi.dp(activity,42)); button.setMinimumHeight(NativeUi.dp(activity,42)); button.setInsetTop(0); button.setInsetBottom(0);
        button.setTextColor(Color.WHITE); button.setBackgroundTintList(ColorStateList.valueOf(primary?NativeUi.RED:0x55000000)); button.setStrokeColor(ColorStateList.valueOf(primary?NativeUi.RED:Color.GRAY)); button.setStrokeWidth(NativeUi.dp(activity,1));
        button.setPadding(NativeUi.dp(activity,14),0,NativeUi.dp(activity,14),0);
        LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,NativeUi.dp(activity,44)); layout.topMargin=NativeUi.dp(activity,8); layout.rightMargin=NativeUi.dp(activity,6); button.setLayoutParams(layout);
        return button;
    }
    /**
     * Adds an equal-width, 48 dp tall cell with a red icon above the label and a ripple background
     * from the theme.
     */
    private void bottomAction(LinearLayout parent,String label,int drawable,String description,Runnable action){
        TextView item=NativeUi.text(activity,label,10,Color.WHITE,false); item.setGravity(Gravity.CENTER);
        item.setShadowLayer(NativeUi.dp(activity,3),0,NativeUi.dp(activity,1),0xFF000000);
        item.setPadding(NativeUi.dp(activity,4),NativeUi.dp(activity,4),NativeUi.dp(activity,4),NativeUi.dp(activity,4));
        Drawable icon=AppCompatResources.getDrawable(activity,drawable);
        if(icon!=null){Drawable tinted=icon.mutate();tinted.setTint(NativeUi.RED);tinted.setBounds(0,0,NativeUi.dp(activity,21),NativeUi.dp(activity,21));item.setCompoundDrawables(null,tinted,null,null);item.setCompoundDrawablePadding(NativeUi.dp(activity,3));}
        item.setContentDescription(description);
        item.setFocusable(true);
        item.setOnClickListener(v->action.run());
        TypedValue ripple=new TypedValue();activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,ripple,true);
        item.setBackgroundResource(ripple.resourceId);
        parent.addView(item,new LinearLayout.LayoutParams(0,NativeUi.dp(activity,48),1));
    }

    /**
     * Pauses playback while the menu is open, reusing the commentsOpen flag. labels and actions
     * are parallel lists matched by index. On dismiss, playback restarts if the player was
     * released in the meantime, and otherwise resumes only if it was playing before.
     */
    private void showPostOptions(JSONObject item){
        commentsOpen=true;pausePhoto();boolean resume=player!=null&&player.isPlaying();if(player!=null)player.pause();
        ArrayList<String> labels=new ArrayList<>();ArrayList<Runnable> actions=new ArrayList<>();
        // Uses the item's shop_url, falling back to the builder's shop path.
        if(item.optBoolean("has_shop")){labels.add("Visit shop");actions.add(()->activity.browser(item.optString("shop_url","/b/"+item.optInt("builder_id")+"/shop")));}
        labels.add("Support this builder");actions.add(()->activity.browser("/b/"+item.optInt("builder_id")+"/support"));
        // The message option is left out on the user's own posts.
        if(item.optInt("builder_id")!=activity.api.userId()){labels.add("Send private message");actions.add(()->activity.privateMessage(item.optInt("builder_id"),item.optString("name")));}
        // Toggles the repost flag on the server. If the response has no "reposted" value, the
        // opposite of the previous state is used. The item is updated in place, so the next menu
        // shows the right label.
        labels.add(item.optBoolean("reposted")?"Undo repost":"Repost");actions.add(()->{if(activity.api.userId()==0){activity.toast("Sign in to repost.");return;}activity.request(()->activity.api.post("market_repost",ApiClient.params("kind",item.optString("kind"),"id",item.optString("id"),"active",item.optBoolean("reposted")?"0":"1")),(response)->{item.put("reposted",response.optBoolean("reposted",!item.optBoolean("reposted")));item.put("reposts",response.optInt("reposts"));activity.toast(item.optBoolean("reposted")?"Reposted":"Repost removed");});});
        labels.add("Report post");actions.add(()->activity.reportContent(item.optString("kind"),item.optInt("id")));
        // Choosing any option records a placement click and then runs the action at the same index
        // as the label.
        new MaterialAlertDialogBuilder(activity).setTitle(item.optString("name")).setMessage(null)
            .setItems(labels.toArray(new String[0]),(dialog,which)->{trackPlacement(item,"click");actions.get(which).run();})
            .setOnDismissListener(dialog->{commentsOpen=false;if(resumed&&!closed){if(player==null)play();else if(resume)player.play();}}).show();
    }
    /**
     * Ads hide the business row and show a sponsor line, a title and a short body. The body opens
     * in full when tapped.
     */
    private void renderAdminAd(Holder holder,JSONObject item){
        holder.business.setVisibility(GONE);
        holder.caption.addView(NativeUi.text(activity,"Sponsored · "+item.optString("name"),14,0xFFFFC0D4,true));
        TextView title=NativeUi.text(activity,item.optString("title"),22,Color.WHITE,true); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); holder.caption.addView(title);
        TextView body=NativeUi.text(activity,item.optString("body"),14,Color.WHITE,false); body.setMaxLines(2); body.setEllipsize(TextUtils.TruncateAt.END); body.setOnClickListener(v->new MaterialAlertDialogBuilder(activity).setTitle(item.optString("title")).setMessage(item.optString("body")).setPositiveButton("Close",null).show()); holder.caption.addView(body);
        JSONArray actions=item.optJSONArray("actions");
        // At most two actions are shown; the first is styled as primary.
        if(actions!=null)for(int i=0;i<Math.min(2,actions.length());i++){
            JSONObject action=actions.optJSONObject(i); if(action==null)continue;
            holder.caption.addView(commerceButton(action.optString("label"),()->{
                trackPlacement(item,"click");
                String url=action.optString("url");
                // "message" and "profile" actions use the value as a builder id. Other actions
                // open only https, tel and mailto URLs and ignore any other scheme. An exception,
                // for example when no app handles the intent, shows a toast.
                if(action.optString("type").equals("message"))activity.privateMessage(action.optInt("value"),"builder");
                else if(action.optString("type").equals("profile"))openBuilder.open(action.optInt("value"));
                else{try{Uri uri=Uri.parse(url);String scheme=uri.getScheme();if("https".equals(scheme))activity.browser(url);else if("tel".equals(scheme))activity.startActivity(new Intent(Intent.ACTION_DIAL,uri));else if("mailto".equals(scheme))activity.startActivity(new Intent(Intent.ACTION_SENDTO,uri));}catch(Exception error){activity.toast("No app is available for this action.");}}
            },i==0));
        }
        // info is one TextView per holder. Binding clears caption, so it is added back on each
        // bind.
        holder.info.setText("Advertisement · Swipe for more builders"); holder.info.setOnClickListener(null);
        holder.caption.addView(holder.info);
        if(item.optBoolean("native_playable")){
            // muted is shared by all pages, so toggling it here also applies to later videos.
            TextView sound=rail(muted?"Tap for sound":"Mute",()->{});railIcon(sound,muted?R.drawable.ic_volume_off:R.drawable.ic_volume_on);sound.setOnClickListener(v->{muted=!muted;if(player!=null)player.setVolume(muted?0:1);sound.setText(muted?"Tap for sound":"Mute");railIcon(sound,muted?R.drawable.ic_volume_off:R.drawable.ic_volume_on);});holder.rail.addView(sound);
        }
    }
    /**
     * The nonce is created once per opened sheet, so repeated taps on Send in the same sheet reuse
     * it. After a successful post the sheet closes and reopens with a new nonce and a fresh list.
     */
    private void comments(JSONObject item){
        commentsOpen=true;pausePhoto();boolean resume=player!=null&&player.isPlaying();if(player!=null)player.pause();BottomSheetDialog dialog=new BottomSheetDialog(activity);
        LinearLayout panel=NativeUi.column(activity);panel.setPadding(NativeUi.dp(activity,18),NativeUi.dp(activity,16),NativeUi.dp(activity,18),NativeUi.dp(activity,18));
        panel.addView(NativeUi.text(activity,"Comments",22,0xFFF4F4F6,true));ScrollView scroll=new ScrollView(activity);LinearLayout list=NativeUi.column(activity);scroll.addView(list);panel.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,NativeUi.dp(activity,260)));TextInputEditText input=NativeUi.input(activity,"Add a comment",true);panel.addView(input);TextView status=NativeUi.text(activity,"Loading…",13,0xFFBDB5C5,false);panel.addView(status);String nonce=ApiClient.nonce();panel.addView(NativeUi.button(activity,"Send",()->{if(activity.api.userId()==0){status.setText("Sign in to comment.");return;}activity.request(()->activity.api.post("market_comment",ApiClient.params("kind",item.optString("kind"),"id",item.optString("id"),"body",input.getText().toString(),"nonce",nonce)),(response)->{dialog.dismiss();comments(item);});},true));
        // Dismissing restores playback with the same rule as the post options menu.
        dialog.setContentView(panel);dialog.setOnDismissListener(ignored->{commentsOpen=false;if(resumed&&!closed){if(player==null)play();else if(resume)player.play();}});dialog.show();loadComments(item,list,status,0);
    }
    /**
     * after is the paging cursor, and 0 is the first page. An empty first page shows a prompt.
     * When next is above 0, a "More comments" button is added. Its click listener is replaced so
     * that it removes itself before fetching the next page, which leaves only one such button.
     */
    private void loadComments(JSONObject item,LinearLayout list,TextView status,int after){
        activity.request(()->activity.api.get("market_comments",ApiClient.params("kind",item.optString("kind"),"id",item.optString("id"),"after",String.valueOf(after))),(json)->{
            status.setText("");JSONArray array=json.getJSONArray("items");if(array.length()==0&&after==0)status.setText("Be the first to comment.");for(int i=0;i<array.length();i++){JSONObject comment=array.getJSONObject(i);list.addView(NativeUi.builderName(activity,comment,"name",14,0xFFF4F4F6));list.addView(NativeUi.text(activity,comment.optString("body"),15,0xFFF4F4F6,false));NativeUi.gap(list,12);}
            if(json.optInt("next")>0){View more=NativeUi.button(activity,"More comments",()->loadComments(item,list,status,json.optInt("next")),false);list.addView(more);more.setOnClickListener(v->{list.removeView(more);loadComments(item,list,status,json.optInt("next"));});}
        });
    }

    /**
     * Builds each feed page as an empty full-size frame; the Holder constructor adds the child
     * views.
     */
    private final class Adapter extends RecyclerView.Adapter<Holder>{
        @Override public int getItemCount(){return items.size();}
        @Override public Holder onCreateViewHolder(ViewGroup parent,int type){FrameLayout root=new FrameLayout(activity);root.setBackgroundColor(0xFF151015);root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));return new Holder(root);}
        /**
         * Removing the mapping stops play from using a recycled holder whose views now belong to
         * another position.
         */
        @Override public void onViewRecycled(Holder holder){holders.values().remove(holder);holder.video.setPlayer(null);holder.image.setTag(null);holder.image.setImageDrawable(null);}
        /**
         * Drops any earlier position this holder was mapped to before mapping it to the new one,
         * so no stale position points at it.
         */
        @Override public void onBindViewHolder(Holder holder,int position){holders.values().remove(holder);holders.put(position,holder);JSONObject item=items.get(position);
            String kind=item.optString("kind");boolean photo=item.optString("media_type").equals("photo");holder.image.setVisibility(photo?VISIBLE:GONE);holder.image.setImageDrawable(null);holder.image.setContentDescription(item.optString("title"));if(photo)activity.loadImage(holder.image,item.optString("source"));
            holder.video.setVisibility(item.optBoolean("native_playable")?VISIBLE:GONE);holder.caption.removeAllViews();holder.rail.removeAllViews();holder.business.removeAllViews();holder.business.setVisibility(VISIBLE);
            // Admin ads skip the creator layout entirely. play is still posted when this is the
            // selected page.
            if(kind.equals("admin_ad")){renderAdminAd(holder,item);if(position==current)pager.post(HomeFeedView.this::play);return;}
            LinearLayout identity=NativeUi.row(activity);ImageView avatar=new ImageView(activity);avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);avatar.setBackground(NativeUi.background(0xFF333333,22,activity));avatar.setClipToOutline(true);identity.addView(avatar,new LinearLayout.LayoutParams(NativeUi.dp(activity,38),NativeUi.dp(activity,38)));activity.loadImage(avatar,item.optString("avatar_url"));
            TextView attribution=NativeUi.builderName(activity,item,"name",16,Color.WHITE);attribution.setPadding(NativeUi.dp(activity,8),0,NativeUi.dp(activity,4),0);
            attribution.setMaxLines(2);attribution.setEllipsize(TextUtils.TruncateAt.END);identity.addView(attribution,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));identity.setOnClickListener(v->{trackPlacement(item,"click");openBuilder.open(item.optInt("builder_id"));});holder.caption.addView(identity);
            // Items with a _placement value are labeled: "sponsored" shows "Sponsored", and any
            // other value shows "Featured".
            if(!item.optString("_placement").isEmpty())holder.caption.addView(NativeUi.text(activity,item.optString("_placement").equals("sponsored")?"Sponsored":"Featured",12,0xFFFFC0D4,true));
            TextView title=NativeUi.text(activity,item.optString("title"),17,Color.WHITE,true);title.setMaxLines(1);title.setEllipsize(TextUtils.TruncateAt.END);title.setOnClickListener(v->new MaterialAlertDialogBuilder(activity).setTitle(item.optString("title")).setMessage(item.optString("body")).setPositiveButton("Close",null).show());holder.caption.addView(title);
            // The body line is shown only when it is non-empty and differs from the title.
            String body=item.optString("body");if(!body.isEmpty()&&!body.equals(item.optString("title"))){TextView bodyText=NativeUi.text(activity,body,13,Color.WHITE,false);bodyText.setMaxLines(1);bodyText.setEllipsize(TextUtils.TruncateAt.END);bodyText.setOnClickListener(v->new MaterialAlertDialogBuilder(activity).setTitle(item.optString("title")).setMessage(body).setPositiveButton("Close",null).show());holder.caption.addView(bodyText);}
            holder.info.setText("");holder.info.setOnClickListener(null);holder.caption.addView(holder.info);
            // Videos that cannot play in the app get a link that opens the source in the browser.
            if(item.optString("media_type").equals("video")&&!item.optBoolean("native_playable"))holder.caption.addView(NativeUi.button(activity,"Watch on original platform",()->activity.browser(item.optString("source")),false));
            holder.business.setVisibility(GONE);
            JSONObject shop=item.optJSONObject("linked_item");
            TextView donate=rail("Donate",()->{trackPlacement(item,"click");activity.browser("/b/"+item.optInt("builder_id")+"/support");});
            railIcon(donate,R.drawable.ic_money);donate.setContentDescription("Donate money to this builder");holder.rail.addView(donate);
            if(shop!=null){
                // Derives the rail label from the lower-cased label: "Home Services" gives
                // "Services", "Online Store" gives "Shop", and "Product" gives "Buy". "service" is
                // checked first, so "Service Shop" gives "Services".
                String label=shop.optString("label");
                String lowerLabel=label.toLowerCase(Locale.ROOT);
                String railLabel=lowerLabel.contains("service") ? "Services" : (lowerLabel.contains("shop")||lowerLabel.contains("store") ? "Shop" : "Buy");

                TextView shopControl=rail(railLabel,()->{trackPlacement(item,"click");activity.browser(shop.optString("url"));});
                railIcon(shopControl,railLabel.equals("Services")?R.drawable.ic_work:R.drawable.ic_shop);shopControl.setContentDescription(label);holder.rail.addView(shopControl);
            }
            // Community posts toggle a reaction and adjust the count locally. Other kinds only
            // allow one like, and the server supplies the state and count. Own posts and
            // already-liked posts stop with a toast.
            TextView like=rail(String.valueOf(item.optInt("likes")),()->{});
            like.setOnClickListener(v->{
                if(activity.api.userId()==0){activity.toast("Sign in to react.");return;}
                boolean community=kind.equals("community");
                if(!community&&item.optInt("builder_id")==activity.api.userId()){activity.toast("This is your post. Other builders can like it.");return;}
                if(!community&&item.optBoolean("liked")){activity.toast("You already liked this post.");return;}
                // The button stays disabled until the response arrives or 10 s pass, whichever
                // comes first.
                like.setEnabled(false);
                activity.request(()->community?activity.api.post("action",ApiClient.params("action","react","id",item.optString("id"),"active",item.optBoolean("liked")?"0":"1")):activity.api.post("video_like",ApiClient.params("kind",kind,"id",item.optString("id"))),(json)->{
                    boolean active=community?!item.optBoolean("liked"):json.optBoolean("liked");
                    // Community counts are clamped at zero: 5 likes and not yet liked gives active
                    // true and 6 likes; unliking 0 stays at 0.
                    item.put("likes",community?Math.max(0,item.optInt("likes")+(active?1:-1)):json.optInt("likes")).put("liked",active);
                    like.setText(String.valueOf(item.optInt("likes")));
                    like.setTag(active);
                    like.setContentDescription((active?(community?"Unlike":"Liked"):"Like")+", "+item.optInt("likes")+" likes");
                    railIcon(like,R.drawable.ic_heart);
                    like.setEnabled(true);
                });
                activity.handler.postDelayed(()->like.setEnabled(true),10000);
            });
            // The initial tag comes from the item's liked flag, so railIcon draws the heart in its
            // active style for liked posts.
            like.setTag(item.optBoolean("liked"));like.setContentDescription((item.optBoolean("liked")?(kind.equals("community")?"Unlike":"Liked"):"Like")+", "+item.optInt("likes")+" likes");railIcon(like,R.drawable.ic_heart);holder.rail.addView(like);
            // The impression callback writes the returned total into the views label.
            TextView views=NativeUi.text(activity,item.optInt("views")+" views",11,0xFFCCCCCC,false); activity.trackImpression(holder.itemView,kind,item.optInt("id"),(total)->views.setText(total+" views"));holder.caption.addView(views);
            TextView comments=rail(String.valueOf(item.optInt("comments")),()->comments(item));comments.setContentDescription("Comments, "+item.optInt("comments"));railIcon(comments,R.drawable.ic_chat);holder.rail.addView(comments);
            TextView share=rail("Share",()->activity.share(item.optString("share_url")));railIcon(share,R.drawable.ic_share);holder.rail.addView(share);
            TextView options=rail("More",()->showPostOptions(item));railIcon(options,R.drawable.ic_more);options.setContentDescription("Post options");holder.rail.addView(options);
            if(item.optBoolean("native_playable")){
                TextView sound=rail(muted?"Tap for sound":"Mute",()->{});railIcon(sound,muted?R.drawable.ic_volume_off:R.drawable.ic_volume_on);sound.setContentDescription(muted?"Turn sound on":"Mute sound");sound.setOnClickListener(v->{muted=!muted;if(player!=null)player.setVolume(muted?0:1);sound.setText(muted?"Tap for sound":"Mute");railIcon(sound,muted?R.drawable.ic_volume_off:R.drawable.ic_volume_on);sound.setContentDescription(muted?"Turn sound on":"Mute sound");});holder.rail.addView(sound);
            }
            // The selected page may bind after onPageSelected has run, so play is posted again
            // here.
            if(position==current)pager.post(HomeFeedView.this::play);
        }
    }
    /**
     * Children are added in order (video, image, caption, business row, rail), so later ones draw
     * on top of the media.
     */
    private final class Holder extends RecyclerView.ViewHolder{
        final PlayerView video=new PlayerView(activity);final ImageView image;final LinearLayout caption;final LinearLayout business;final LinearLayout rail;final TextView info;
        Holder(FrameLayout root){super(root);video.setControllerShowTimeoutMs(1500);video.setUseController(false);
            // A tap toggles the single shared player, whichever page is showing.
            video.setOnClickListener(v->{if(player!=null){if(player.isPlaying())player.pause();else player.play();}});
            video.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);root.addView(video,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));image=new ImageView(activity);image.setScaleType(ImageView.ScaleType.FIT_CENTER);root.addView(image,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            caption=NativeUi.column(activity);caption.setPadding(NativeUi.dp(activity,12),NativeUi.dp(activity,28),NativeUi.dp(activity,8),NativeUi.dp(activity,8));caption.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{Color.TRANSPARENT,0xEE000000}));
            // The 68 dp right margin keeps captions clear of the 58 dp rail and its 6 dp margin.
            FrameLayout.LayoutParams captionLayout=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);captionLayout.rightMargin=NativeUi.dp(activity,68);captionLayout.bottomMargin=0;root.addView(caption,captionLayout);
            business=NativeUi.row(activity);business.setPadding(NativeUi.dp(activity,12),0,NativeUi.dp(activity,6),0);business.setBackgroundColor(Color.TRANSPARENT);root.addView(business,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,NativeUi.dp(activity,48),Gravity.BOTTOM));
            rail=NativeUi.column(activity);FrameLayout.LayoutParams railLayout=new FrameLayout.LayoutParams(NativeUi.dp(activity,58),ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.END);railLayout.bottomMargin=NativeUi.dp(activity,12);railLayout.rightMargin=NativeUi.dp(activity,6);root.addView(rail,railLayout);
            info=NativeUi.text(activity,"",12,Color.WHITE,false);
            // Media margins are checked again whenever the page or caption is laid out.
            root.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->fitMedia());
            caption.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->fitMedia());
        }
        /**
         * Resets image and video margins to zero only when a bottom or right margin is non-zero.
         * Setting layout params requests another layout, so the check keeps the layout listeners
         * from looping.
         */
        void fitMedia(){
            View[] views={image,video};
            for(View view:views){
                FrameLayout.LayoutParams layout=(FrameLayout.LayoutParams)view.getLayoutParams();
                if(layout.bottomMargin!=0||layout.rightMargin!=0){layout.bottomMargin=layout.rightMargin=layout.topMargin=0;view.setLayoutParams(layout);}
            }
        }
    }
}

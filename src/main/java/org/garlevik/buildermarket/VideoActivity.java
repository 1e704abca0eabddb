/*
 * Shows a full-screen, vertically swiped feed of photos or videos. Items are fetched page by page
 * from the API into a shared media list, and a RecyclerView adapter renders each one with an
 * overlay of author, title, action rail and commerce buttons. The selected page index, current,
 * drives playback. play() first tears down any previous playback with release(), then either
 * schedules a timed auto-advance for a photo or builds a fresh ExoPlayer for a playable video.
 * Playback only runs while the activity is resumed; pausing, switching mode and opening comments
 * all call release() first.
 */
package org.garlevik.buildermarket;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoActivity extends NativeActivity {
    /**
     * Loaded feed items in display order; the adapter, pager callbacks and playback all index into
     * this same list by position.
     */
    private final ArrayList<JSONObject> media = new ArrayList<>();
    /**
     * Maps an adapter position to the Holder currently bound there; play() looks up the holder for
     * current here, so an unbound page never starts playback.
     */
    private final Map<Integer, Holder> holders = new HashMap<>();
    private final MediaAdapter adapter = new MediaAdapter();
    /**
     * Supplies how long a photo stays on screen before auto-advancing; it is paused in release()
     * with the current elapsed-realtime timestamp.
     */
    private final PhotoClock photoClock = new PhotoClock();
    private ViewPager2 pager;
    private ExoPlayer player;
    /**
     * next is the page number to request; the server's "next" value replaces it after each page,
     * and 0 means no more pages. current is the selected pager position.
     */
    private int next = 1, current = 0;
    /**
     * loadingPage keeps two page requests from overlapping. resumed gates all playback and
     * auto-advance. photos chooses the photo feed over the video feed. photoNext records that a
     * photo timed out on the last loaded item, so the next page should advance once it arrives.
     */
    private boolean loadingPage = false, resumed = false, photos = false, photoNext = false;
    /**
     * Kept so release() can cancel a pending photo auto-advance before it fires.
     */
    private Runnable photoAdvance;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        reset("Watch");
        top.setBackgroundColor(0xff000000); heading.setTextColor(0xffffffff); root.setBackgroundColor(0xff000000);
        // A positive photo_post extra opens the feed on a single community post and forces photo
        // mode.
        int postId = getIntent().getIntExtra("photo_post",0);
        photos = postId > 0;
        heading.setText(getIntent().getIntExtra("builder",0) > 0 ? "Builder media" : photos ? "Photos" : "Videos");
        // The photo/video switch icon only appears outside a builder's media view, because that
        // view always loads profile_media regardless of mode.
        if (getIntent().getIntExtra("builder",0) == 0) {
            top.addView(NativeUi.icon(this, R.drawable.ic_video, "Switch photos or videos", this::switchMode), new LinearLayout.LayoutParams(NativeUi.dp(this, 48), NativeUi.dp(this, 56)));
        }
        // Tints every image button in the top bar white so it shows against the black background.
        for (int i = 0; i < top.getChildCount(); i++) if (top.getChildAt(i) instanceof android.widget.ImageButton) ((android.widget.ImageButton)top.getChildAt(i)).setImageTintList(android.content.res.ColorStateList.valueOf(0xffffffff));
        host.removeAllViews();
        pager = new ViewPager2(this); pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL); pager.setAdapter(adapter);
        host.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Prefetches when the user reaches the second-to-last item; with 10 items, selecting
            // position 8 triggers load(), and load() itself ignores the call if a request is
            // pending or next is 0.
            @Override public void onPageSelected(int position) { current = position; play(); if (position >= media.size()-2) load(); }
        });
        // The post is fetched first and placed at index 0, so later pages loaded by load() append
        // after it.
        if (postId > 0) request(() -> api.get("post", ApiClient.params("id", String.valueOf(postId))), data -> {
            JSONObject post = data.getJSONObject("post");
            // Reshapes the post JSON into the same fields feed items use (source, media_type,
            // kind, title), so the adapter and play() handle it like any photo.
            media.add(post.put("source", post.optString("image_url")).put("media_type", "photo").put("kind", "community").put("title", post.optString("body")));
            adapter.notifyItemInserted(0); load();
        }); else load();
    }
    /**
     * Resets every piece of paging and playback state before reloading. release() stops the
     * player. If the empty-state view replaced the pager, the pager is put back. Clearing holders
     * and notifying a full data change drops all stale positions.
     */
    private void switchMode() { generation++; release(); photos = !photos; heading.setText(photos ? "Photos" : "Videos"); media.clear(); if (pager.getParent() == null) { host.removeAllViews(); host.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); } holders.clear(); current = 0; next = 1; loadingPage = false; photoNext = false; adapter.notifyDataSetChanged(); load(); }

    private void load() {
        // Without this guard, rapid page changes could fire duplicate requests for the same page.
        if (loadingPage || next == 0) return;
        loadingPage = true;
        // Captures the page number now, so the request asks for the page that was current when it
        // started.
        int page = next;
        request(() -> api.get(photos ? "photos" : getIntent().getIntExtra("builder",0) > 0 ? "profile_media" : "videos", ApiClient.params("id", String.valueOf(getIntent().getIntExtra("builder",0)), "filter", getIntent().getStringExtra("filter") == null ? "all" : getIntent().getStringExtra("filter"), "sort", getIntent().getStringExtra("sort") == null ? "latest" : getIntent().getStringExtra("sort"), "media_kind", getIntent().getStringExtra("media_kind") == null ? "" : getIntent().getStringExtra("media_kind"), "media_id", String.valueOf(getIntent().getIntExtra("media_id",0)), "page", String.valueOf(page), "view", getIntent().getStringExtra("view") != null ? getIntent().getStringExtra("view") : "latest")), data -> {
            // start is the first index the new items will take; it is used for the insert
            // notification and to detect the first page.
            loadingPage = false; int start = media.size();
            JSONArray items = data.getJSONArray("items");
            // Skips any item whose kind and id pair is already present. For example, a video id 7
            // already loaded is not added again if the next page repeats it, but a photo with id 7
            // still is.
            for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); boolean seen = false; for (JSONObject old : media) if (old.optString("kind").equals(item.optString("kind")) && old.optInt("id") == item.optInt("id")) seen = true; if (!seen) media.add(item); }
            // Copying the server's next value here is what ends paging: a missing or zero "next"
            // makes later load() calls return at once.
            next = data.optInt("next"); adapter.notifyItemRangeInserted(start, media.size()-start);
            // Completes a photo auto-advance that had reached the end of the list: once the new
            // page adds items after current, the pager moves forward one page.
            if (photoNext && current + 1 < media.size()) { photoNext = false; pager.setCurrentItem(current + 1, true); }
            // With nothing to show, the pager is swapped for a message and a back button;
            // switchMode() puts the pager back if the user changes mode.
            if (media.isEmpty()) { TextView empty = NativeUi.text(this, photos ? "No public photos yet." : "featured".equals(getIntent().getStringExtra("view")) ? "No featured work yet." : "No videos in this collection yet.", 20, 0xffffffff, true); empty.setGravity(Gravity.CENTER); host.removeAllViews(); host.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); host.addView(NativeUi.button(this, "Back to Discover", this::finish, false)); }
            else if (start == 0) pager.post(() -> { int target = getIntent().getIntExtra("media_id",0); for (int i = 0; i < media.size(); i++) if (media.get(i).optInt("id") == target && media.get(i).optString("kind").equals(getIntent().getStringExtra("media_kind"))) { pager.setCurrentItem(i, false); break; } play(); });
        });
    }
    /**
     * Clears the in-flight flag on failure so the next page change can retry loading.
     */
    @Override protected void error(String message) { loadingPage = false; toast(message); }
    /**
     * Captures the index at scheduling time. The advance then only happens if the user is still on
     * that page and the activity is resumed. At the end of the list it requests another page and
     * leaves the move to load() through photoNext.
     */
    private void schedulePhoto(JSONObject item){ int index=current; long delay=photoClock.start(item.optString("kind")+":"+item.optInt("id"),android.os.SystemClock.elapsedRealtime()); photoAdvance=()->{ if(resumed&&current==index){ if(current+1<media.size())pager.setCurrentItem(current+1,true); else if(next>0){ photoNext=true; load(); } } }; handler.postDelayed(photoAdvance,delay); }
    /**
     * Cancels a pending photo advance, pauses the photo clock, detaches every PlayerView and frees
     * the single player. Every path that starts playback calls this first, so at most one player
     * exists.
     */
    private void release() { if(photoAdvance!=null) handler.removeCallbacks(photoAdvance); photoClock.pause(android.os.SystemClock.elapsedRealtime()); for(Holder holder:holders.values()) holder.video.setPlayer(null); if(player!=null){player.release(); player=null;} }
    /**
     * Starts media for the page at current. It returns quietly when the holder is not bound yet,
     * the index is out of range or the activity is paused. onBindViewHolder and onResume call it
     * again later in those cases.
     */
    private void play() {
        // release() runs before the checks, so even an early return leaves no earlier video
        // playing.
        release(); Holder holder = holders.get(current); if(holder==null||current>=media.size()||!resumed)return;
        JSONObject item=media.get(current); if(item.optString("media_type").equals("photo")){schedulePhoto(item);return;} if(!item.optBoolean("native_playable"))return;
        // Only https sources are played in-app; other items keep the external-platform message set
        // in binding.
        String source=item.optString("source"); if(!source.startsWith("https://"))return;
        DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent("BuilderMarketAndroid/0.2-native");
        // The API session cookie is attached only to sources UrlPolicy classifies as internal, so
        // other hosts never receive it.
        if(UrlPolicy.isInternal(source))http.setDefaultRequestProperties(java.util.Collections.singletonMap("Cookie",api.cookieHeader()));
        player=new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(http)).build(); holder.video.setPlayer(player); holder.status.setText("Loading…");
        // When a video ends, the pager advances to the next item if one exists; otherwise the
        // status text updates. On an error, the index is remembered and the pager advances after
        // 500 ms, unless the user has already moved on or paused.
        player.addListener(new Player.Listener(){ @Override public void onPlaybackStateChanged(int state){ if(state==Player.STATE_ENDED&&resumed&&current+1<media.size())pager.setCurrentItem(current+1,true); else holder.status.setText(state==Player.STATE_BUFFERING?"Loading…":"Swipe up to discover more"); } @Override public void onPlayerError(PlaybackException error){ holder.status.setText("Video unavailable. Skipping..."); int failedIndex=current; handler.postDelayed(()->{ if(resumed&&current==failedIndex&&current+1<media.size())pager.setCurrentItem(current+1,true); },500); } });
        // setAudioAttributes with true lets the player handle audio focus for media playback.
        // Repeat is off so STATE_ENDED is reached and auto-advance can happen.
        player.setRepeatMode(Player.REPEAT_MODE_OFF); player.setVolume(1f); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true); player.setMediaItem(MediaItem.fromUri(source)); player.prepare(); player.play();
    }

    private class MediaAdapter extends RecyclerView.Adapter<Holder> {
        /**
         * Every page is a black full-screen FrameLayout; all per-item content is applied later in
         * onBindViewHolder.
         */
        @Override public Holder onCreateViewHolder(ViewGroup parent,int viewType){FrameLayout root=new FrameLayout(VideoActivity.this);root.setBackgroundColor(0xff000000);root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));return new Holder(root);}        @Override public int getItemCount(){return media.size();}
        /**
         * Removes the recycled holder from the position map and clears its player and image, so a
         * reused view never shows the previous item.
         */
        @Override public void onViewRecycled(Holder holder){holders.values().remove(holder);holder.video.setPlayer(null);holder.photo.setTag(null);holder.photo.setImageDrawable(null);}
        /**
         * Removes any older position entry for this holder before mapping the new one, because
         * holders are reused across positions. Action rows are emptied because binding rebuilds
         * them from scratch each time.
         */
        @Override public void onBindViewHolder(Holder holder,int position){JSONObject item=media.get(position);holders.values().remove(holder);holders.put(position,holder);boolean photo="photo".equals(item.optString("media_type"));holder.title.setText(item.optString("title"));NativeUi.applyIdentity(holder.author,item.optString("name"),item);holder.author.setOnClickListener(v->startActivity(new Intent(VideoActivity.this,MainActivity.class).putExtra("builder",item.optInt("builder_id"))));holder.actions.removeAllViews();holder.commerce.removeAllViews();
        holder.photo.setVisibility(photo?View.VISIBLE:View.GONE);holder.photo.setImageDrawable(null);holder.video.setVisibility(!photo&&item.optBoolean("native_playable")?View.VISIBLE:View.GONE);holder.photo.setContentDescription(item.optString("title"));if(photo)loadImage(holder.photo,item.optString("source"));holder.status.setText(photo||item.optBoolean("native_playable")?"Swipe up to discover more":"Tap to watch on the original platform");holder.status.setOnClickListener(v->{if(!photo)browser(item.optString("source"));});
        // Photos toggle through the "react" action and update the count locally; for example, 5
        // likes unliked becomes liked with 6, and Math.max keeps an unlike from going below 0.
        // Videos use video_like and take liked and likes from the response. The button stays
        // disabled until the request finishes.
        TextView like=rail((item.optBoolean("liked")?"♥":"♡")+"\n"+item.optInt("likes"),"Like",()->{});like.setOnClickListener(v->{if(photo&&api.userId()==0){toast("Sign in to like this post.");return;}if(!photo&&item.optInt("builder_id")==api.userId()){toast("This is your post. Other builders can like it.");return;}if(!photo&&item.optBoolean("liked")){toast("You already liked this post.");return;}like.setEnabled(false);io.execute(()->{try{JSONObject result=photo?api.post("action",ApiClient.params("action","react","id",item.optString("id"),"active",item.optBoolean("liked")?"0":"1")):api.post("video_like",ApiClient.params("kind",item.optString("kind"),"id",item.optString("id")));handler.post(()->{try{boolean liked=photo?!item.optBoolean("liked"):result.optBoolean("liked");int likes=photo?Math.max(0,item.optInt("likes")+(liked?1:-1)):result.optInt("likes");item.put("liked",liked).put("likes",likes);like.setText((liked?"♥":"♡")+"\n"+likes);like.setEnabled(true);}catch(Exception ignored){}});}catch(Exception error){handler.post(()->{like.setEnabled(true);toast(error.getMessage());});}});});
        holder.actions.addView(rail("⚑\nReport","Report content",()->reportContent(photo?"community":item.optString("kind"),item.optInt("id"))));
        // Follow and Message are hidden on the viewer's own items, and Message also needs a
        // positive builder id. trackImpression updates the Views counter with the count it
        // reports.
        holder.actions.addView(like);if(item.optInt("builder_id")!=api.userId())holder.actions.addView(SocialUi.follow(VideoActivity.this,item.optInt("builder_id"),item,null));if(item.optInt("builder_id")>0&&item.optInt("builder_id")!=api.userId()){TextView message=rail("Message","Private message to "+item.optString("name"),()->privateMessage(item.optInt("builder_id"),item.optString("name")));message.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_send,0,0);message.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(0xffffffff));holder.actions.addView(message);}if(item.optBoolean("has_shop")){MaterialButton shop=NativeUi.button(VideoActivity.this,"Shop",()->browser(item.optString("shop_url","/b/"+item.optInt("builder_id")+"/shop")),false);shop.setIconResource(R.drawable.ic_shop);shop.setContentDescription("View builder shop");holder.actions.addView(shop);}TextView viewCount=rail(item.optInt("views")+"\nViews","Views",()->{});viewCount.setClickable(false);holder.actions.addView(viewCount);trackImpression(holder.author,photo?"community":item.optString("kind"),item.optInt("id"),count->viewCount.setText(count+"\nViews"));holder.actions.addView(rail("◯\n"+item.optInt("comments"),"Comments",()->mediaComments(item)));
        // isNull checks for both a missing key and an explicit JSON null, so Share only appears
        // with a real URL.
        if(!item.isNull("share_url")) holder.actions.addView(rail("↗\nShare","Share media",()->share(item.optString("share_url"))));
        holder.actions.addView(rail("＋\nCreate","Create media",()->{if(api.userId()>0)startActivity(new Intent(VideoActivity.this,UploadActivity.class));else toast("Sign in from your account to create media.");}));
        // Support takes one share of the row's width. A linked item takes two shares, and falls
        // back to a Shop button when absent. A linked "work" opens the builder screen in the app;
        // any other kind opens its URL.
        holder.commerce.addView(NativeUi.button(VideoActivity.this,"Support",()->browser("/b/"+item.optInt("builder_id")+"/support"),true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));JSONObject linked=item.optJSONObject("linked_item");if(linked!=null){MaterialButton linkedButton=NativeUi.button(VideoActivity.this,linked.optString("label")+" · "+linked.optString("title"),()->{if(linked.optString("kind").equals("work"))startActivity(new Intent(VideoActivity.this,MainActivity.class).putExtra("builder",linked.optInt("id")));else browser(linked.optString("url"));},true);linkedButton.setMaxLines(2);linkedButton.setEllipsize(android.text.TextUtils.TruncateAt.END);holder.commerce.addView(linkedButton,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,2));}else if(item.optBoolean("has_shop"))holder.commerce.addView(NativeUi.button(VideoActivity.this,"Shop",()->browser("/b/"+item.optInt("builder_id")+"/shop"),false),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Binding the selected page may be what makes its holder available, so play() is posted
        // after the layout pass.
        if(position==current)pager.post(()->play());}
    }
    /**
     * Stacks layers in one FrameLayout: the video, then the photo, then a bottom gradient panel
     * with author, title, commerce and status, then the action rail docked to the bottom-right,
     * 140dp up.
     */
    private class Holder extends RecyclerView.ViewHolder{final PlayerView video=new PlayerView(VideoActivity.this);final ImageView photo;final TextView author=NativeUi.text(VideoActivity.this,"",17,0xffffffff,true);final TextView title=NativeUi.text(VideoActivity.this,"",16,0xffffffff,false);final TextView status=NativeUi.text(VideoActivity.this,"Swipe up to discover more",11,0xffdddddd,false);final LinearLayout actions=NativeUi.column(VideoActivity.this);final LinearLayout commerce=NativeUi.row(VideoActivity.this);Holder(FrameLayout root){super(root);video.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);video.setControllerShowTimeoutMs(1800);root.addView(video,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));photo=new ImageView(VideoActivity.this);photo.setScaleType(ImageView.ScaleType.FIT_CENTER);root.addView(photo,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));LinearLayout shade=NativeUi.column(VideoActivity.this);shade.setPadding(NativeUi.dp(VideoActivity.this,16),NativeUi.dp(VideoActivity.this,50),NativeUi.dp(VideoActivity.this,80),NativeUi.dp(VideoActivity.this,20));shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0,0xdd000000}));title.setMaxLines(3);shade.addView(author);NativeUi.gap(shade,6);shade.addView(title);shade.addView(commerce);shade.addView(status);root.addView(shade,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));FrameLayout.LayoutParams dock=new FrameLayout.LayoutParams(NativeUi.dp(VideoActivity.this,66),ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.END|Gravity.BOTTOM);dock.bottomMargin=NativeUi.dp(VideoActivity.this,140);root.addView(actions,dock);}}
    private void mediaComments(JSONObject item){
        // Playback is stopped while the comment sheet is open; the dismiss listener restarts it if
        // the activity is still resumed.
        release(); BottomSheetDialog dialog=new BottomSheetDialog(this); LinearLayout panel=NativeUi.column(this); panel.setPadding(NativeUi.dp(this,16),NativeUi.dp(this,16),NativeUi.dp(this,16),NativeUi.dp(this,16)); panel.addView(NativeUi.text(this,"Comments",22,0xfff4f4f6,true));
        ScrollView scroll=new ScrollView(this); LinearLayout list=NativeUi.column(this); scroll.addView(list); panel.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,NativeUi.dp(this,260))); TextView status=NativeUi.text(this,"Loading…",13,0xffbdb5c5,false); panel.addView(status);
        // One nonce is created per sheet and sent with the comment. A successful send dismisses
        // the sheet and reopens it with a new nonce and a fresh first page.
        com.google.android.material.textfield.TextInputEditText input=NativeUi.input(this,"Add a comment",true); panel.addView(input); String nonce=ApiClient.nonce(); MaterialButton send=NativeUi.button(this,"Send",()->{},true); panel.addView(send);
        send.setOnClickListener(view->{if(api.userId()==0){status.setText("Sign in to comment.");return;}String body=input.getText().toString().trim();if(body.isEmpty()){input.setError("Write a comment first.");return;}send.setEnabled(false);io.execute(()->{try{api.post("market_comment",ApiClient.params("kind",item.optString("kind"),"id",item.optString("id"),"body",body,"nonce",nonce));handler.post(()->{dialog.dismiss();mediaComments(item);});}catch(Exception error){handler.post(()->{status.setText(error.getMessage());send.setEnabled(true);});}});});
        // The dismiss listener is registered before show(), so any way of closing the sheet
        // resumes playback.
        dialog.setContentView(panel); dialog.setOnDismissListener(d->{if(resumed)play();}); dialog.show(); mediaCommentsPage(item,list,status,0);
    }
    /**
     * Appends one page of comments to the shared list. "after" is the cursor, 0 for the first
     * page. The empty message only appears when the first page is empty. A "More comments" button
     * is added when the server returns a positive next cursor, and it disables itself after one
     * tap.
     */
    private void mediaCommentsPage(JSONObject item,LinearLayout list,TextView status,int after){request(()->api.get("market_comments",ApiClient.params("kind",item.optString("kind"),"id",item.optString("id"),"after",String.valueOf(after))),data->{JSONArray rows=data.getJSONArray("items");status.setText(rows.length()==0&&after==0?"Be the first to comment.":"");for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i);list.addView(NativeUi.builderName(this,row,"name",14,0xfff4f4f6));list.addView(NativeUi.text(this,row.optString("body"),15,0xfff4f4f6,false));NativeUi.gap(list,12);}if(data.optInt("next")>0){MaterialButton more=NativeUi.button(this,"More comments",()->{},false);list.addView(more);more.setOnClickListener(v->{more.setEnabled(false);mediaCommentsPage(item,list,status,data.optInt("next"));});}});}
    /**
     * description becomes the accessibility content description; the shadow keeps white rail text
     * legible over bright media.
     */
    private TextView rail(String text,String description,Runnable action){TextView view=NativeUi.text(this,text,14,0xffffffff,true);view.setGravity(Gravity.CENTER);view.setContentDescription(description);view.setPadding(0,NativeUi.dp(this,12),0,NativeUi.dp(this,12));view.setShadowLayer(3,0,1,0xff000000);view.setOnClickListener(v->action.run());return view;}
    /**
     * Playback is posted on resume so the pager has laid out and bound the current holder first.
     * onPause clears resumed before release(), so any pending advance or error callback checks see
     * the activity as paused.
     */
    @Override protected void onResume(){super.onResume();resumed=true;if(pager!=null)pager.post(this::play);} @Override protected void onPause(){resumed=false;release();super.onPause();}
}

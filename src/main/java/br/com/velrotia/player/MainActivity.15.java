package br.com.velrotia.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MainActivity extends FragmentActivity {

  static class Item {
    String title;
    String group;
    String url;
    String kind;
    String genre;
    String plot;
    String rating;
    String year;
    String duration;
    String art;
    String backdrop;
    boolean externalCoverLoading = false;
    String externalSeriesArt;
    String browseSearch;
    String metadataSeriesId;
    ArrayList<String> seriesAlternates;
    String sharedSeriesArt;
    boolean sharedSeriesChecked = false;
    int categoryRank = Integer.MAX_VALUE;
    int coverState = 0; boolean coverDetailTried = false;
    String movieId;
    String seriesId;
    boolean metadataLoaded = false;
    boolean metadataLoading = false;
    ArrayList<Item> episodes;
    Item parentSeries;
    int season = -1;
    int episode = -1;
    Item(String t, String g, String u, String k){ title=t; group=g; url=u; kind=k; }
  }

  static volatile CatalogMemory processCatalog;

  final Handler handler = new Handler(Looper.getMainLooper());
  final Map<Item,Long> progress = new IdentityHashMap<>();
  boolean profilesSynced = false;
  final LinkedHashMap<String,Long> savedProgress = new LinkedHashMap<>();
  long lastProfileSave = 0;
  boolean watching = false; boolean dead = false; boolean closingApp=false;
  boolean seeking = false;
  boolean foreground = false;
  volatile long authGeneration = 0;
  final Set<String> savedWatched = new HashSet<>();
  String activeProfile;
  String profileAccount;
  String catalogIdentity;
  boolean watchRebind = false;
  boolean fullScreen = false;
  boolean pipTransition = false;
  long mobileResumePosition = 0L;
  boolean mobilePlaybackStarted = false;
  long mobileBufferUpdate = 0L;
  Runnable playbackReconnect;
  int playbackAttempts = 0;
  View pipOverlay;
  boolean offlineScreenOpen = false;
  DirectCast directCast;
  long castSavedAt = 0L;
  View mobileTop;
  View mobileBottom;
  View mobileUnlock;
  boolean mobileLocked = false;
  int mobileRatio = 0;
  View mobileCancelNext;
  Item mobileNextItem;
  LinearLayout root;
  MediaPlayer player;
  LibVLC vlc;
  Item playing;
  Button playPause;
  TextView playbackStatus;
  SeekBar seek;
  TextView time;

  // Starts the queued next episode once the countdown ends, if playback is still in the foreground.
  final Runnable mobileNext = () -> {
    // The queued item is cleared before the checks, so a later run cannot replay it.
    Item next = mobileNextItem;
    mobileNextItem = null;
    if(next!=null && watching && foreground && !pipActive() && authorized() && !mobileLocked
        && (directCast==null || !directCast.active())) play(next);
  };
  final Runnable mobileHide = () -> {
    // Controls hide only during active playback, with no drag, lock or next-episode countdown in
    // progress.
    if(watching && !seeking && !mobileLocked && mobileNextItem==null && player!=null && player.isPlaying())
      mobileControls(false);
  };

  void requestDownloads(Collection<Item> items) {
    if(!authorized() || activeProfile==null || !profilesSynced) return;
    renewOfflineGrant();
    if(!OfflineStore.allowed(this)) {
      Toast.makeText(this,"Não foi possível validar a autorização offline.",Toast.LENGTH_LONG).show(); return;
    }
    ArrayList<Item> available=new ArrayList<>();
    for(Item x:items) if(downloadable(x) && watchKeyValid(profileItemKey(x))) available.add(x);
    if(available.isEmpty()) {
      Toast.makeText(this,"Nenhum arquivo compatível com downloads.",Toast.LENGTH_LONG).show(); return;
    }
    // A one-element array lets the dialog listener change the choice.
    boolean[] wifi={getPreferences(MODE_PRIVATE).getBoolean("download_wifi",true)};
    new AlertDialog.Builder(this).setTitle("Baixar "+available.size()+" conteúdo(s)")
        .setMultiChoiceItems(new String[]{"Somente pelo Wi-Fi"},wifi,(d,n,v)->wifi[0]=v)
        .setNegativeButton("Cancelar",null).setPositiveButton("Baixar",(d,w)->{
          // Authorization is checked again on confirm, since the dialog may have stayed open for a
          // while.
          if(!authorized()) return;
          if(wifi[0] && !OfflineStore.wifi(this)) {
            Toast.makeText(this,"Conecte-se ao Wi-Fi para baixar.",Toast.LENGTH_LONG).show(); return;
          }
          getPreferences(MODE_PRIVATE).edit().putBoolean("download_wifi",wifi[0]).apply();
          int added=0;
          // At most 30 downloads are queued per request.
          for(Item entry:available) {
            if(added>=30) break;
            if(OfflineDownloadService.enqueue(this,entry,profileAccount,activeProfile,catalogIdentity,
                profileItemKey(entry),wifi[0])) added++;
          }
          Toast.makeText(this,added+" solicitação(ões) de download. Acompanhe em Meus downloads.",Toast.LENGTH_LONG).show();
        }).show();
  }

  void launchOffline() {
    // When signed in, an active profile is required. When not signed in but connected, the offline
    // screen is not opened.
    if(authorized()) { if(activeProfile==null) return; renewOfflineGrant(); }
    else if(OfflineStore.connected(this)) return;
    if(!OfflineStore.allowed(this)) {
      Toast.makeText(this,"Conecte-se à internet para validar os downloads.",Toast.LENGTH_LONG).show(); return;
    }
    releasePlayer(); saveProfileState(); watching=false; offlineScreenOpen=true;
    startActivity(new Intent(this,OfflineActivity.class));
  }

  void reloadOfflineProgress() {
    // Runs only once after each visit to the offline screen; the flag is cleared at once.
    if(!offlineScreenOpen) return;
    offlineScreenOpen=false;
    if(activeProfile==null || profileAccount==null) return;
    // In-memory progress is discarded and rebuilt from local storage. If parsing fails, only what
    // loadWatchLocal restores remains.
    savedProgress.clear();
    loadWatchLocal();
    try {
      JSONObject object = new JSONObject(profilePrefs().getString(profileStorage(activeProfile + ":progress"), "{}"));
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        long value = object.optLong(key, 0);
        // Zero, negative or non-numeric values are not kept as resume points.
        if (value > 0) savedProgress.put(key, value);
      }
    } catch (Exception ignored) {}
    watchRebind=true;
    if(authorized()) showCatalog();
    scheduleWatchSync();
  }

  void castMessage(String msg) {
    if(!dead && foreground) Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
  }

  long localCastPosition() {
    // Negative times from the player are reported as 0.
    try { return player!=null ? Math.max(0L,player.getTime()) : 0L; }
    catch(Exception e) { return 0L; }
  }

  void onCastPlaying() {
    // The local player is paused so audio does not play on the phone while the TV plays.
    if(player!=null) { try { player.pause(); } catch(Exception ignored) {} }
    playbackStatus.setText("Transmitindo somente o vídeo para a TV");
    playPause.setText("\u2161");
    castSavedAt=0L;
  }

  void updateCastProgress(long at, long len, boolean playingNow) {
    if(playing==null || !watching) return;
    // Seek bar scale is 0..1000. For example, at=30000 and len=120000 give 250. The result is
    // clamped in case at exceeds len.
    if(len>0 && !seeking) seek.setProgress((int)Math.max(0L,Math.min(1000L,at*1000L/len)));
    seek.setEnabled(len>0);
    // Cast progress is saved at most every 15 s. onCastPlaying resets castSavedAt to 0, so the
    // first update after casting starts saves at once.
    if(!"live".equals(playing.kind) && len>0 && SystemClock.elapsedRealtime()-castSavedAt>15000) {
      castSavedAt=SystemClock.elapsedRealtime();
      recordPosition(playing,at,len); saveProfileState();
    }
    playPause.setText(playingNow?"\u2161":"\u25b6");
    time.setText("Transmitindo na TV");
  }

  void onCastDisconnected(Item item, long pos) {
    // Positions of 5 s or less are not kept as resume points. Live items never are.
    if(!"live".equals(item.kind) && pos>5000) {
      rememberEpisodeParent(item);
      savedProgress.put(profileItemKey(item),pos);
      queueWatch("progress",profileItemKey(item),pos);
      saveProfileState();
    }
    startPlayback(item);
  }

  void startPlayback(Item item) {
    if(!authorized()) { recoverSession(); return; }
    // Read before releasePlayer, which leaves full screen, so full screen can be restored after
    // the new player starts.
    boolean wasFullScreen = watching && fullScreen;
    releasePlayer(); watching=true; playing=item;
    lastProfileSave=SystemClock.elapsedRealtime();
    Long sharedProgressValue = savedProgress.get(profileItemKey(item));
    Long progressValue = sharedProgressValue;
    // A missing saved position means start from 0. tryMobileResume applies this value once
    // playback reports Playing.
    mobileResumePosition = progressValue==null?0L:progressValue; mobilePlaybackStarted=false;
    reset(); root.setBackgroundColor(Color.BLACK); root.setPadding(0,0,0,0);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    FrameLayout stage=new FrameLayout(this); stage.setBackgroundColor(Color.BLACK);
    root.addView(stage,new LinearLayout.LayoutParams(-1,-1));
    VLCVideoLayout video=new VLCVideoLayout(this);
    stage.addView(video,new FrameLayout.LayoutParams(-1,-1));
    LinearLayout overlay=vertical();
    overlay.setBackgroundColor(Color.TRANSPARENT); stage.addView(overlay,new FrameLayout.LayoutParams(-1,-1));
    pipOverlay=overlay;
    mobileLocked=false; mobileRatio=0;

    LinearLayout top=horizontal();
    top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0xDD000000,0x00000000}));
    top.setPadding(dp(12),dp(10),dp(12),dp(12));
    Button back=button("\u2039",this::backFromPlayer); top.addView(back,new LinearLayout.LayoutParams(dp(44),dp(44)));
    TextView head=heading(item.title,18); head.setMaxLines(2);
    head.setEllipsize(TextUtils.TruncateAt.END);
    top.addView(head,new LinearLayout.LayoutParams(0,-2,1));
    Button full=button("\u26f6",()->immersive(!fullScreen));
    full.setContentDescription("Tela cheia");
    if(pipSupported()) {
      Button pip=button("PiP",()->{ if(!enterMiniPlayer()) Toast.makeText(this,"Inicie a reprodução e confira a permissão Picture-in-Picture.",Toast.LENGTH_LONG).show(); });
      pip.setContentDescription("Janela flutuante"); pip.setTextSize(12);
      top.addView(pip, margin(dp(52),dp(44),4,0,4,0));
    }
    top.addView(full,new LinearLayout.LayoutParams(dp(44),dp(44)));
    overlay.addView(top);

    View center=new View(this); overlay.addView(center,new LinearLayout.LayoutParams(-1,0,1));

    LinearLayout bottom=vertical(); bottom.setPadding(dp(14),dp(15),dp(14),dp(18));
    bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0x00000000,0xDD000000,0xFF000000}));
    playbackStatus=text("Conectando…",13,0xFFF7F7FA); bottom.addView(playbackStatus);
    View casting=directCast==null?null:directCast.button();
    if(casting!=null) {
      LinearLayout host=horizontal(); host.setGravity(Gravity.CENTER_VERTICAL);
      host.addView(casting,new LinearLayout.LayoutParams(dp(52),dp(44)));
      host.addView(text("Transmitir para TV",13,0xFFF7F7FA)); bottom.addView(host);
    }

    seek=new SeekBar(this); seek.setMax(1000);
    seek.setProgressTintList(ColorStateList.valueOf(0xFFFF6D0A));
    seek.setThumbTintList(ColorStateList.valueOf(0xFFFF6D0A));
    if(item.kind.equals("live")) seek.setVisibility(View.GONE);
    bottom.addView(seek,new LinearLayout.LayoutParams(-1,dp(34)));
    time=text(item.kind.equals("live")?"• AO VIVO":"0:00",12,0xFFA9ADBC); bottom.addView(time);

    LinearLayout controls=horizontal(); controls.setGravity(Gravity.CENTER);
    if(!item.kind.equals("live")) controls.addView(button("\u221210 s",()->skip(-10000)),margin(dp(64),dp(48),0,0,6,0));
    playPause=primary("\u25b6",()->{
      if(!authorized()) { recoverSession(); return; }
      if(directCast!=null&&directCast.active()) directCast.toggle();
      else if(player==null) play(item);
      else if(player.isPlaying()){ player.pause(); playPause.setText("\u25b6"); }
      else { player.play(); playPause.setText("\u2161"); } });
    controls.addView(playPause,margin(dp(62),dp(48),0,0,6,0));
    if(!item.kind.equals("live")) controls.addView(button("+10 s",()->skip(10000)),margin(dp(64),dp(48),0,0,6,0));
    Button retry=button("\u21bb",()->play(item)); retry.setContentDescription("Tentar novamente");
    controls.addView(retry,new LinearLayout.LayoutParams(dp(48),dp(48)));
    bottom.addView(controls);

    LinearLayout tools=horizontal();
    Button tracks=button("Áudio / CC",()->mobileTracks());
    tools.addView(tracks,new LinearLayout.LayoutParams(0,dp(44),1));
    Button ratio=button("Formato",()->mobileAspect()); tools.addView(ratio,new LinearLayout.LayoutParams(0,dp(44),1));
    if(item.kind.equals("live")) { Button guide=button("Guia",()->mobileGuide(item)); tools.addView(guide,new LinearLayout.LayoutParams(0,dp(44),1)); }
    Button lock=button("Bloquear",()->{ mobileLocked=true; mobileControls(false); });
    tools.addView(lock,new LinearLayout.LayoutParams(0,dp(44),1));
    bottom.addView(tools,margin(-1,-2,0,6,0,0));

    Item next=nextEpisode(item);
    if(next!=null) bottom.addView(button("Próximo episódio  ›",()->play(next)),margin(-1,dp(44),0,8,0,0));
    mobileCancelNext=button("Cancelar próximo episódio",()->{
      handler.removeCallbacks(mobileNext); mobileNextItem=null;
      mobileCancelNext.setVisibility(View.GONE); playbackStatus.setText("Reprodução concluída");
    });
    mobileCancelNext.setVisibility(View.GONE); bottom.addView(mobileCancelNext);
    overlay.addView(bottom);
    mobileTop=top; mobileBottom=bottom;
    mobileUnlock=button("Desbloquear",()->{ mobileLocked=false; mobileControls(true); });
    mobileUnlock.setVisibility(View.GONE);
    // The unlock button sits on the stage rather than the overlay, so it is not part of the top
    // and bottom control bars.
    stage.addView(mobileUnlock, new FrameLayout.LayoutParams(dp(130),dp(48),Gravity.CENTER));
    mobileGesture(center,item);
    mobileControls(true);

    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
      public void onProgressChanged(SeekBar s,int p,boolean f){}
      // Starting a drag clears any pending resume, so tryMobileResume cannot override the user's
      // seek.
      public void onStartTrackingTouch(SeekBar s){seeking=true; mobileResumePosition=0L;}
      public void onStopTrackingTouch(SeekBar s){
        // The cast duration is scaled by the same 0..1000 range as the bar.
        if(directCast!=null&&directCast.active()) { directCast.seek(directCast.duration*s.getProgress()/1000); seeking=false; return; }
        // setPosition takes a fraction from 0 to 1.
        if(player!=null&&player.isSeekable()) player.setPosition(s.getProgress()/1000f); seeking=false;}
    });

    try {
      valid(item.url);
      // Live streams start from a smaller base cache (1800 vs 2500), which PlayerPerformance
      // adjusts by the attempt count.
      int cache = PlayerPerformance.reconnectBuffer(item.kind.equals("live")?1800:2500, playbackAttempts);
      ArrayList<String> options=new ArrayList<>(Arrays.asList("--network-caching="+cache,"--no-video-title-show","--drop-late-frames","--skip-frames"));
      vlc=new LibVLC(this,options); player=new MediaPlayer(vlc);
      MediaPlayer activePlayer=player; activePlayer.attachViews(video,null,false,false);
      Item nextItem=next;
      activePlayer.setEventListener(event->{
        int type=event.type;
        // Only these four event types reach the main thread; everything else is dropped here.
        if(type!=MediaPlayer.Event.Playing && type!=MediaPlayer.Event.Buffering
            && type!=MediaPlayer.Event.EncounteredError && type!=MediaPlayer.Event.EndReached) return;
        // The buffering percentage is read on the event's thread, before posting, so the
        // main-thread runnable uses the value from that event.
        float buffered=type==MediaPlayer.Event.Buffering?event.getBuffering():0f;
        handler.post(()->{
          // Events from a player that has since been released or replaced are dropped, because a
          // newer startPlayback reassigns player.
          if(player!=activePlayer) return;
          if(!authorized()) { protectExpiredAccess(); return; }
          if(type==MediaPlayer.Event.Playing) {
            mobilePlaybackStarted=true; tryMobileResume(activePlayer);
            playbackStatus.setText(""); playPause.setText("\u2161");
            scheduleMobileHide();
          } else if(type==MediaPlayer.Event.Buffering) {
            if(buffered>=100f) playbackStatus.setText("");
            else if(SystemClock.elapsedRealtime()-mobileBufferUpdate>=400) {
              mobileBufferUpdate=SystemClock.elapsedRealtime();
              playbackStatus.setText("Carregando · "+Math.max(0,Math.min(99,(int)buffered))+"%");
            }
          } else if(type==MediaPlayer.Event.EncounteredError) {
            playbackStatus.setText("Falha de reprodução. Confira servidor, acesso ou formato.");
            schedulePlaybackReconnect(item, activePlayer);
          } else if(type==MediaPlayer.Event.EndReached) {
            // End of playback drops the resume point. savedWatched.add returns false for a key
            // already present, so the watched entry is queued only once.
            progress.remove(item); String key=profileItemKey(item);
            savedProgress.remove(key);
            if(!item.kind.equals("live") && savedWatched.add(key)) queueWatch("progress", key, -1);
            saveProfileState(); playbackStatus.setText("Reprodução concluída"); playPause.setText("\u25b6"); mobileControls(true);
            // Auto-next defaults to on. It is skipped in PiP, when locked, or when not in the
            // foreground.
            if(nextItem!=null && getPreferences(MODE_PRIVATE).getBoolean("mobile_auto_next",true) && foreground && !pipActive() && !mobileLocked) {
              mobileNextItem=nextItem;
              playbackStatus.setText("Próximo episódio em 5 segundos");
              mobileCancelNext.setVisibility(View.VISIBLE);
              handler.postDelayed(mobileNext,5000);
            } }
        }); });
      Media media=new Media(vlc,Uri.parse(item.url)); media.setHWDecoderEnabled(true,false);
      media.addOption(":network-caching="+cache);
      // The local Media reference is released once handed to the player.
      activePlayer.setMedia(media); media.release(); activePlayer.play(); handler.post(tick);
      if(wasFullScreen) immersive(true);
    } catch(Exception e) { playbackStatus.setText("Não foi possível iniciar o motor nativo."); }
  }
  /**
   * Resumes only past 5 s, and only when the media is seekable with a known length. The position
   * is cleared before seeking, so the resume happens at most once.
   */
  void tryMobileResume(MediaPlayer activePlayer) {
    if(!mobilePlaybackStarted || mobileResumePosition<=5000 ||
        !activePlayer.isSeekable() || activePlayer.getLength()<=0) return;
    long target = PlayerPerformance.resume(mobileResumePosition, true, activePlayer.getLength());
    mobileResumePosition=0L;
    if(target >= 0) activePlayer.setTime(target);
  }

  void skip(long delta){
    if(directCast!=null&&directCast.active()) { directCast.seek(directCast.lastPosition+delta); return; }
    // A manual skip cancels any pending resume. The target is clamped at 0; nothing here caps it
    // at the length.
    mobileResumePosition=0;
    if(player!=null&&player.isSeekable()) player.setTime(Math.max(0,player.getTime()+delta));
  }

  void releasePlayer(){
    handler.removeCallbacks(mobileNext); handler.removeCallbacks(mobileHide);
    mobileNextItem=null; mobileTop=null; mobileBottom=null; mobileUnlock=null; mobileCancelNext=null;
    // Checked before end(): while casting, the local player's position is not the real one, so it
    // is not recorded below.
    boolean wasCasting=directCast!=null&&directCast.active(); if(directCast!=null) directCast.end(); pipOverlay=null; pipTransition=false;
    if(playbackReconnect!=null) { handler.removeCallbacks(playbackReconnect); playbackReconnect=null; }
    if(fullScreen) immersive(false);
    if(!wasCasting && player!=null&&playing!=null&&!playing.kind.equals("live")) {
      try { long position=player.getTime(); long length=player.getLength(); recordPosition(playing,position,length); saveProfileState(); }
      catch(Exception ignored) {}
    }
    playing=null;
    handler.removeCallbacks(tick);
    // The listener is detached before stop and release, so no further events are delivered to this
    // activity.
    if(player!=null){ try{player.setEventListener(null); player.stop();player.detachViews();player.release();}catch(Exception ignored){} player=null; }
    if(vlc!=null){ try{vlc.release();}catch(Exception ignored){} vlc=null; }
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  void closeApplication() {
    closingApp=true; processCatalog=null; cancelCatalog(); authGeneration++; clearRestoreState();
    // commit() writes synchronously, because the task is removed right after.
    getSharedPreferences("lt_resume_v1",MODE_PRIVATE).edit().clear().commit();
    File[] list=getFilesDir().listFiles();
    // Parsed catalog files are removed, except the series index of the current catalog.
    if(list!=null) for(File file:list) if(file.getName().startsWith("ltparsed-")
        && !file.getName().equals("ltparsed-"+catalogIdentity+"-series-index.bin")) file.delete();
    // releasePlayer may still record a position and save profile state after the caches are
    // cleared.
    clearCatalogCache(); releasePlayer(); finishAndRemoveTask();
  }
}

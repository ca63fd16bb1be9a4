package br.com.velrotia.player;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

public class MainActivity extends FragmentActivity {
    final ExecutorService io=Executors.newSingleThreadExecutor();
    final Handler handler=new android.os.Handler(Looper.getMainLooper());
    LinearLayout root;
    DirectCast directCast;
    MediaPlayer player;
    View pipOverlay;
    TextView playbackStatus;
    Runnable playbackReconnect;
    int playbackAttempts=0;
    XC xc;
    Item playing, detailItem;
    ArrayList<Item> detailRows;
    /**
     * Identity-based, so a favorite is tied to the Item instance. A reloaded copy with the same
     * fields is a separate entry.
     */
    final Set<Item> favorites=Collections.newSetFromMap(new IdentityHashMap<Item,Boolean>());
    boolean details=false, watching=false, dead=false, fullScreen=false, profilesSynced=false, foreground=false;
    /**
     * Keyed by instance, the same as favorites.
     */
    final Map<Item,Long> progress=new IdentityHashMap<>();
    final LinkedHashMap<String,Long> savedProgress=new LinkedHashMap<>();
    final Set<String> savedWatched=new HashSet<>();
    String detailName, activeProfile, profileAccount, catalogIdentity;
    int selectedSeason=0;
    /**
     * Like catalogRun, it is captured before background work and rechecked on the main thread.
     */
    volatile long authGeneration=0L;
    /**
     * Restored when leaving full screen.
     */
    int previousOrientation=android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    boolean pipTransition=false;
    static class XC { String base, user, pass; XC(String base,String user,String pass){this.base=base;this.user=user;this.pass=pass;} }

    static class Item {
        String title, group, url, kind;
        String movieId,seriesId,metadataSeriesId,plot,art,backdrop,year,duration,rating,genre,browseSearch,externalSeriesArt;
        ArrayList<String> seriesAlternates;
        /**
         * -1 means the season or episode number is unknown.
         */
        int season=-1, episode=-1;
        int categoryRank = Integer.MAX_VALUE;
        int coverState=0;
        ArrayList<Item> episodes; Item parentSeries; String sharedSeriesArt;
        boolean externalCoverLoading=false, sharedSeriesChecked=false, coverDetailTried=false, metadataLoaded=false, metadataLoading=false;
        Item(String title,String group,String url,String kind){this.title=title;this.group=group;this.url=url;this.kind=kind;}
    }
    /**
     * Async results are kept only if authGeneration and catalogRun still match the values captured
     * here; otherwise the response is dropped. The API may return details under "info" or
     * "movie_data". metadataLoaded becomes true even when the request fails, which is what makes
     * the retry button appear.
     */
    void showMovie(Item i,boolean fetchDetails){if(!authorized())return;details=true;watching=false;detailItem=i;detailRows=null;reset();detailHeader();ScrollView s=new ScrollView(this);s.setVerticalScrollBarEnabled(false);LinearLayout b=detailsTop(i);LinearLayout row=horizontal();row.addView(primary(progress.containsKey(i)?"▶  Continuar assistindo":(savedWatched.contains(profileItemKey(i))?"▶  Assistir novamente":"▶  Assistir agora"),()->play(i)),new LinearLayout.LayoutParams(0,dp(52),1));Button tog=button(favorites.contains(i)?"✓":"＋",()->{toggleFavorite(i);showMovie(i,false);});tog.setContentDescription("Minha lista");row.addView(tog,margin(dp(55),dp(52),10,0,0,0));b.addView(row,margin(-1,-2,0,13,0,13));if(downloadable(i))b.addView(button("↓ Baixar filme",()->requestDownloads(Collections.singletonList(i))),margin(-1,dp(46),0,0,0,12));b.addView(heading("Sinopse",18));XC context=metadataContext();String metadataId=movieMetadataId(i);boolean canFetch=context!=null&&metadataId!=null;TextView syn=text(!clean(i.plot).isEmpty()?i.plot:(!i.metadataLoaded&&canFetch?"Buscando informações do filme…":"Sinopse indisponível."),15,0xFFA9ADBC);syn.setLineSpacing(dp(4),1f);b.addView(syn);if(canFetch&&clean(i.plot).isEmpty()&&i.metadataLoaded)b.addView(button("Buscar informações novamente",()->{i.metadataLoaded=false;showMovie(i,true);}),margin(-1,dp(44),0,10,0,0));s.addView(b);root.addView(s,new LinearLayout.LayoutParams(-1,0,1));if(fetchDetails&&canFetch&&!i.metadataLoaded&&!i.metadataLoading){i.metadataLoading=true;long g=authGeneration;long c=catalogRun;io.execute(()->{JSONObject vod=null;try{JSONObject r=new JSONObject(json(api(context,"get_vod_info")+"&vod_id="+enc(metadataId)));vod=r.optJSONObject("info");if(vod==null)vod=r.optJSONObject("movie_data");}catch(Exception ignored){}JSONObject metadata=vod;handler.post(()->{if(!dead&&g==authGeneration&&c==catalogRun){i.metadataLoading=false;i.metadataLoaded=true;if(metadata!=null)mergeMeta(i,metadata,context);if(detailItem==i&&details&&!watching&&authorized())showMovie(i,false);}});});}}
    /**
     * Unlike movies, metadataLoaded is set only on success, so a failed fetch can be retried on
     * the next call. The id must be 1 to 20 digits.
     */
    void requestSeriesMetadata(Item item){XC c=metadataContext();String id=item.metadataSeriesId!=null?item.metadataSeriesId:item.seriesId;if(c==null||id==null||!id.matches("[0-9]{1,20}")||item.metadataLoaded||item.metadataLoading)return;item.metadataLoading=true;long g=authGeneration;long c1=catalogRun;io.execute(()->{JSONObject info=null;try{info=new JSONObject(json(api(c,"get_series_info")+"&series_id="+enc(id))).optJSONObject("info");}catch(Exception ignored){}JSONObject metadata=info;handler.post(()->{if(!dead&&g==authGeneration&&c1==catalogRun){item.metadataLoading=false;item.metadataLoaded=metadata!=null;if(metadata!=null){mergeMeta(item,metadata,c);refreshBoundSeriesArtwork();}if(detailItem==item&&details&&!watching&&detailRows!=null&&authorized())showEpisodes(item.title,detailRows);}});});}
    /**
     * If the episode list is empty, CatalogError is thrown so the failure screen appears. If the
     * cap is hit after episodes were added, the partial list is still shown because eps is not
     * empty. The result is ignored if the user has left this series' details.
     */
    void loadSeries(Item s){long g=authGeneration;XC c=xc;details=true;watching=false;detailItem=s;reset();detailHeader();root.addView(detailsTop(s));ProgressBar p=new ProgressBar(this);p.setIndeterminateTintList(ColorStateList.valueOf(0xFFFF6D0A));root.addView(p,new LinearLayout.LayoutParams(-1,dp(45)));root.addView(text("Carregando temporadas…",14,0xFFA9ADBC));io.execute(()->{ArrayList<Item> eps=new ArrayList<>();String failure=null;JSONObject series=null;try{JSONObject r=new JSONObject(json(api(c,"get_series_info")+"&series_id="+enc(s.seriesId)));series=r.optJSONObject("info");appendEpisodePayload(eps,r.opt("episodes"),-1,s,c,0);if(eps.isEmpty())throw new CatalogError("Nenhum episódio disponível.");}catch(Exception e){failure=catalogError(e);}final JSONObject metadata=series;final String loadFailure=failure;handler.post(()->{if(dead||g!=authGeneration||!authorized()||detailItem!=s||!details||watching)return;if(metadata!=null)mergeMeta(s,metadata,c);if(loadFailure!=null&&eps.isEmpty()){reset();detailHeader();root.addView(detailsTop(s));root.addView(text(loadFailure,14,0xFFA9ADBC));root.addView(button("Tentar novamente",()->loadSeries(s)),margin(-1,dp(48),0,12,0,0));}else{s.episodes=eps;for(Item episode:eps)backfillEpisodeParent(episode);restoreProfileItems(eps);showEpisodes(s.title,eps);}});});}
    // Walks nested arrays and season-keyed objects (up to depth 5), taking the season from the array index or key when none is known yet.
    static void appendEpisodePayload(ArrayList<Item> out,Object payload,int hintedSeason,Item parent,XC c,int depth)throws Exception{if(payload==null||payload==JSONObject.NULL||depth>5)return;if(payload instanceof JSONArray){JSONArray array=(JSONArray)payload;for(int i=0;i<array.length();i++){Object value=array.opt(i);if(value instanceof JSONObject&&((JSONObject)value).has("id"))appendEpisode(out,(JSONObject)value,hintedSeason,parent,c);else appendEpisodePayload(out,value,hintedSeason>=0?hintedSeason:(value instanceof JSONArray?i:hintedSeason),parent,c,depth+1);}}else if(payload instanceof JSONObject){JSONObject object=(JSONObject)payload;if(object.has("id")){appendEpisode(out,object,hintedSeason,parent,c);return;}for(Iterator<String> keys=object.keys();keys.hasNext();){String key=keys.next();appendEpisodePayload(out,object.opt(key),hintedSeason>=0?hintedSeason:SeasonPolicy.number(key,hintedSeason),parent,c,depth+1);}}}
    /**
     * Hitting the 1,000,000 cap throws before the inner try, so it aborts the whole load instead
     * of skipping one entry. A bad stream URL or bad metadata drops only that episode. Ids must be
     * 1 to 20 digits, and the extension defaults to "mp4".
     */
    static void appendEpisode(ArrayList<Item> out,JSONObject value,int hintedSeason,Item parent,XC c)throws Exception{if(out.size()>=1_000_000)throw new CatalogError("Limite de episódios atingido.");String id=value.optString("id","").trim();String extension=SeasonPolicy.extension(value.optString("container_extension","mp4"));if(!id.matches("[0-9]{1,20}")||extension==null)return;try{Item episode=new Item(value.optString("title","Episódio"),parent.group,stream(c,"series",id,extension),"series");episode.parentSeries=parent;episode.season=SeasonPolicy.number(value.optString("season",""),hintedSeason);episode.episode=SeasonPolicy.number(value.optString("episode_num",""),-1);JSONObject info=value.optJSONObject("info");if(info!=null)try{mergeMeta(episode,info,c);}catch(RuntimeException ignored){}out.add(episode);}catch(IOException|RuntimeException ignored){}}
    /**
     * selectedSeason can be left over from another series, so it is clamped. With 3 seasons and
     * selectedSeason 5, index 2 is shown.
     */
    void showEpisodes(String name,ArrayList<Item> episodes){if(!authorized())return;watching=false;details=true;detailName=name;detailRows=episodes;reset();detailHeader();Item parent=detailItem!=null?detailItem:new Item(name,"Séries",null,"series");for(Item episode:episodes)if(episode!=parent)episode.parentSeries=parent;LinearLayout header=detailsTop(parent);header.addView(text(episodes.size()+" episódios",13,0xFFA9ADBC));if(parent.plot!=null&&!parent.plot.isEmpty()){TextView syn=text(parent.plot,14,0xFFA9ADBC);syn.setLineSpacing(dp(3),1f);header.addView(heading("Sinopse",17));header.addView(syn);}Button tog=button(favorites.contains(parent)?"✓  Na minha lista":"＋  Minha lista",()->{toggleFavorite(parent);showEpisodes(name,episodes);});header.addView(tog,margin(-1,dp(42),0,8,0,8));TreeMap<Integer,ArrayList<Item>> grouped=new TreeMap<>(SeasonPolicy::compare);for(Item episode:episodes)grouped.computeIfAbsent(episode.season,key->new ArrayList<>()).add(episode);if(grouped.isEmpty()){root.addView(header);root.addView(text("Nenhum episódio disponível.",16,0xFFA9ADBC));return;}Integer[] seasonKeys=grouped.keySet().toArray(new Integer[0]);String[] labels=new String[seasonKeys.length];for(int index=0;index<labels.length;index++)labels[index]=SeasonPolicy.label(seasonKeys[index]);final int seasonIndex=Math.max(0,Math.min(selectedSeason,seasonKeys.length-1));Button seasonButton=button(labels[seasonIndex]+"  ▾",()->premiumPicker("Temporadas","Escolha os episódios que deseja assistir",new ArrayList<>(Arrays.asList(labels)),null,selectedSeason,selected->{selectedSeason=selected;showEpisodes(name,episodes);}));header.addView(seasonButton,margin(-1,dp(46),0,6,0,8));if(grouped.get(seasonKeys[seasonIndex]).stream().anyMatch(this::downloadable))header.addView(button("↓ Baixar temporada",()->requestDownloads(grouped.get(seasonKeys[seasonIndex]))),margin(-1,dp(46),0,0,0,8));ListView list=new ListView(this);list.addHeaderView(header,null,false);list.setDivider(null);list.setVerticalScrollBarEnabled(false);root.addView(list,new LinearLayout.LayoutParams(-1,0,1));ArrayList<Item> eps=grouped.get(seasonKeys[seasonIndex]);eps.sort(Comparator.comparingInt(item->item.episode<0?Integer.MAX_VALUE:item.episode));list.setAdapter(new BaseAdapter(){public int getCount(){return eps.size();}public Object getItem(int i){return eps.get(i);}public long getItemId(int i){return i;}public View getView(int i,View recycled,ViewGroup parent){Item e=eps.get(i);LinearLayout row=horizontal();row.setPadding(0,dp(7),0,dp(7));ImageView art=new ImageView(MainActivity.this);art.setScaleType(ImageView.ScaleType.CENTER_CROP);art.setBackground(round(0xFF191C22,8));art.setClipToOutline(true);row.addView(art,new LinearLayout.LayoutParams(dp(108),dp(65)));artwork(art,e.art);LinearLayout col=vertical();col.setPadding(dp(9),0,dp(6),0);TextView badge=text(e.episode<0?"Episódio":"Episódio "+e.episode,11,0xFFFF6D0A);col.addView(badge);TextView title=heading(e.title,14);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);col.addView(title);String item=profileItemKey(e);TextView sub=null;if(savedWatched.contains(item)){sub=text("✓ Assistido",11,0xFFB0DEC3);col.addView(sub);}else if(savedProgress.containsKey(item)){sub=text("Retomar · "+OfflinePlaybackUi.clock(savedProgress.get(item)),11,0xFFFF6D0A);col.addView(sub);}row.addView(col,new LinearLayout.LayoutParams(0,-2,1));if(downloadable(e)){Button download=button("↓",()->requestDownloads(Collections.singletonList(e)));download.setContentDescription("Baixar episódio");download.setFocusable(false);row.addView(download,new LinearLayout.LayoutParams(dp(46),dp(48)));}TextView play=text("▶",17,0xFFF7F7FA);row.addView(play);return row;}});list.setOnItemClickListener((p,v,position,id)->{position-=list.getHeaderViewsCount();if(position>=0&&position<eps.size())play(eps.get(position));});}
    /**
     * The player is released before any screen is rebuilt. The episode list takes priority over
     * the movie details, which take priority over the catalog.
     */
    void backFromPlayer(){releasePlayer();if(detailRows!=null)showEpisodes(detailName,detailRows);else if(detailItem!=null&&detailItem.kind.equals("movie"))showMovie(detailItem,false);else showCatalog();}
    /**
     * The season rank comes first, and unknown episode numbers (-1) go last. indexOf matches by
     * identity because Item does not override equals. Returns null for the last episode or when
     * current is not in detailRows.
     */
    Item nextEpisode(Item current){if(detailRows==null)return null;ArrayList<Item> ordered=new ArrayList<>(detailRows);ordered.sort(Comparator.comparingInt((Item item)->SeasonPolicy.rank(item.season)).thenComparingInt(item->item.episode<0?Integer.MAX_VALUE:item.episode));int index=ordered.indexOf(current);return index>=0&&index+1<ordered.size()?ordered.get(index+1):null;}
    /**
     * The orientation is saved only on the transition into full screen, so repeated calls never
     * overwrite it with landscape.
     */
    void immersive(boolean on){if(on&&!fullScreen){previousOrientation=getRequestedOrientation();fullScreen=true;setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}else if(!on&&fullScreen){fullScreen=false;setRequestedOrientation(previousOrientation);}getWindow().getDecorView().setSystemUiVisibility(on?View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:0);}
    /**
     * PictureInPictureParams needs API 26.
     */
    boolean pipSupported(){return Build.VERSION.SDK_INT>=26&&getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);}
    boolean pipActive(){return Build.VERSION.SDK_INT>=26&&isInPictureInPictureMode();}
    /**
     * The overlay is hidden before the PiP window opens and restored if entry is refused or
     * throws. pipTransition stays set until onPictureInPictureModeChanged clears it.
     */
    boolean enterMiniPlayer(){if(!pipSupported()||!watching||player==null||!authorized()||!player.isPlaying()||pipActive())return false;try{pipTransition=true;if(pipOverlay!=null)pipOverlay.setVisibility(View.GONE);boolean entered=enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16,9)).build());if(!entered){pipTransition=false;if(pipOverlay!=null)pipOverlay.setVisibility(View.VISIBLE);}return entered;}catch(RuntimeException ignored){pipTransition=false;if(pipOverlay!=null)pipOverlay.setVisibility(View.VISIBLE);return false;}}
    /**
     * The mini player is skipped while casting is active or still loading.
     */
    @Override protected void onUserLeaveHint(){super.onUserLeaveHint();if(watching&&(directCast==null||(!directCast.active()&&!directCast.loading())))enterMiniPlayer();}
    /**
     * pipTransition is cleared on both entry and exit.
     */
    @Override public void onPictureInPictureModeChanged(boolean inPip,Configuration config){super.onPictureInPictureModeChanged(inPip,config);pipTransition=false;if(pipOverlay!=null)pipOverlay.setVisibility(inPip?View.GONE:View.VISIBLE);}
    /**
     * A user-started play resets the retry budget; reconnects call startPlayback directly and keep
     * counting.
     */
    void play(Item i){playbackAttempts=0;startPlayback(i);}
    /**
     * Only one reconnect can be pending. When it fires, it restarts only if the same player
     * instance and item are still active, so switching channels within the 1.2 s delay cancels it.
     */
    void schedulePlaybackReconnect(Item i,MediaPlayer active){if(!PlayerPerformance.canRetry("live".equals(i.kind),playbackAttempts,foreground,authorized())||playbackReconnect!=null)return;playbackAttempts++;playbackStatus.setText("Reconectando ao canal…");playbackReconnect=()->{playbackReconnect=null;if(!dead&&foreground&&authorized()&&watching&&player==active&&playing==i)startPlayback(i);};handler.postDelayed(playbackReconnect,1200L);}
    long offlinePlanEnd=0;
    /**
     * The grant needs a synced profile plus the account, profile and catalog identity; otherwise
     * nothing is written.
     */
    void renewOfflineGrant(){if(!authorized()||!profilesSynced||activeProfile==null||profileAccount==null||catalogIdentity==null)return;OfflineStore.grant(this,profileAccount,activeProfile,catalogIdentity,offlinePlanEnd);}
    /**
     * Live items are never downloadable. Downloads also require a recognized URL extension and API
     * 24 or higher.
     */
    boolean downloadable(Item item){return item!=null&&!"live".equals(item.kind)&&OfflineStore.extension(item.url)!=null&&Build.VERSION.SDK_INT>=24;}
    /**
     * Being an IOException, it is handled by the same catch blocks as network errors.
     */
    static class CatalogError extends IOException { final String safe; CatalogError(String safe){super(safe);this.safe=safe;} }
    /**
     * Compared with the value captured when a request starts; a mismatch means the result belongs
     * to an older catalog load.
     */
    volatile long catalogRun=0;
}

package br.com.velrotia.player;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

public class MainActivity extends FragmentActivity {

    volatile String accessToken;
    String accountUserId;
    JSONObject activeConfig;
    String activeProfile;
    TextView catalogCountText;
    String catalogIdentity;
    Future<?> catalogJob;
    ProgressBar catalogProgress;
    TextView catalogProgressText;
    Item detailItem;
    ArrayList<Item> detailRows;
    DirectCast directCast;
    volatile long leaseUntil;
    TextView playbackStatus;
    MediaPlayer player;
    String profileAccount;
    volatile String refreshToken;
    LinearLayout root;
    SeriesIndex seriesIndex;
    volatile String tenant;
    volatile long tokenExpiry;
    XC xc;
    final ArrayList<Future<?>> catalogTasks = new ArrayList<>();
    final Set<String> loadedKinds = new HashSet<>();
    final Map<String, TextView> loadLabels = new LinkedHashMap<>();
    final Set<String> finishedKinds = new HashSet<>();
    int totalKinds = 0;
    boolean catalogGate = false;
    int pendingKinds = 0;
    volatile long catalogRun = 0L;
    boolean forceCatalog = false;
    final ArrayList<String> catalogErrors = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<Item> catalog = new ArrayList<>();
    final ArrayList<Item> shown = new ArrayList<>();
    /**
     * Favorites and progress are keyed by object identity and refer to the exact Item instances
     * held in the catalog.
     */
    final Set<Item> favorites = Collections.newSetFromMap(new IdentityHashMap<>());
    String categoryValue = "";
    final Map<Item, Long> progress = new IdentityHashMap<>();
    int section = 0;
    boolean watching = false;
    boolean dead = false;
    long generation = 0L;
    String currentQuery = "";
    final ExecutorService authIo = Executors.newSingleThreadExecutor();
    // Bitmap cache bounded by allocated bytes (32 MiB).
    final LruCache<String, Bitmap> artCache = new LruCache<String, Bitmap>(33554432) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Entries are weighed by allocated bytes, so the 32 MiB bound tracks bitmap memory
            // rather than entry count.
            return bitmap.getAllocationByteCount();
        }
    };
    boolean heartbeatBusy = false;
    boolean authenticating = false;
    boolean foreground = false;
    boolean catalogLoading = false;
    long nextRecoveryAt = 0L;
    boolean catalogReadyPending = false;
    boolean restoreFromSystem = false;
    volatile long authGeneration = 0L;
    String catalogFailure = "";
    long seriesMetaRun = -1L;
    boolean seriesMetaReady = false;
    boolean seriesIndexApplied = false;
    final Map<ImageView, MobileArt> mobileDeferred = new LinkedHashMap<>();
    /**
     * Plays the queued next item only if playback is still allowed when the delay ends. The queued
     * item is consumed either way.
     */
    final Runnable mobileNext = () -> {
        Item next = mobileNextItem;
        mobileNextItem = null;
        if (next != null && watching && foreground && !pipActive() && authorized() && !mobileLocked
                && (directCast == null || !directCast.active())) {
            play(next);
        }
    };
    final Runnable mobileHide = () -> {
        if (watching && !seeking && !mobileLocked && mobileNextItem == null && player != null && player.isPlaying()) {
            mobileControls(false);
        }
    };

    static class Item {
        String art;
        String backdrop;
        String browseSearch;
        String duration;
        ArrayList<Item> episodes;
        String externalSeriesArt;
        String genre;
        String metadataSeriesId;
        String movieId;
        Item parentSeries;
        String plot;
        String rating;
        ArrayList<String> seriesAlternates;
        String seriesId;
        String sharedSeriesArt;
        String year;
        int categoryRank = Integer.MAX_VALUE;
        boolean externalCoverLoading = false;
        boolean sharedSeriesChecked = false;
        int coverState = 0;
        boolean coverDetailTried = false;
        boolean metadataLoaded = false;
        boolean metadataLoading = false;
        int season = -1;
        int episode = -1;
        String title;
        String group;
        String url;
        String kind;

        Item(String t, String g, String u, String k) {
            title = t;
            group = g;
            url = u;
            kind = k;
        }
    }

    static class XC { String base, user, pass; XC(String b,String u,String p){base=b;user=u;pass=p;} }

    static volatile CatalogMemory processCatalog;

    static final class CatalogMemory {
        final String identity, profile, query, category;
        final ArrayList<Item> items;
        final int section, position;
        CatalogMemory(String i,String p,ArrayList<Item> rows,int s,int pos,String q,String c){identity=i;profile=p;items=rows;section=s;position=pos;query=q;category=c;}
    }

    /**
     * Merges one catalog kind's result. Results from an older auth generation or catalog run, or
     * arriving after logout, are dropped. finishedKinds.add doubles as the duplicate check, so
     * each kind counts toward pendingKinds only once.
     */
    void acceptSection(long g, long run, String kind, ArrayList<Item> items, String error) {
        if (dead || g != authGeneration || run != catalogRun || accessToken==null || !finishedKinds.add(kind)) return;
        // A batch that would push the catalog past 1,000,000 items is rejected whole rather than
        // truncated, and is reported with the limit message.
        boolean ok = error==null && items!=null && catalog.size()+items.size()<=1000000;
        TextView label = loadLabels.get(kind);
        if(ok){catalog.addAll(items); loadedKinds.add(kind); if(label!=null){label.setText("Concluído · "+number(items.size())+" conteúdos"); label.setTextColor(0xFF80D4A5);}}
        else{String reason=error==null?"Limite de catálogo atingido.":error; catalogErrors.add(sectionLabel(kind)+": "+reason); if(label!=null){label.setText("Falha · "+reason); label.setTextColor(0xFFFF6D0A);}}
        // The counter is clamped at zero.
        pendingKinds=Math.max(0,pendingKinds-1);
        catalogLoading=pendingKinds>0;
        // Percent counts finished kinds, failures included. With 3 kinds and 2 finished, 2*100/3 =
        // 66.
        final int percent=totalKinds==0?0:finishedKinds.size()*100/totalKinds;
        if(catalogProgress!=null){catalogProgress.setIndeterminate(false);catalogProgress.setProgress(percent);}
        if(catalogProgressText!=null)catalogProgressText.setText(percent+"% · "+(totalKinds==3?"etapas finalizadas":"leitura finalizada"));
        if(catalogCountText!=null)catalogCountText.setText(number(catalog.size())+" conteúdos organizados");
        // Everything below runs once, when the last pending kind reports.
        if(catalogLoading)return;

        handler.removeCallbacks(catalogStallWatch);catalogJob=null;catalogTasks.clear();
        catalogFailure=TextUtils.join(" · ",catalogErrors);
        if(catalog.isEmpty()&&catalogFailure.isEmpty())catalogFailure="Nenhum conteúdo disponível.";
        // The in-process snapshot is replaced only after a load with no kind errors; any error
        // leaves the previous snapshot untouched.
        if(catalogFailure.isEmpty())processCatalog=new CatalogMemory(catalogIdentity,activeProfile,new ArrayList<>(catalog),section,0,currentQuery,categoryValue);
        // The catalog is only marked ready here. It is shown once the lease is valid, and renewal
        // success calls finishCatalogIfAuthorized again.
        catalogReadyPending=true;
        finishCatalogIfAuthorized();
    }

    /**
     * Shows a finished catalog once access is authorized. Without a valid lease it keeps
     * catalogReadyPending set and, in the foreground, starts recovery.
     */
    void finishCatalogIfAuthorized(){
        if(!catalogReadyPending)return;
        if(!authorized()){if(foreground)recoverSession();return;}
        catalogReadyPending=false;
        if(catalog.isEmpty()){catalogLoadFailed();return;}
            catalogGate=false;loadLabels.clear();catalogProgress=null;catalogProgressText=null;catalogCountText=null;
            if(seriesMetaReady&&seriesIndex!=null){XC context=seriesContext(activeConfig);if(context!=null)applySeriesIndex(context,authGeneration,catalogRun);}
            if(restoreFromSystem)restoreCatalogView();
            else if(activeProfile==null)showProfiles();
            else{restoreProfileItems(catalog);showCatalog();rememberNavigation();}
            if(activeConfig!=null&&seriesMetaRun!=catalogRun)enrichSeriesPosters(authGeneration,catalogRun);
    }

    AlertDialog accessDialog;
    TextView accessDialogMessage;

    void dismissAccessDialog() {
        if (accessDialog != null) {
            accessDialog.dismiss();
            accessDialog = null;
            accessDialogMessage = null;
        }
    }

    /**
     * Keeps a single non-cancelable access dialog. If one is already showing, only its message
     * changes, so repeated failures do not stack dialogs.
     */
    void blockAccess(String message) {
        if(!foreground || dead || isFinishing())return;
        if(accessDialog != null && accessDialog.isShowing()){
            if(accessDialogMessage != null)accessDialogMessage.setText(message);
            return;
        }
        LinearLayout body=vertical();
        body.setPadding(dp(20),dp(12),dp(20),dp(16));
        accessDialogMessage=text(message,15,0xFFA9ADBC);
        body.addView(accessDialogMessage);
        accessDialog=new AlertDialog.Builder(this).setTitle("Verificando acesso").setView(body).setCancelable(false)
            .setPositiveButton("Tentar novamente",null)
            .setNegativeButton("Sair da conta",null).create();
        // Click listeners are replaced after show so a tap does not auto-dismiss the dialog. It
        // stays until a successful renewal or logout calls dismissAccessDialog.
        accessDialog.setOnShowListener(d -> {
            // Retry clears the failure backoff so the reopen is not skipped.
            accessDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { nextRecoveryAt=0L; recoverSession(); });
            accessDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> logoutManaged(""));
        });
        accessDialog.show();
    }
    void protectExpiredAccess(){
        if(player!=null||(directCast!=null&&directCast.active())){
            releasePlayer();
            if(playbackStatus!=null)playbackStatus.setText("Aguardando validação do acesso.");
        }
        if(foreground)blockAccess("Reconectando sua sessão sem baixar o catálogo novamente…");
    }

    // Refreshes the token when it is about to expire, then renews (or reopens) the access lease.
    void renewInPlace(boolean reopen){
        // At most one renewal runs at a time. heartbeatBusy is cleared in the posted result.
        if(dead||authenticating||heartbeatBusy||accessToken==null||tenant==null||accountUserId==null)return;
        // A reopen is skipped while the backoff set after a failure is still running.
        if(reopen&&SystemClock.elapsedRealtime()<nextRecoveryAt)return;
        heartbeatBusy=true;
        // Session state is captured here so the worker never reads fields that change meanwhile. g
        // ties the posted result to this session.
        final long g=authGeneration, expected=tokenExpiry;
        final String company=tenant,oldIdentity=catalogIdentity,expectedUser=accountUserId;
        String initialAccess=accessToken,initialRefresh=refreshToken;
        authIo.execute(()->{
            String nextAccess=initialAccess,nextRefresh=initialRefresh;long nextExpiry=expected;
            boolean refreshFailed=false;
            try{
                // Refreshes when under 60 s of token life remains. With expiry at 1,000,000 ms and
                // now at 950,000 ms, 1,010,000 >= 1,000,000, so it refreshes.
                if(SystemClock.elapsedRealtime()+60_000>=nextExpiry){
                    // refreshFailed stays true only if the refresh step itself throws. This lets
                    // the failure path tell a rejected refresh apart from a failed heartbeat or
                    // open.
                    refreshFailed=true;
                    JSONObject fresh=refreshSession(nextRefresh,g);
                    String user=fresh.getJSONObject("user").getString("id");
                    // A refresh that returns a different user is treated as 401, so the session
                    // never switches to another account.
                    if(!expectedUser.equals(user))throw new ApiError(401);
                    nextAccess=fresh.getString("access_token");
                    String newRefresh=fresh.getString("refresh_token");
                    // expires_in is in seconds and defaults to 3600.
                    nextRefresh=newRefresh;nextExpiry=SystemClock.elapsedRealtime()+fresh.optLong("expires_in",3600)*1000L;
                    refreshFailed=false;
                }
                JSONObject result;
                boolean didOpen=reopen;
                if(reopen)result=managed("open",nextAccess,company);
                else try{result=managed("heartbeat",nextAccess,company);}
                catch(ApiError e){if(e.status!=403&&e.status!=401)throw e;result=managed("open",nextAccess,company);didOpen=true;}
                JSONObject cfg=didOpen?result.getJSONObject("source"):null;
                final JSONObject finalConfig=cfg;
                String identity=cfg==null?oldIdentity:cacheIdentity(company,expectedUser,cfg);
                // When the opened source yields a different identity, cached catalogs are pruned
                // and durable snapshots cleared against the new identity before the result is
                // applied.
                if(cfg!=null&&!Objects.equals(oldIdentity,identity)){pruneCatalogCache(identity,g,false);clearDurableSnapshots(identity);}
                // lease_seconds defaults to 120, so a missing value gives a two-minute lease.
                String finalAccess=nextAccess,finalRefresh=nextRefresh,finalIdentity=identity;long finalExpiry=nextExpiry,finalLease=SystemClock.elapsedRealtime()+result.optLong("lease_seconds",120)*1000L;
                // Results from a logged-out or replaced session are dropped. If the source
                // identity changed, resume state and the in-memory snapshot are cleared and the
                // catalog reloads for the new source instead of reusing the old one.
                handler.post(()->{if(dead||g!=authGeneration)return;heartbeatBusy=false;accessToken=finalAccess;refreshToken=finalRefresh;tokenExpiry=finalExpiry;leaseUntil=finalLease;nextRecoveryAt=0L;dismissAccessDialog();if(finalConfig!=null&&!Objects.equals(catalogIdentity,finalIdentity)){processCatalog=null;getSharedPreferences("lt_resume_v1",MODE_PRIVATE).edit().clear().apply();releasePlayer();saveProfileState();activeConfig=finalConfig;catalogIdentity=finalIdentity;forceCatalog=false;loadManaged(finalConfig,g);return;}
                    if(finalConfig!=null)activeConfig=finalConfig;
                    renewOfflineGrant();
                    finishCatalogIfAuthorized();
                    if(seriesMetaReady&&seriesIndex!=null&&!catalogGate&&!catalogLoading&&!seriesIndexApplied){XC context=m3uMetadataContext(activeConfig);if(context!=null)applySeriesIndex(context,g,catalogRun);}
                    if(watching&&player==null&&playbackStatus!=null)playbackStatus.setText("Acesso restaurado. Toque em reproduzir para continuar.");
                });
            }catch(Exception failure){
                boolean denied=failure instanceof ApiError&&(((ApiError)failure).status==401||((ApiError)failure).status==403);
                boolean invalidSession=refreshFailed&&failure instanceof ApiError&&(((ApiError)failure).status==400||((ApiError)failure).status==401);
                // Tokens from a successful refresh are kept even when the following heartbeat or
                // open fails, so the rotated refresh token is not lost.
                String latestAccess=nextAccess,latestRefresh=nextRefresh;long latestExpiry=nextExpiry;
                handler.post(()->{
                    if(dead||g!=authGeneration)return;heartbeatBusy=false;accessToken=latestAccess;refreshToken=latestRefresh;tokenExpiry=latestExpiry;
                    // Any failure starts a 30 s backoff before the next reopen.
                    nextRecoveryAt=SystemClock.elapsedRealtime()+30_000;
                    if(invalidSession){
                        // The stored session may hold a newer refresh token than the one just
                        // rejected. If so, recovery restarts at once with it; otherwise access is
                        // revoked and the user is asked to retry.
                        String latest=readSession();
                        if(latest!=null&&!latest.equals(latestRefresh)){refreshToken=latest;tokenExpiry=0L;leaseUntil=0L;nextRecoveryAt=0L;if(foreground)recoverSession();}
                        else{leaseUntil=0L;OfflineStore.revoke(MainActivity.this);blockAccess("Não foi possível renovar o acesso. Tente novamente ou entre outra vez se necessário.");}
                        return;
                    }
                    // Only 401 and 403 revoke the lease and offline grant. Network errors keep the
                    // current lease, and playback is stopped only once that lease has lapsed.
                    if(denied){leaseUntil=0L;OfflineStore.revoke(MainActivity.this);}if(!authorized()){protectExpiredAccess();if(foreground)blockAccess(denied?"Acesso indisponível. Confira seu plano ou limite de sessões com o suporte.":"Sem conexão. Seu catálogo continua salvo nesta sessão. Tente novamente.");}
                });
            }
        });
    }

    /**
     * Access needs both a token and an unexpired lease. elapsedRealtime keeps the lease check
     * unaffected by wall-clock changes.
     */
    boolean authorized(){return accessToken!=null&&SystemClock.elapsedRealtime()<leaseUntil;}

    /**
     * With a live session, reopens the lease in place. Otherwise it re-authenticates from the
     * stored refresh token, falling back to the in-memory one, and logs out if neither exists.
     */
    void recoverSession(){
        if(authenticating||dead)return;
        if(accessToken!=null&&tenant!=null&&accountUserId!=null){
            if(!authorized())protectExpiredAccess();
            renewInPlace(true);
            return;
        }
        String saved=readSession();if(saved==null)saved=refreshToken;if(saved==null){logoutManaged("Entre novamente.");return;}authenticate(null,saved,true);
    }

    void logoutManaged(String message){
        OfflineStore.revoke(this);processCatalog=null;
        getSharedPreferences("lt_resume_v1",MODE_PRIVATE).edit().clear().apply();
        clearRestoreState();
        dismissAccessDialog();
        // Token and tenant are captured before they are cleared, so the close call can still be
        // sent.
        final String t=accessToken,c=tenant;
        accountUserId=null;nextRecoveryAt=0L;
        // Incrementing authGeneration makes every in-flight result posted with the old generation
        // return without effect.
        authGeneration++;generation++;clearDurableSnapshots(null);authenticating=false;accessToken=null;refreshToken=null;tenant=null;leaseUntil=0;heartbeatBusy=false;catalogLoading=false;activeConfig=null;catalogFailure="";cancelCatalog();clearCatalogCache();forgetSession();handler.removeCallbacks(heartbeat);handler.removeCallbacks(watchdog);releasePlayer();clearProfileMemory();catalog.clear();clearMobileCategoryIndex();shown.clear();favorites.clear();progress.clear();xc=null;detailRows=null;detailItem=null;artCache.evictAll();clearArtQueue();
        // close runs on authIo and its failure is ignored. Logout does not wait for it.
        if(t!=null&&c!=null&&!dead)authIo.execute(()->{try{managed("close",t,c);}catch(Exception ignored){}});
        showLogin(message);
    }

    static class ApiError extends IOException {
        final int status;
        ApiError(int status){super("HTTP "+status);this.status=status;}
    }

    int dp(int v) {
        // Rounds to the nearest pixel. For example, 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    LinearLayout.LayoutParams margin(int w, int h, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return p;
    }

    TextView text(String value, int size, int color) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setFontFeatureSettings("kern");
        t.setPadding(dp(4), dp(5), dp(4), dp(5));
        return t;
    }

    TextView heading(String value, int size) {
        TextView t = text(value, size, 0xFFF7F7FA);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setLetterSpacing(-0.025f);
        return t;
    }

    Button button(String value, Runnable action) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(value);
        b.setTextSize(13);
        b.setTextColor(0xFFF7F7FA);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), round(0xFF191C22, 12), null));
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(14), dp(5), dp(14), dp(5));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    Button primary(String value, Runnable action) {
        Button b = button(value, action);
        b.setTextColor(0xFF08090B);
        b.setTextSize(15);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), round(0xFFF7F7FA, 13), null));
        return b;
    }

    EditText field(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setTextColor(0xFFF7F7FA);
        e.setHintTextColor(0xFFA9ADBC);
        e.setTextSize(15);
        e.setPadding(dp(17), 0, dp(17), 0);
        GradientDrawable g = round(0xFF191C22, 13);
        g.setStroke(dp(1), 0xFF303341);
        e.setBackground(g);
        return e;
    }

    LinearLayout vertical() {
        LinearLayout x = new LinearLayout(this);
        x.setOrientation(LinearLayout.VERTICAL);
        x.setBackgroundColor(0xFF08090B);
        return x;
    }

    LinearLayout horizontal() {
        LinearLayout x = new LinearLayout(this);
        x.setOrientation(LinearLayout.HORIZONTAL);
        x.setGravity(Gravity.CENTER_VERTICAL);
        return x;
    }

    /**
     * Pending mobile callbacks and deferred artwork are cancelled before the content view is
     * replaced, so they cannot act on views from the previous screen.
     */
    void reset() {
        handler.removeCallbacks(mobileNext);
        handler.removeCallbacks(mobileHide);
        handler.removeCallbacks(mobileArtworkTask);
        mobileDeferred.clear();
        root = vertical();
        root.setPadding(dp(16), dp(8), dp(16), 0);
        root.setGravity(Gravity.NO_GRAVITY);
        getWindow().setStatusBarColor(0xFF08090B);
        getWindow().setNavigationBarColor(0xFF08090B);
        getWindow().getDecorView().setSystemUiVisibility(0);
        setContentView(root);
    }

    SharedPreferences profilePrefs() { return getSharedPreferences("lt_viewer_profiles_v1", MODE_PRIVATE); }
    /**
     * Profile keys are scoped per account. Account "a" with key "x" gives "a:x".
     */
    String profileStorage(String local) { return profileAccount + ":" + local; }

}

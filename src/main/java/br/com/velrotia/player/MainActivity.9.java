package br.com.velrotia.player;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    LinearLayout root;
    LinearLayout navBar;
    TextView screenHeading;
    ScrollView homeScroll;
    LinearLayout homeRows;
    ArrayList<Item> detailRows;
    JSONObject activeConfig;
    boolean catalogGate = false;
    /**
     * volatile, so that a value written on one thread is seen by others.
     */
    volatile long catalogRun = 0;
    boolean forceCatalog = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    TextView status;
    GridView list;
    Button catalogRetry;
    Button filterButton;
    EditText search;
    final ArrayList<Item> catalog = new ArrayList<>();
    final ArrayList<Item> shown = new ArrayList<>();
    /**
     * Membership is by object identity. Item objects created by a reload are not favorites until
     * matched again through savedFavorites keys.
     */
    final Set<Item> favorites = Collections.newSetFromMap(new IdentityHashMap<Item, Boolean>());
    String categoryValue = "";
    boolean details = false;
    Item detailItem;
    boolean choosingProfile = false;
    String activeProfile;
    final Set<String> savedFavorites = new HashSet<>();
    int section = 0;
    boolean watching = false;
    String currentQuery = "";
    int columns = 3;
    /**
     * Both threads and the queue are bounded. Once 4 tasks run and 128 wait, a new submission
     * throws RejectedExecutionException.
     */
    final ThreadPoolExecutor artIo = new ThreadPoolExecutor(4, 4, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(128), new ThreadPoolExecutor.AbortPolicy());
    boolean catalogLoading = false;
    volatile long authGeneration = 0;
    final Map<Integer, MobileCategoryIndex<Item>> mobileCategories = new HashMap<>();
    /**
     * -1 means no index has been built yet.
     */
    long mobileCategoriesRun = -1;
    int mobileCategoriesSize = -1;
    int catalogPage = 0;
    boolean catalogGrid = false;

    static class Item {
        String title;
        String group;
        String url;
        String kind;
        String duration;
        String plot;
        String genre;
        String rating;
        String year;
        String metadataSeriesId;
        int categoryRank = Integer.MAX_VALUE;
        boolean externalCoverLoading = false;
        boolean sharedSeriesChecked = false;
        String sharedSeriesArt;
        int coverState = 0;
        boolean coverDetailTried = false;
        boolean metadataLoaded = false;
        boolean metadataLoading = false;
        Item(String t, String g, String u, String k){
            title=t; group=g; url=u; kind=k;
        }
        String art;
        String externalSeriesArt;
        String backdrop;
        String movieId;
        String seriesId;
        String browseSearch;
        Item parentSeries;
        ArrayList<Item> episodes;
        ArrayList<String> seriesAlternates;
        /**
         * -1 means no season or episode number.
         */
        int season = -1;
        int episode = -1;
    }

    /**
     * This runs 250 ms after typing, so it rechecks that the catalog screen is still active before
     * refreshing.
     */
    final Runnable filterTask = () -> {
        if (!watching && !details && !dead && authorized()) refresh();
    };
    final Map<String, ArrayList<ArtWaiter>> artPending = new HashMap<>();
    final Map<String, Long> artFailures = new HashMap<>();
    final Map<ImageView, Item> boundSeries = new WeakHashMap<>();
    final Map<ImageView, String> boundSeriesCover = new WeakHashMap<>();
    /**
     * This pool has the same 4 threads, but the queue holds only 64 before submissions are
     * rejected.
     */
    final ThreadPoolExecutor seriesArtIo = new ThreadPoolExecutor(4, 4, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64), new ThreadPoolExecutor.AbortPolicy());
    final Map<ImageView, MobileArt> mobileDeferred = new LinkedHashMap<>();

    void header(){
        LinearLayout bar = horizontal();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.live_team_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(logo, new LinearLayout.LayoutParams(dp(83), dp(46)));
        View spacer = new View(this);
        bar.addView(spacer, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button downloads = button("↓", this::launchOffline);
        downloads.setContentDescription("Meus downloads");
        bar.addView(downloads, margin(dp(44), dp(38), 0, 0, 6, 0));
        Button account = button(profileName() + "  ▾", () -> {
            ArrayList<String> choices = new ArrayList<>(Arrays.asList("Trocar perfil",
                    "Gerenciar perfis", "Minha lista", "Outros conteúdos",
                    "Atualizar catálogo", "Sair da conta", "Fechar aplicativo",
                    "Diagnóstico das capas", "Ordem das categorias"));
            premiumPicker("Sua conta", "Personalize sua experiência", choices, null, -1, n -> {
                // These indices follow the order of the choices list above. "Minha lista" (2)
                // opens section 4 and "Outros conteúdos" (3) opens section 5, so reordering the
                // list means updating this mapping.
                if (n == 8) chooseCategoryOrder();
                else if (n == 7) showCoverDiagnostics();
                else if (n == 6) closeApplication();
                else if (n == 5) logoutManaged("");
                else if (n == 0 || n == 1) { showProfiles(); syncProfiles(true); }
                else if (n == 4) { if (activeConfig!=null && authorized() && !catalogLoading){ forceCatalog=true; loadManaged(activeConfig, authGeneration); } }
                else navigate(n == 2 ? 4 : 5);
            });
        });
        bar.addView(account, new LinearLayout.LayoutParams(-2, dp(38)));
        root.addView(bar, margin(-1, dp(52), 0, 0, 0, 4));
    }

    boolean categoriesAlphabetical() {
        return getSharedPreferences("lt_display_options",MODE_PRIVATE).getBoolean("categories_az", false);
    }

    MobileCategoryIndex<Item> categoryIndex() {
        // The cached indexes are dropped whenever the catalog run or the catalog size changes, so
        // a reload never shows stale categories.
        if (mobileCategoriesRun != catalogRun || mobileCategoriesSize != catalog.size()) {
            mobileCategories.clear(); mobileCategoriesRun = catalogRun; mobileCategoriesSize = catalog.size();
        }
        // The favorites section is rebuilt on every call because toggling a favorite changes it
        // without changing the run or size.
        if (section == 4) return new MobileCategoryIndex<>(favorites, x -> x.group, x -> x.categoryRank);
        MobileCategoryIndex<Item> result = mobileCategories.get(section);
        if (result == null) { result = new MobileCategoryIndex<>(browseSource(), x -> x.group, x -> x.categoryRank); mobileCategories.put(section, result); }
        return result;
    }

    List<String> orderedCategoryNames(Collection<Item> source) {
        return categoryIndex().names(categoriesAlphabetical());
    }

    /**
     * A size of -1 never equals catalog.size(), so the next categoryIndex() call always rebuilds.
     */
    void clearMobileCategoryIndex() { mobileCategories.clear(); mobileCategoriesRun = -1; mobileCategoriesSize = -1; }

    void chooseCategoryOrder() {
        ArrayList<String> options = new ArrayList<>(Arrays.asList("Ordem padrão da lista", "Ordem alfabética (A–Z)"));
        premiumPicker("Ordem das categorias", "Escolha como organizar as categorias", options, null,
                categoriesAlphabetical() ? 1 : 0, n -> {
                    // The index cache is not cleared because names() takes the alphabetical flag
                    // on every call.
                    getSharedPreferences("lt_display_options", MODE_PRIVATE).edit().putBoolean("categories_az", n == 1).apply();
                    catalogPage = 0; refresh();
                });
    }

    void navigate(int next) {
        // The search field is cleared before removeCallbacks because setText("") fires the
        // TextWatcher, which posts filterTask again. Cancelling afterwards drops that stray
        // refresh, so navigation leaves no pending one.
        mobileDeferred.clear(); catalogPage = 0; catalogGrid = false; section = next; categoryValue = ""; currentQuery=""; if(search!=null)search.setText(""); handler.removeCallbacks(filterTask); updateCategories(); refresh(); if(homeScroll!=null)homeScroll.scrollTo(0,0);
    }

    void drawNav(){
        navBar.removeAllViews(); String[] labels={"Início","Ao vivo","Filmes","Séries","Perfil"};
        // Cell 4 is the profile hub, not section 4 (favorites), so it is never shown as selected.
        for(int i=0;i<labels.length;i++){ final int n=i; boolean selected=section==i&&i!=4; LinearLayout cell=vertical(); cell.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), round(selected?0xFF211E26:0xFF08090B,14),null)); cell.setGravity(Gravity.CENTER); int color=selected?0xFFFF6D0A:0xFFA9ADBC;
            if(i==4){ TextView avatar=heading(MobileSixPolicy.initials(profileName()),14); avatar.setGravity(Gravity.CENTER); avatar.setBackground(round(0xFF33251D,20)); cell.addView(avatar,new LinearLayout.LayoutParams(dp(26),dp(26))); }
            else { View ic=new LineIcon(i,color); cell.addView(ic,new LinearLayout.LayoutParams(dp(23),dp(23))); }
            TextView label=text(labels[i],10,color); label.setPadding(0,dp(4),0,0); label.setGravity(Gravity.CENTER); cell.addView(label); cell.setContentDescription(labels[i]); cell.setFocusable(true); cell.setSelected(selected); cell.setOnClickListener(v->{ if(n==4) mobileProfileHub(); else navigate(n); }); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(63),1); p.setMargins(dp(2),dp(4),dp(2),dp(5)); navBar.addView(cell,p); }
    }
    void showCatalog(){
        // An unauthorized session or missing profile leaves early, before the current screen is
        // reset.
        if(!authorized()){recoverSession(); return;} if(activeProfile==null){showProfiles();return;} choosingProfile=false; watching=false; details=false; detailRows=null; detailItem=null; renewOfflineGrant(); rebindWatch(); restoreCloudEpisodes(); scheduleWatchSync(); reset(); header();
        // The saved query is restored before the TextWatcher is attached on a later line, so
        // rebuilding the screen does not schedule an extra filter pass.
        screenHeading=heading("",25); root.addView(screenHeading); LinearLayout filters=horizontal(); search=field("Buscar no catálogo",InputType.TYPE_CLASS_TEXT); search.setText(currentQuery); filters.addView(search,new LinearLayout.LayoutParams(0,dp(45),1));
        filterButton=button("Categorias", this::chooseCategory); filters.addView(filterButton, margin(-2,dp(45),8,0,0,0)); root.addView(filters,margin(-1,-2,0,4,0,6));
        status=text("",12,0xFFA9ADBC); root.addView(status); catalogRetry=button("Atualizar catálogo", ()->{ if(activeConfig!=null&&authorized()&&!catalogLoading){forceCatalog=true; loadManaged(activeConfig,authGeneration);} }); catalogRetry.setVisibility(View.GONE); root.addView(catalogRetry,margin(-1,dp(44),0,4,0,8));
        homeScroll=new ScrollView(this); homeScroll.setVerticalScrollBarEnabled(false); homeScroll.setOnScrollChangeListener((v,x,y,ox,oy)->scheduleMobileArtwork()); homeRows=vertical(); homeScroll.addView(homeRows); root.addView(homeScroll,new LinearLayout.LayoutParams(-1,0,1));
        // The index is bounds-checked because shown may change between layout and the click. A
        // long press refreshes so the favorites section updates at once.
        list=new GridView(this); columns=MobileSixPolicy.columns(getResources().getConfiguration().screenWidthDp); list.setNumColumns(columns); list.setVerticalSpacing(dp(12)); list.setHorizontalSpacing(dp(10)); list.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); list.setVerticalScrollBarEnabled(false); list.setOnItemClickListener((p,v,idx,id)->{if(idx>=0&&idx<shown.size())open(shown.get(idx));}); list.setOnItemLongClickListener((p,v,idx,id)->{if(idx>=0&&idx<shown.size())toggleFavorite(shown.get(idx)); refresh(); return true;}); root.addView(list,new LinearLayout.LayoutParams(-1,0,1));
        View line=new View(this); line.setBackgroundColor(0xFF24262B); root.addView(line,new LinearLayout.LayoutParams(-1,dp(1))); navBar=horizontal(); root.addView(navBar,new LinearLayout.LayoutParams(-1,dp(72)));
        // Each keystroke cancels the pending filterTask, so only the last edit within 250 ms
        // refreshes the list.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ currentQuery=s.toString(); handler.removeCallbacks(filterTask); handler.postDelayed(filterTask,250);} public void afterTextChanged(Editable e){}});
        updateCategories(); refresh();
    }
    /**
     * Sections are 0 all, 1 live, 2 movie, 3 series, 4 favorites and 5 other. kind must be
     * non-null for sections 1–3 and 5.
     */
    boolean matchesSection(Item x){ return section==0||(section==1&&x.kind.equals("live"))||(section==2&&x.kind.equals("movie"))||(section==3&&x.kind.equals("series"))||(section==4&&favorites.contains(x))||(section==5&&x.kind.equals("other")); }
    /**
     * When add() returns false the item was already present, so this call removes it instead. The
     * queued value 1 or 0 is the new state.
     */
    void toggleFavorite(Item item){ if(activeProfile==null)return; String key=profileItemKey(item); if(!favorites.add(item)){favorites.remove(item);savedFavorites.remove(key);} else savedFavorites.add(key); queueWatch("favorite",key,savedFavorites.contains(key)?1:0); saveProfileState(); Toast.makeText(this,favorites.contains(item)?"Adicionado à minha lista":"Removido da minha lista",Toast.LENGTH_SHORT).show(); }

    void updateCategories(){ if(filterButton!=null) filterButton.setText("Categorias  ▾"); }

    void chooseCategory(){
        if(!authorized()||catalogGate||watching||details)return;
        MobileCategoryIndex<Item> index=categoryIndex();
        ArrayList<String> names=new ArrayList<>(); names.add("Todas as categorias"); names.addAll(index.names(categoriesAlphabetical()));
        // The counts are copied so the "all categories" total is added without touching the
        // index's own map. A category literally named "Todas as categorias" would show the total
        // instead of its own count.
        Map<String,Integer> counts=new HashMap<>(index.counts); counts.put(names.get(0), index.total);
        int selectedSection=section; long run=catalogRun; String profile=activeProfile;
        // No category selected, or one missing from the list (indexOf gives -1), both preselect
        // row 0.
        premiumPicker("Categorias","Encontre sua próxima escolha",names,counts,categoryValue.isEmpty()?0:Math.max(0,names.indexOf(categoryValue)),n->{
            // The choice is dropped if the section, catalog run or profile changed while the
            // dialog was open, so it never filters a different list.
            if(!authorized()||section!=selectedSection||run!=catalogRun||!Objects.equals(profile,activeProfile))return;
            categoryValue=n==0?"":names.get(n); catalogGrid=true; updateCategories(); refresh();
        });
    }

    interface Choice { void select(int choice); }

    void premiumPicker(String title, String subtitle, ArrayList<String> names, Map<String,Integer> counts, int selected, Choice callback){
        Dialog dialog=new Dialog(this); LinearLayout body=vertical(); body.setBackground(round(0xFF141720,24)); body.setPadding(dp(18),dp(13),dp(18),dp(18));
        LinearLayout header=horizontal(); TextView h=heading(title,24); header.addView(h,new LinearLayout.LayoutParams(0,-2,1)); Button close=button("✕", dialog::dismiss); header.addView(close,new LinearLayout.LayoutParams(dp(42),dp(42))); body.addView(header);
        body.addView(text(subtitle,13,0xFFA9ADBC)); EditText filter=field("Buscar "+title.toLowerCase(Locale.ROOT),InputType.TYPE_CLASS_TEXT); body.addView(filter,margin(-1,dp(48),0,9,0,10));
        ListView choices=new ListView(this); choices.setDivider(null); choices.setVerticalScrollBarEnabled(false); body.addView(choices,new LinearLayout.LayoutParams(-1,0,1));
        // Names are normalized once with seriesKey, so the typed filter and the names compare
        // under the same normalization.
        ArrayList<Integer> visible=new ArrayList<>(); ArrayList<String> searchKeys=new ArrayList<>(names.size()); for(String name:names)searchKeys.add(seriesKey(name));
        BaseAdapter adapter=new BaseAdapter(){public int getCount(){return visible.size();} public Object getItem(int i){return names.get(visible.get(i));} public long getItemId(int i){return visible.get(i);} public View getView(int i,View old,ViewGroup parent){int n=visible.get(i); boolean active=n==selected; LinearLayout row=horizontal(); row.setPadding(dp(12),dp(11),dp(12),dp(11)); row.setBackground(round(active?0xFF343142:0xFF1C202B,12)); LinearLayout col=vertical(); col.setBackgroundColor(0); TextView label=text(names.get(n),15,0xFFF7F7FA); label.setPadding(0,0,0,0); col.addView(label); if(counts!=null&&counts.containsKey(names.get(n)))col.addView(text(number(counts.get(names.get(n)))+" conteúdos",11,0xFFA9ADBC)); row.addView(col,new LinearLayout.LayoutParams(0,-2,1)); row.addView(text(active?"✓":"›",18,active?0xFFFF6D0A:0xFFA9ADBC)); LinearLayout wrap=vertical(); wrap.setBackgroundColor(0); wrap.addView(row,margin(-1,-2,0,0,0,7)); return wrap;}};
        Runnable update=()->{String q=seriesKey(filter.getText().toString()); visible.clear(); for(int i=0;i<names.size();i++){ if(q.isEmpty()||searchKeys.get(i).contains(q))visible.add(i); } adapter.notifyDataSetChanged();};
        choices.setAdapter(adapter); update.run(); filter.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){update.run();} public void afterTextChanged(Editable e){}});
        // The callback gets the index into names, not the filtered row position. With filter text,
        // row 0 may map to name 5.
        choices.setOnItemClickListener((p,v,n,id)->{int choice=visible.get(n); dialog.dismiss(); callback.select(choice);});
        // The height is min(650dp, 82% of the screen). For example, 2000 px tall gives 1640 px,
        // capped at dp(650).
        dialog.setContentView(body); Window w=dialog.getWindow(); if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setGravity(Gravity.BOTTOM); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);} body.setFocusableInTouchMode(true); body.requestFocus(); dialog.show(); if(w!=null)w.setLayout(-1,Math.min(dp(650),getResources().getDisplayMetrics().heightPixels*82/100));
    }

    static String artUrl(String candidate, String base){
        // A blank value or the literal text "null" counts as no artwork.
        if(candidate==null||candidate.trim().isEmpty()||candidate.equalsIgnoreCase("null"))return null;
        try{
            // HTML-escaped ampersands are unescaped before the URL is parsed.
            String value=candidate.trim().replace("&amp;","&");
            if(value.startsWith("http://")||value.startsWith("https://"))return valid(value).toExternalForm();
            // A relative value is resolved against base. Any parse or validation exception yields
            // null.
            return valid(base==null?value:new URL(new URL(base),value).toExternalForm()).toExternalForm();
        }catch(Exception e){ return null; }
    }

    static InputStream imageConnection(String url) throws Exception {
        URL u=valid(url);
        // Redirects are followed by hand so that an https source is never downgraded to http.
        for(int n=0;n<=4;n++){
            HttpURLConnection c=(HttpURLConnection)u.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept","image/*");
            c.setRequestProperty("User-Agent","LIVE TEAM Player Android");
            int code;
            // If no status code can be read, the connection is released before the error is
            // rethrown.
            try { code=c.getResponseCode(); } catch(Exception e){ c.disconnect(); throw e; }
            if(code==301||code==302||code==303||code==307||code==308){
                String destination=c.getHeaderField("Location");
                c.disconnect();
                // The loop makes at most five requests, n = 0..4. A redirect on the fifth (n == 4)
                // fails instead of being followed, so at most four redirects are honoured.
                if(destination==null||n==4) throw new IOException();
                URL next=valid(new URL(u,destination).toExternalForm());
                // A redirect from https to any other scheme is refused. Going from http to https
                // is still allowed.
                if(u.getProtocol().equals("https") && !next.getProtocol().equals("https")) throw new IOException();
                u=next;
                continue;
            }
            // A declared length above 5,000,000 bytes is rejected. An unknown length (-1) passes
            // this check.
            if(code<200||code>=300||c.getContentLength()>5_000_000){c.disconnect();throw new IOException();}
            try {
                // Closing the returned stream also disconnects. Callers must close it, or the
                // connection stays open.
                return new FilterInputStream(c.getInputStream()){ public void close()throws IOException{ try{super.close();}finally{c.disconnect();} } };
            } catch(Exception e){ c.disconnect(); throw e; }
        }
        throw new IOException();
    }

    /**
     * Only waiting tasks are removed. Tasks already running finish, but their pending waiters have
     * been cleared.
     */
    void clearArtQueue(){ boundSeries.clear(); boundSeriesCover.clear(); artPending.clear(); artFailures.clear(); artIo.getQueue().clear(); seriesArtIo.getQueue().clear(); }

    void artwork(ImageView image,String candidate){ drawArtwork(image,Collections.singletonList(candidate),false); }
}

package br.com.velrotia.player;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    /**
     * All fields are read and written on the main thread. The executors only perform network calls
     * and post results back here.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<Item> catalog = new ArrayList<>();
    /**
     * Identity-based, so two Items with identical fields are separate entries. After the catalog
     * is reloaded, old entries never match the new objects and must be rebuilt from the
     * string-keyed saved sets.
     */
    final Set<Item> favorites = Collections.newSetFromMap(new IdentityHashMap<>());
    final Map<Item, Long> progress = new IdentityHashMap<>();
    final ArrayList<ViewerProfile> profiles = new ArrayList<>();
    final Set<String> savedFavorites = new HashSet<>();
    /**
     * Insertion order is kept, and readWatchRow removes a key before re-putting it, so the most
     * recently updated progress is last.
     */
    final LinkedHashMap<String, Long> savedProgress = new LinkedHashMap<>();
    final Set<String> savedWatched = new HashSet<>();
    final LinkedHashMap<String, Long> mobileDurations = new LinkedHashMap<>();
    final Map<String, String> episodeParents = new HashMap<>();
    LinearLayout root;
    XC xc;
    ArrayList<Item> detailRows;
    String profileAccount;
    String activeProfile;
    boolean catalogGate = false;
    boolean catalogLoading = false;
    boolean restoreFromSystem = false;
    boolean details = false;
    boolean choosingProfile = false;
    boolean profilesSynced = false;
    boolean profilesBusy = false;
    long profilesRevision = 0;
    boolean watching = false;
    boolean dead = false;
    boolean offlineScreenOpen = false;

    /**
     * A single thread runs profile RPCs one at a time. Watch sync has its own thread, so it never
     * waits behind them.
     */
    final ExecutorService authIo = Executors.newSingleThreadExecutor();
    volatile String accessToken;
    volatile String tenant;
    /**
     * Incremented on auth changes elsewhere. Callbacks compare it against the value they captured
     * to drop stale results.
     */
    volatile long authGeneration = 0L;

    final ExecutorService watchIo = Executors.newSingleThreadExecutor();
    boolean watchSyncBusy = false;
    boolean watchRebind = false;
    final Runnable watchSyncTask = () -> syncWatch();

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

        Item(String title, String group, String url, String kind) {
            this.title = title;
            this.group = group;
            this.url = url;
            this.kind = kind;
        }
    }

    static class ViewerProfile {
        final String id;
        String name;
        int color;

        ViewerProfile(String id, String name, int color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }
    }

    void clearProfileMemory() {
        mobileDurations.clear();
        episodeParents.clear();
        profilesSynced = false;
        profilesBusy = false;
        profilesRevision = 0;
        activeProfile = null;
        profileAccount = null;
        choosingProfile = false;
        profiles.clear();
        savedFavorites.clear();
        savedProgress.clear();
        savedWatched.clear();
        watchRebind = false;
    }

    void readProfiles() {
        profilesSynced = false;
        profilesBusy = false;
        profilesRevision = 0;
        profiles.clear();
        activeProfile = null;
        savedFavorites.clear();
        savedProgress.clear();
        try {
            JSONArray array = new JSONArray(profilePrefs().getString(profileStorage("roster"), "[]"));
            // At most 5 profiles are read, and rows with an empty id or a blank name are skipped.
            // A malformed row ends the loop but keeps the rows read before it.
            for (int index = 0; index < array.length() && profiles.size() < 5; index++) {
                JSONObject row = array.getJSONObject(index);
                String id = row.getString("id");
                String name = row.getString("name");
                if (!id.isEmpty() && !name.trim().isEmpty()) {
                    profiles.add(new ViewerProfile(id, name, row.optInt("color", 0)));
                }
            }
        } catch (Exception ignored) {
        }
        // An empty or unreadable roster gets one default profile with a random id. It is persisted
        // only if an account is set.
        if (profiles.isEmpty()) {
            profiles.add(new ViewerProfile(UUID.randomUUID().toString(), "Principal", 0));
            saveProfiles();
        }
    }

    JSONArray profileRows(Collection<ViewerProfile> source) {
        JSONArray array = new JSONArray();
        for (ViewerProfile profile : source) {
            try {
                array.put(obj("id", profile.id, "name", profile.name, "color", profile.color));
            } catch (Exception ignored) {
            }
        }
        return array;
    }

    void saveProfiles() {
        // The roster is only persisted while an account is set, because the storage key is derived
        // per account.
        if (profileAccount != null) {
            profilePrefs().edit()
                    .putString(profileStorage("roster"), profileRows(profiles).toString())
                    .apply();
        }
    }

    JSONObject profileRpc(String action, JSONArray rows, long revision, String bearer, String slug) throws Exception {
        String response = authRequest("/rest/v1/rpc/player_sync_profiles", "POST",
                obj("p_tenant", slug, "p_action", action,
                        "p_profiles", rows == null ? JSONObject.NULL : rows,
                        "p_revision", revision), bearer);
        return new JSONObject(response);
    }

    void applyCloudRoster(JSONObject response) throws Exception {
        JSONArray array = response.getJSONArray("profiles");
        ArrayList<ViewerProfile> replacement = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject row = array.getJSONObject(index);
            replacement.add(new ViewerProfile(row.getString("id"), row.getString("name"), row.getInt("color")));
        }
        // An empty roster throws before the local list is touched. Missing fields also throw
        // during parsing, so profiles is only replaced after the whole response parses.
        if (replacement.isEmpty()) {
            throw new IOException("empty profile roster");
        }
        profiles.clear();
        profiles.addAll(replacement);
        profilesRevision = response.getLong("revision");
        profilesSynced = true;
        saveProfiles();

        if (activeProfile != null) {
            boolean exists = false;
            for (ViewerProfile profile : profiles) {
                if (profile.id.equals(activeProfile)) {
                    exists = true;
                }
            }
            if (!exists) {
                // The selected profile is no longer in the cloud roster:
                // drop its cached data on this device.
                saveProfileState();
                activeProfile = null;
                favorites.clear();
                progress.clear();
                savedFavorites.clear();
                savedProgress.clear();
            }
        }
    }

    void cloudProfilesScreen(String message) {
        reset();
        root.setGravity(Gravity.CENTER);
        TextView title = heading("Seus perfis", 25);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView status = text(message, 14, 0xffa99dbc);
        status.setGravity(Gravity.CENTER);
        root.addView(status, margin(-1, -2, 14, 10, 14, 12));
        root.addView(primary("Tentar novamente", () -> syncProfiles(true)),
                margin(-1, dp(52), 20, 8, 20, 0));
        root.addView(button("Sair da conta", () -> logoutManaged("")),
                margin(-1, dp(44), 20, 8, 20, 0));
    }

    void syncProfiles(boolean showErrors) {
        if (profilesBusy || !authorized() || profileAccount == null) {
            return;
        }
        profilesBusy = true;
        final long generation = authGeneration;
        final String bearer = accessToken;
        final String slug = tenant;
        final JSONArray seed = profileRows(profiles);
        if (showErrors && !profilesSynced) {
            choosingProfile = true;
            cloudProfilesScreen("Sincronizando seus perfis com a conta…");
        }
        authIo.execute(() -> {
            try {
                // If the cloud has no profiles, it is initialized from the local roster captured
                // before the request.
                JSONObject response = profileRpc("read", null, 0, bearer, slug);
                if (response.getJSONArray("profiles").length() == 0) {
                    response = profileRpc("initialize", seed, 0, bearer, slug);
                }
                JSONObject applied = response;
                handler.post(() -> {
                    // Results that arrive after a logout or re-login (generation changed) or after
                    // the activity ends are discarded.
                    if (dead || generation != authGeneration) {
                        return;
                    }
                    profilesBusy = false;
                    try {
                        applyCloudRoster(applied);
                        if (showErrors && choosingProfile) {
                            if (restoreFromSystem) { restoreCatalogView(); return; }
                        } else if (activeProfile != null || catalogGate || catalogLoading || watching || details) {
                            return;
                        }
                        showProfiles();
                    } catch (Exception ignored) {
                        if (showErrors) cloudProfilesScreen("Não foi possível sincronizar os perfis. Tente novamente.");
                    }
                });
            } catch (Exception ignored) {
                handler.post(() -> {
                    if (dead || generation != authGeneration) {
                        return;
                    }
                    profilesBusy = false;
                    if (showErrors && choosingProfile) {
                        if (profilesSynced) {
                            showProfiles();
                        } else {
                            cloudProfilesScreen("Não foi possível sincronizar os perfis. Confira a internet.");
                        }
                    }
                });
            }
        });
    }

    void commitProfiles(ArrayList<ViewerProfile> next, Runnable onSaved) {
        if (profilesBusy || !profilesSynced || !authorized()) {
            Toast.makeText(this, "Aguarde a sincronização dos perfis.", Toast.LENGTH_SHORT).show();
            return;
        }
        profilesBusy = true;
        final long generation = authGeneration;
        final long revision = profilesRevision;
        final String bearer = accessToken;
        final String slug = tenant;
        final JSONArray rows = profileRows(next);
        authIo.execute(() -> {
            try {
                // The revision read at send time lets the server detect edits from another device.
                JSONObject response = profileRpc("save", rows, revision, bearer, slug);
                handler.post(() -> {
                    if (dead || generation != authGeneration) {
                        return;
                    }
                    profilesBusy = false;
                    try {
                        applyCloudRoster(response);
                        // On conflict the cloud roster is still applied, and onSaved does not run.
                        if (response.optBoolean("conflict")) {
                            Toast.makeText(this,
                                    "Perfis alterados em outro aparelho. Tente novamente.",
                                    Toast.LENGTH_LONG).show();
                            showProfiles();
                        } else {
                            onSaved.run();
                        }
                    } catch (Exception ignored) {
                        Toast.makeText(this, "Não foi possível salvar o perfil.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ignored) {
                handler.post(() -> {
                    if (dead || generation != authGeneration) {
                        return;
                    }
                    profilesBusy = false;
                    Toast.makeText(this, "Não foi possível salvar na nuvem. Tente novamente.",
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    String profileName() {
        for (ViewerProfile profile : profiles) if (profile.id.equals(activeProfile)) return profile.name;
        return "Conta";
    }

    /**
     * Fields are joined with U+001F. The id is "s:" plus seriesId, else "m:" plus movieId, else
     * the last URL path segment before any query string, if it is 1 to 20 digits with an optional
     * alphanumeric extension of up to 8 characters. Example: ".../7/123.mp4?t=1" gives "123.mp4",
     * and a key like "series␟G␟T␟1␟2␟123.mp4". Otherwise the id part is empty. Non-episodes carry
     * season and episode -1.
     */
    String profileItemKey(Item x) { String id = (x.seriesId != null) ? ("s:" + x.seriesId) : ((x.movieId != null) ? ("m:" + x.movieId) : ""); if (id.isEmpty() && x.url != null) { int q = x.url.indexOf('?'); int e = (q >= 0) ? q : x.url.length(); int sl = x.url.lastIndexOf('/', e - 1); String t = x.url.substring(sl + 1, e); if (t.matches("[0-9]{1,20}(\\.[a-zA-Z0-9]{1,8})?")) id = t; } return x.kind + "\u001f" + x.group + "\u001f" + x.title + "\u001f" + x.season + "\u001f" + x.episode + "\u001f" + id; }

    // ---- sync (sync-watch) ----
    // Toda mutação entra numa fila durável (uma entrada por campo/chave) e é enviada em
    // segundo plano.

    void scheduleWatchSync() { if (dead) return; handler.removeCallbacks(watchSyncTask); handler.postDelayed(watchSyncTask, 1200); }
    String watchQueueKey() { return profileStorage(activeProfile + ":watch_queue_v1"); }
    /**
     * Unparsable stored JSON yields an empty queue, which the next write then overwrites.
     */
    JSONObject watchQueue() { try { return new JSONObject(profilePrefs().getString(watchQueueKey(), "{}")); } catch (Exception e) { return new JSONObject(); } }
    String watchOpKey(String field, String key) { return field + "|" + key; }
    /**
     * Keys must be 1 to 500 chars and at most 2000 UTF-8 bytes, and must not contain "://". This
     * means a full stream URL is never used as a key. Invalid keys are silently dropped
     * everywhere.
     */
    boolean watchKeyValid(String k) { return k != null && k.length() > 0 && k.length() <= 500 && k.getBytes(StandardCharsets.UTF_8).length <= 2000 && !k.contains("://"); }

    /**
     * There is one row per field|key. A later call replaces the earlier row unless ifAbsent is
     * set.
     */
    void putWatchOp(JSONObject q, String field, String key, long value, long time, boolean ifAbsent) {
        if (!watchKeyValid(key)) return;
        String id = watchOpKey(field, key);
        if (ifAbsent && q.has(id)) return;
        try { JSONObject row = obj("key", key, "field", field, "value", value, "time", time); String parent = episodeParents.get(key); if ("progress".equals(field) && EpisodeHistory.parent(parent)) { row.put("series_id", parent); } q.put(id, row); } catch (Exception ignored) {}
    }

    // Enfileira uma mutação e agenda a sincronização.
    void queueWatch(String field, String key, long value) {
        // Mutations made before both an account and a profile are selected are dropped, not
        // queued.
        if (profileAccount == null || activeProfile == null || !watchKeyValid(key)) return;
        JSONObject q = watchQueue();
        JSONObject old = q.optJSONObject(watchOpKey(field, key));
        long now = System.currentTimeMillis();
        // time sempre crescente por chave: uma segunda mutação no mesmo milissegundo não empata com a anterior.
        if (old != null) now = Math.max(now, old.optLong("time", 0) + 1);
        putWatchOp(q, field, key, value, now, false);
        profilePrefs().edit().putString(watchQueueKey(), q.toString()).apply();
        scheduleWatchSync();
    }

    void loadWatchLocal() {
        episodeParents.clear();
        // Only entries whose key parses as an episode and whose id passes EpisodeHistory.parent
        // are loaded.
        try { JSONObject ids = new JSONObject(profilePrefs().getString(profileStorage(activeProfile + ":episode_parents_v1"), "{}")); Iterator<String> ks = ids.keys(); while (ks.hasNext()) { String key = ks.next(); String id = ids.optString(key); if (EpisodeHistory.parse(key) != null && EpisodeHistory.parent(id)) episodeParents.put(key, id); } } catch (Exception ignored) {}
        savedWatched.clear(); watchRebind = false;
        try { JSONArray a = new JSONArray(profilePrefs().getString(profileStorage(activeProfile + ":watched_v1"), "[]")); for (int i = 0; i < a.length(); i++) savedWatched.add(a.getString(i)); } catch (Exception ignored) {}
    }

    void rememberEpisodeParent(Item item) {
        if (item == null || item.parentSeries == null || !EpisodeHistory.parent(item.parentSeries.seriesId)) return;
        String key = profileItemKey(item);
        if (EpisodeHistory.parse(key) != null) episodeParents.put(key, item.parentSeries.seriesId);
    }

    void restoreCloudEpisodes() {
        if (xc == null || activeProfile == null || savedProgress.isEmpty() || episodeParents.isEmpty()) return;
        HashSet<String> present = new HashSet<>(); for (Item item : progress.keySet()) present.add(profileItemKey(item));
        // Only series with saved progress for an episode not already present are looked up in the
        // catalog.
        HashMap<String, Item> parents = new HashMap<>(); HashSet<String> wanted = new HashSet<>(); for (String key : savedProgress.keySet()) { String id = episodeParents.get(key); if (EpisodeHistory.parent(id) && !present.contains(key)) wanted.add(id); }
        if (wanted.isEmpty()) return;
        for (Item item : catalog) if (item.seriesId != null && wanted.contains(item.seriesId) && isSeriesParent(item)) parents.put(item.seriesId, item);
        // A rebuilt episode is kept only if its key reproduces the saved key exactly, its parent's
        // group matches, and the saved position is positive. Watched entries (-1) are not rebuilt.
        for (Map.Entry<String, Long> e : savedProgress.entrySet()) { String key = e.getKey(); if (present.contains(key)) continue; EpisodeHistory ep = EpisodeHistory.parse(key); Item parent = parents.get(episodeParents.get(key)); if (ep == null || parent == null || !Objects.equals(parent.group, ep.group) || e.getValue() <= 0) continue; try { Item item = new Item(ep.title, ep.group, stream(xc, "series", ep.id, ep.ext), "series"); item.parentSeries = parent; item.season = ep.season; item.episode = ep.episode; if (key.equals(profileItemKey(item))) { progress.put(item, e.getValue()); present.add(key); } } catch (Exception ignored) {} }
    }

    // Associa a série a um episódio com progresso salvo que ainda não a tinha e enfileira essa associação.
    void backfillEpisodeParent(Item item) { if (item == null || item.parentSeries == null || !EpisodeHistory.parent(item.parentSeries.seriesId)) return; String key = profileItemKey(item); Long pos = savedProgress.get(key); if (pos == null || episodeParents.containsKey(key) || EpisodeHistory.parse(key) == null) return; rememberEpisodeParent(item); JSONObject q = watchQueue(); String op = watchOpKey("progress", key); if (!q.has(op)) putWatchOp(q, "progress", key, pos, 0, true); JSONObject row = q.optJSONObject(op); if (row != null) try { row.put("series_id", episodeParents.get(key)); } catch (Exception ignored) {} profilePrefs().edit().putString(watchQueueKey(), q.toString()).apply(); saveProfileState(); }

    // Lê a série associada a uma linha de progresso.
    void readEpisodeParent(JSONObject row, Map<String, String> dest) { if (row != null && "progress".equals(row.optString("field"))) { String key = row.optString("key"), id = row.optString("series_id", ""); if (EpisodeHistory.parse(key) != null && EpisodeHistory.parent(id)) dest.put(key, id); } }

    // Reassocia favoritos/progresso ao catálogo carregado.
    void rebindWatch() {
        // Skipped while watching; the flag stays set so a later call performs the rebind.
        if (!watchRebind || watching || activeProfile == null) return;
        watchRebind = false;
        // Favorites and progress are cleared and rebuilt because they are keyed by object
        // identity, and catalog Items may have been replaced.
        favorites.clear(); progress.clear();
        restoreProfileItems(catalog);
        if (detailRows != null) restoreProfileItems(detailRows);
        restoreCloudEpisodes();
    }

    // Aplica UMA entrada da nuvem sobre os conjuntos informados.
    void readWatchRow(JSONObject r, Set<String> fav, LinkedHashMap<String, Long> hist, Set<String> done) {
        if (r == null) return; String key = r.optString("key"), field = r.optString("field"); if (!watchKeyValid(key)) return;
        long val = r.optLong("value", Long.MIN_VALUE);
        // Favorite value 1 adds and 0 removes. A missing value reads as Long.MIN_VALUE, and it and
        // any other value are ignored.
        if ("favorite".equals(field)) { if (val == 1) fav.add(key); else if (val == 0) fav.remove(key); return; }
        if (!"progress".equals(field)) return;
        // Progress values: positive stores a position, -1 marks watched and clears the position,
        // and 0 clears both.
        if (val > 0) { hist.remove(key); hist.put(key, val); done.remove(key); }
        else if (val == -1) { hist.remove(key); done.add(key); }
        else if (val == 0) { hist.remove(key); done.remove(key); }
    }

    // Envia em lote a fila de mutações pendentes do perfil ativo.
    void syncWatch() {
        if (offlineScreenOpen || dead || watchSyncBusy || !authorized() || !profilesSynced || choosingProfile || catalogGate || profileAccount == null || activeProfile == null || tenant == null || accessToken == null) return;
        // Profile, account, tenant, token and generation are captured here, and the response is
        // applied only if they still match on the main thread.
        final String activeAtStart = activeProfile, accountAtStart = profileAccount, tenantAtStart = tenant, bearer = accessToken; final long g = authGeneration;
        JSONObject q = watchQueue();
        String seedKey = profileStorage(activeAtStart + ":watch_seed_v1");
        // Seed rows use time 0 and ifAbsent, so any mutation already queued for the same field and
        // key wins. A key in both savedProgress and savedWatched produces one progress row with
        // its position; the -1 row is skipped because the op id is already taken.
        if (!profilePrefs().getBoolean(seedKey, false)) {
            // Na primeira sincronização do perfil, a cache existente entra na fila.
            for (String key : savedFavorites) putWatchOp(q, "favorite", key, 1, 0, true);
            for (Map.Entry<String, Long> p : savedProgress.entrySet()) putWatchOp(q, "progress", p.getKey(), p.getValue(), 0, true);
            for (String key : savedWatched) putWatchOp(q, "progress", key, -1, 0, true);
            profilePrefs().edit().putString(watchQueueKey(), q.toString()).putBoolean(seedKey, true).apply();
        }
        JSONArray batch = new JSONArray(); Iterator<String> keys = q.keys();
        // At most 200 rows go per request; the rest stay queued and the rescheduling below sends
        // them later. series_id is attached at send time, so parents learned after the mutation
        // was queued still go out.
        while (keys.hasNext() && batch.length() < 200) { JSONObject row = q.optJSONObject(keys.next()); if (row != null) { String parent = episodeParents.get(row.optString("key")); try { if ("progress".equals(row.optString("field")) && EpisodeHistory.parent(parent)) row.put("series_id", parent); } catch (Exception ignored) {} batch.put(row); } }
        watchSyncBusy = true;
        watchIo.execute(() -> {
            try {
                authRequest("/rest/v1/rpc/player_sync_watch", "POST", obj("p_tenant", tenantAtStart, "p_profile", activeAtStart, "p_entries", batch), bearer);
                handler.post(() -> {
                    if (g != authGeneration || dead || !authorized() || !accountAtStart.equals(profileAccount) || !activeAtStart.equals(activeProfile)) return;
                    JSONObject queue = watchQueue();
                    // A queued entry is removed only if its time still equals the time that was
                    // sent. A mutation queued while the request was in flight carries a larger
                    // time from queueWatch, so it stays queued for the next round.
                    for (int i = 0; i < batch.length(); i++) { JSONObject row = batch.optJSONObject(i); String id = watchOpKey(row.optString("field"), row.optString("key")); JSONObject current = queue.optJSONObject(id); if (current != null && row.optLong("time") == current.optLong("time", 0)) queue.remove(id); }
                    // commit writes synchronously, so the trimmed queue is stored before
                    // watchSyncBusy is cleared and another sync can start.
                    profilePrefs().edit().putString(watchQueueKey(), queue.toString()).commit();
                    watchSyncBusy = false; if (queue.length() > 0) scheduleWatchSync();
                });
            } catch (Exception ignored) { handler.post(() -> { if (g == authGeneration && !dead && accountAtStart.equals(profileAccount) && activeAtStart.equals(activeProfile)) { watchSyncBusy = false; scheduleWatchSync(); } }); }
        });
    }

}

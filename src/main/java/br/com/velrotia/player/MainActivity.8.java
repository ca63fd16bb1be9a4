package br.com.velrotia.player;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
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

    /**
     * Profile colors are stored as indexes into this palette, not as color values.
     */
    static final int[] PROFILE_COLORS = {-3839945, -11375686, -13334659, -6598533, -8034372, -7702219};

    final Handler handler = new Handler(Looper.getMainLooper());

    final ArrayList<Item> catalog = new ArrayList<>();
    /**
     * Favorites are tracked by object identity, so each loaded Item instance counts separately.
     */
    final java.util.Set<Item> favorites = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    String categoryValue = "";
    LinearLayout root;
    boolean details = false;
    Item detailItem;
    ArrayList<Item> detailRows;
    String profileAccount;

    final Map<Item, Long> progress = new IdentityHashMap<>();
    boolean choosingProfile = false;
    boolean profilesSynced = false;
    final java.util.ArrayList<ViewerProfile> profiles = new java.util.ArrayList<>();
    String activeProfile;
    final java.util.Set<String> savedFavorites = new java.util.HashSet<>();
    /**
     * Insertion order doubles as recency for the 300-entry trim in recordPosition.
     */
    final java.util.LinkedHashMap<String, Long> savedProgress = new java.util.LinkedHashMap<>();
    int section = 0;
    boolean watching = false, dead = false;
    String currentQuery = "";
    /**
     * Read from the network thread and compared on the main thread to discard results from an
     * older session.
     */
    volatile long authGeneration = 0;

    void saveProfileState() {
        // Nothing is stored without both an account and an active profile.
        if (profileAccount == null || activeProfile == null) return;
        org.json.JSONArray fav = new org.json.JSONArray(savedFavorites);
        org.json.JSONObject pro = new org.json.JSONObject();
        for (java.util.Map.Entry<String, Long> e : savedProgress.entrySet())
            try { pro.put(e.getKey(), e.getValue()); } catch (Exception ignored) {}
        profilePrefs().edit().putString(profileStorage(activeProfile + ":favorites"), fav.toString())
                .putString(profileStorage(activeProfile + ":progress"), pro.toString())
                .putString(profileStorage(activeProfile + ":watched_v1"), new org.json.JSONArray(savedWatched).toString())
                .putString(profileStorage(activeProfile + ":episode_parents_v1"), new org.json.JSONObject(episodeParents).toString()).apply();
        // Every save also schedules a remote sync of the watch queue.
        scheduleWatchSync();
    }

    void restoreProfileItems(Collection<Item> items) {
        // With nothing saved there is nothing to restore, so the catalog walk is skipped.
        if (activeProfile == null || (savedFavorites.isEmpty() && savedProgress.isEmpty())) return;
        for (Item item : items) {
            String key = profileItemKey(item);
            if (savedFavorites.contains(key)) favorites.add(item);
            Long saved = savedProgress.get(key);
            if (saved != null) {
                // progress is keyed by identity, so two Item objects for the same episode key
                // could both hold a position. For items with a parent series, the other copies are
                // removed first.
                if (item.parentSeries != null) progress.keySet().removeIf(old -> old != item && key.equals(profileItemKey(old)));
                progress.put(item, saved);
            }
            if (item.episodes != null) {
                // Parent links are set on the episodes before recursing into them. The episode
                // list may include the series item itself, which is not made its own parent.
                for (Item episode : item.episodes) if (episode != item) episode.parentSeries = item;
                restoreProfileItems(item.episodes);
            }
        }
    }

    void selectProfile(ViewerProfile selected) {
        // Until profiles are synced the selection is not applied. A sync is started instead.
        if (!profilesSynced) { syncProfiles(true); return; }
        if (!authorized()) { recoverSession(); return; }
        // Outgoing state must be saved before activeProfile changes, because saveProfileState
        // writes under the current profile's keys.
        releasePlayer(); saveProfileState(); activeProfile = selected.id; mobileDurations.clear();
        favorites.clear(); progress.clear(); savedFavorites.clear(); savedProgress.clear(); loadWatchLocal();
        try {
            org.json.JSONArray fav = new org.json.JSONArray(profilePrefs().getString(profileStorage(activeProfile + ":favorites"), "[]"));
            for (int i = 0; i < fav.length(); i++) savedFavorites.add(fav.getString(i));
            org.json.JSONObject pro = new org.json.JSONObject(profilePrefs().getString(profileStorage(activeProfile + ":progress"), "{}"));
            Iterator<String> keys = pro.keys(); while (keys.hasNext()) {
                // Non-positive or unreadable positions are not restored.
                String key = keys.next(); long pos = pro.optLong(key, 0); if (pos > 0) savedProgress.put(key, pos);
            }
        } catch (Exception ignored) { }
        // Navigation and filters start fresh for the new profile.
        restoreProfileItems(catalog); section = 0; currentQuery = ""; categoryValue = ""; choosingProfile = false; showCatalog();
    }

    android.graphics.drawable.GradientDrawable profileSurface(int top, int bottom, int radius, int stroke) {
        android.graphics.drawable.GradientDrawable surface = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{top, bottom});
        surface.setCornerRadius(dp(radius)); surface.setStroke(dp(1), stroke); return surface;
    }

    android.graphics.drawable.RippleDrawable profileRipple(int top, int bottom, int stroke) {
        return new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(587202559),
                profileSurface(top, bottom, 16, stroke), null);
    }

    LinearLayout profileAction(String label, int ink, boolean primary, Runnable action) {
        LinearLayout content = horizontal(); content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(16), dp(10), dp(16), dp(10));
        content.setBackground(profileRipple(primary ? -13228770 : -15131094, primary ? -14672862 : -15526112, primary ? -7777739 : -13485495));
        ProfileActionIcon icon = new ProfileActionIcon(this, ink, primary ? -37622 : -4142632);
        content.addView(icon, new LinearLayout.LayoutParams(dp(23), dp(23)));
        TextView text = heading(label, 14); text.setPadding(dp(12), 0, dp(8), 0);
        content.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView arrow = text("\u203a", 23, primary ? -37622 : -5657156); arrow.setPadding(0, 0, 0, 0);
        content.addView(arrow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.setContentDescription(label); content.setFocusable(true); content.setOnClickListener(v -> action.run());
        return content;
    }

    void showProfiles() {
        if (!authorized()) { recoverSession(); return; }
        // choosingProfile is set before syncing so the sync result knows to come back here.
        if (!profilesSynced) { choosingProfile = true; syncProfiles(true); return; }
        // State is saved and the player released before the views are torn down.
        releasePlayer(); saveProfileState(); choosingProfile = true; watching = details = false; detailItem = null;
        detailRows = null;
        reset(); root.setPadding(0,0,0,0);
        root.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{-14410974, -15658215, -16119026, -16250613}));
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout scene = vertical(); scene.setBackgroundColor(Color.TRANSPARENT); scene.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); scene.setPadding(dp(16), dp(22), dp(16), dp(24));
        // Guards against a reported width of 0, which the layout math below would receive.
        int availableDp = Math.max(1, getResources().getConfiguration().screenWidthDp);
        int canvasDp = ProfileLayout.contentWidth(availableDp);
        int columns = ProfileLayout.columns(canvasDp);
        int tileDp = ProfileLayout.tileWidth(canvasDp, columns);
        int avatarDp = ProfileLayout.avatarSize(tileDp);
        LinearLayout screen = vertical(); screen.setBackgroundColor(Color.TRANSPARENT);
        screen.setGravity(Gravity.CENTER_HORIZONTAL); scene.addView(screen, new LinearLayout.LayoutParams(dp(canvasDp), LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView logo = brandLogo(12); logo.setElevation(dp(3));
        screen.addView(logo, new LinearLayout.LayoutParams(dp(110), dp(61)));
        TextView eyebrow = text("LIVE TEAM  /  PLAYER", 10, -37622); eyebrow.setLetterSpacing(.18f); eyebrow.setGravity(Gravity.CENTER);
        screen.addView(eyebrow, margin(-1, -2, 0, 10, 0, 0));
        TextView titleView = heading("Quem está assistindo?", 27); titleView.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD)); titleView.setGravity(Gravity.CENTER);
        screen.addView(titleView, margin(-1, -2, 0, 14, 0, 0));
        TextView subtitle = text("Escolha um perfil para continuar.", 14, -5657156); subtitle.setGravity(Gravity.CENTER);
        screen.addView(subtitle, margin(-1, -2, 0, 2, 0, 22));
        LinearLayout profileHeader = horizontal(); profileHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView section = text("SEUS PERFIS", 10, -4932148); section.setLetterSpacing(.13f); section.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        profileHeader.addView(section, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView count = text(profiles.size() + " de 5", 11, -5657156);
        profileHeader.addView(count); screen.addView(profileHeader, margin(-1, -2, 4, 0, 4, 8));
        // Profiles are laid out in rows of `columns` tiles; the last row may be shorter.
        for (int i = 0; i < profiles.size(); i += columns) {
            LinearLayout row = horizontal(); row.setBackgroundColor(Color.TRANSPARENT); row.setGravity(Gravity.CENTER);
            for (int j = i; j < Math.min(i + columns, profiles.size()); j++) {
                ViewerProfile profile = profiles.get(j); boolean current = profile.id.equals(activeProfile);
                LinearLayout tile = vertical(); tile.setGravity(Gravity.CENTER_HORIZONTAL); tile.setPadding(dp(5), dp(10), dp(5), dp(8)); tile.setElevation(dp(2));
                tile.setBackground(profileRipple(current ? -13359070 : -14670027, -15460061, current ? -4230332 : -13287600));
                FrameLayout profileAvatar = new FrameLayout(this);
                // floorMod maps any stored color, including negative values, onto the palette. For
                // example, -1 gives index 5.
                int color = PROFILE_COLORS[Math.floorMod(profile.color, PROFILE_COLORS.length)];
                android.graphics.drawable.GradientDrawable avatar = new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{color, -14932683});
                avatar.setCornerRadius(dp(17)); avatar.setStroke(dp(1), 1174405119); profileAvatar.setBackground(avatar); profileAvatar.setClipToOutline(true);
                profileAvatar.addView(new ProfileFace(this, color), new FrameLayout.LayoutParams(-1, -1));
                tile.addView(profileAvatar, new LinearLayout.LayoutParams(dp(avatarDp), dp(avatarDp)));
                TextView nameText = heading(profile.name, 14); nameText.setGravity(Gravity.CENTER); nameText.setMaxLines(2); nameText.setEllipsize(android.text.TextUtils.TruncateAt.END); nameText.setMinHeight(dp(37));
                tile.addView(nameText, margin(-1, -2, 0, 5, 0, 0));
                TextView badge = text(current ? "Último perfil" : " ", 10, current ? -37622 : -7891800); badge.setPadding(0, 0, 0, 0); badge.setGravity(Gravity.CENTER);
                tile.addView(badge, new LinearLayout.LayoutParams(-1, -2)); tile.setContentDescription("Selecionar perfil " + profile.name + (current ? ", último perfil utilizado" : "")); tile.setFocusable(true);
                tile.setOnClickListener(v -> selectProfile(profile));
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(dp(tileDp), LinearLayout.LayoutParams.WRAP_CONTENT); tileParams.setMargins(dp(4), 0, dp(4), dp(10));
                row.addView(tile, tileParams);
            }
            screen.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        // At most five profiles. The add action is hidden at the limit.
        if (profiles.size() < 5) screen.addView(profileAction("Adicionar perfil", 0, true, () -> editProfile(null)), margin(-1, -2, 4, 4, 4, 0));
        LinearLayout meter = horizontal(); meter.setGravity(Gravity.CENTER_VERTICAL); meter.setPadding(dp(4), dp(3), dp(4), dp(3));
        LinearLayout bars = horizontal();
        // One bar per possible profile slot, filled for each slot in use.
        for (int value = 0; value < 5; value++) {
            View bar = new View(this); bar.setBackground(round(value < profiles.size() ? -37622 : -13551287, 3));
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, dp(4), 1); barParams.setMargins(0, 0, dp(4), 0);
            bars.addView(bar, barParams);
        }
        meter.addView(bars, new LinearLayout.LayoutParams(0, -2, 1)); TextView usage = text("At\u00e9 5 perfis \u2022 " + profiles.size() + " em uso", 11, -5657156); meter.addView(usage);
        screen.addView(meter, margin(-1, -2, 4, 10, 4, 16));
        screen.addView(profileAction("Gerenciar perfis", 1, false, () -> {
            ArrayList<String> managedNames = new ArrayList<>(); for (ViewerProfile profile : profiles) managedNames.add(profile.name);
            premiumPicker("Gerenciar perfis", "Escolha o perfil que deseja editar", managedNames, null, -1, index -> { if (index >= 0 && index < profiles.size()) editProfile(profiles.get(index)); });
        }), margin(-1, -2, 4, 0, 4, 0));
        screen.addView(profileAction("Sair da conta", 2, false, () -> logoutManaged("")), margin(-1, -2, 4, 10, 4, 0));
        scroll.addView(scene, new android.widget.FrameLayout.LayoutParams(-1, -2)); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    void editProfile(ViewerProfile existing) {
        LinearLayout form = vertical(); form.setPadding(dp(20), dp(10), dp(20), dp(6));
        EditText name = field("Nome do perfil", android.text.InputType.TYPE_CLASS_TEXT);
        name.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(24) });
        if (existing != null) name.setText(existing.name);
        form.addView(name, new LinearLayout.LayoutParams(-1,dp(53))); form.addView(text("Cor do avatar",14,-5657156));
        LinearLayout colors = horizontal();
        // A new profile defaults to the next palette entry by count, wrapping after six.
        final int[] selected = {existing == null ? profiles.size() % PROFILE_COLORS.length : Math.floorMod(existing.color, PROFILE_COLORS.length)};
        for (int i = 0; i < PROFILE_COLORS.length; i++) { final int index = i;
                TextView color = text(i == selected[0] ? "✓" : "",18,-526342); color.setGravity(Gravity.CENTER); color.setBackground(round(PROFILE_COLORS[i],14));
                LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(0,dp(43),1); colorParams.setMargins(dp(3),0,dp(3),0); colors.addView(color, colorParams);
                color.setOnClickListener(v -> { selected[0] = index; for (int j=0;j<colors.getChildCount();j++) ((TextView)colors.getChildAt(j)).setText(j==index?"✓":""); }); }
        form.addView(colors); AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(existing == null ? "Novo perfil" : "Editar perfil").setView(form).setNegativeButton("Cancelar", null)
                .setPositiveButton("Salvar", null);
        // Deletion is offered only when another profile would remain.
        if (existing != null && profiles.size() > 1) builder.setNeutralButton("Excluir", (d, w) -> new AlertDialog.Builder(this)
                .setTitle("Excluir " + existing.name + "?").setMessage("Este perfil será removido de todos os dispositivos da conta.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Excluir", (dd, ww) -> { java.util.ArrayList<ViewerProfile> next = new java.util.ArrayList<>(profiles); next.removeIf(p -> p.id.equals(existing.id)); commitProfiles(next, () -> { profilePrefs().edit().remove(profileStorage(existing.id + ":favorites")).remove(profileStorage(existing.id + ":progress")).apply(); showProfiles(); }); }).show());
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String nextName = name.getText().toString().trim();
            if (nextName.isEmpty()) { name.setError("Informe um nome"); return; }
            // Names must be unique ignoring case. The edited profile is not compared with itself.
            for (ViewerProfile p : profiles) if ((existing == null || !p.id.equals(existing.id)) && p.name.equalsIgnoreCase(nextName)) { name.setError("Nome já utilizado"); return; }
            java.util.ArrayList<ViewerProfile> updated = new java.util.ArrayList<>();
            // The edited profile is replaced by a new instance with the same id, so the list keeps
            // its order.
            for (ViewerProfile p : profiles) updated.add(existing != null && p.id.equals(existing.id) ? new ViewerProfile(p.id, nextName, selected[0]) : p);
            // The five-profile limit is checked again at save time. At the limit, the click does
            // nothing.
            if (existing == null) { if (updated.size() >= 5) return; updated.add(new ViewerProfile(UUID.randomUUID().toString(), nextName, selected[0])); }
            commitProfiles(updated, () -> { dialog.dismiss(); showProfiles(); });
        }));
        dialog.show();
    }

    private void syncWatchRequest(String tenant, String profile, JSONArray changes, String token, long gen, String pendingSession) {
        try { JSONArray rows = new JSONObject(authRequest("/rest/v1/rpc/player_sync_watch", "POST",
                obj("p_tenant", tenant, "p_profile", profile, "p_changes", changes), token)).getJSONArray("rows");
            handler.post(() -> {
                watchSyncBusy = false;
                // Runs on the main thread after the network call. The busy flag is cleared first,
                // so it is cleared even when the result is dropped. Results are discarded if the
                // generation, account or active profile changed while the request was in flight,
                // or if the offline or profile screen is up.
                if (offlineScreenOpen || dead || gen != authGeneration || !Objects.equals(profile, activeProfile)
                        || !Objects.equals(pendingSession, profileAccount) || choosingProfile) return;
                JSONObject remaining = watchQueue();
                // Drop a queued change only if its time and value still equal what was sent. A
                // newer local edit to the same key stays queued for the next sync.
                for (int i = 0; i < changes.length(); i++) { JSONObject change = changes.optJSONObject(i); if (change == null) continue;
                    String key = watchOpKey(change.optString("field"), change.optString("key")); JSONObject current = remaining.optJSONObject(key);
                    if (current != null && current.optLong("time") == change.optLong("time") && current.optLong("value") == change.optLong("value")) remaining.remove(key); }
                profilePrefs().edit().putString(watchQueueKey(), remaining.toString()).apply();
                Set<String> nextFavorites = new HashSet<>(); Set<String> nextWatched = new HashSet<>(); LinkedHashMap<String, Long> nextProgress = new LinkedHashMap<>();
                Map<String, String> nextParents = new HashMap<>(episodeParents);
                // Server rows are read from last to first. The still-pending local changes are
                // read after them.
                for (int i = rows.length() - 1; i >= 0; i--) { JSONObject row = rows.optJSONObject(i); readWatchRow(row, nextFavorites, nextProgress, nextWatched); readEpisodeParent(row, nextParents); }
                Iterator<String> keys = remaining.keys();
                while (keys.hasNext()) { JSONObject row = remaining.optJSONObject(keys.next()); readWatchRow(row, nextFavorites, nextProgress, nextWatched); readEpisodeParent(row, nextParents); }
                // Parent links are kept only for keys that still have progress.
                nextParents.keySet().retainAll(nextProgress.keySet());
                // State, storage and views are touched only when the merged result differs from
                // what is held now.
                boolean changed = !nextFavorites.equals(savedFavorites) || !nextProgress.equals(savedProgress)
                        || !nextWatched.equals(savedWatched) || !nextParents.equals(episodeParents);
                if (changed) {
                    episodeParents.clear(); episodeParents.putAll(nextParents);
                    savedFavorites.clear(); savedFavorites.addAll(nextFavorites);
                    savedProgress.clear(); savedProgress.putAll(nextProgress);
                    savedWatched.clear(); savedWatched.addAll(nextWatched); watchRebind = true;
                    saveProfileState();
                    // The screen is not rebuilt while playing or on a details page. watchRebind
                    // stays set for the next rebind.
                    if (!watching && !details) { rebindWatch(); if (section == 0 || section == 4) refresh(); }
                }
                // Changes made during the request, or left unconfirmed, trigger another sync.
                if (remaining.length() > 0) scheduleWatchSync();
            });
        } catch (Exception ignored) { handler.post(() -> watchSyncBusy = false);
        }
    }
    final Map<String, String> episodeParents = new HashMap<>();
    final Set<String> savedWatched = new HashSet<>(); boolean watchSyncBusy = false, watchRebind = false;
    boolean offlineScreenOpen = false;

    // Positions in the first 5 s are not kept; the last 8 s mark the item as watched.
    void recordPosition(Item item, long position, long duration) {
        if (activeProfile == null || item.kind.equals("live") || duration <= 0) return;
        String key = profileItemKey(item); mobileDurations.put(key, duration);
        while (mobileDurations.size() > 300) mobileDurations.remove(mobileDurations.keySet().iterator().next());
        String previousParent = episodeParents.get(key); rememberEpisodeParent(item);
        // Resume points are kept strictly between 5 s and 8 s before the end. For a 60 000 ms
        // item, that is 5 001 to 51 999 ms.
        if (position > 5_000 && position < duration - 8_000) {
            Long previous = savedProgress.get(key); progress.put(item, position);
            // Remove before put so the key moves to the end of insertion order. The 300-entry trim
            // below then drops the least recently updated key first.
            savedProgress.remove(key); savedProgress.put(key, position);
            // Queue a change when the position moved, the parent series changed, or the key was
            // marked watched. The watched check removes the key as a side effect, but the
            // short-circuit skips it when an earlier test is true, so the next line removes it
            // again.
            if (!Objects.equals(previous, position) || !Objects.equals(previousParent, episodeParents.get(key)) || savedWatched.remove(key)) queueWatch("progress", key, position);
            savedWatched.remove(key);
            while (savedProgress.size() > 300) savedProgress.remove(savedProgress.keySet().iterator().next());
        } else if (position >= Math.max(5_000, duration - 8_000)) {
            progress.remove(item); savedProgress.remove(key);
            // -1 is queued as the watched marker, and only the first time the key enters
            // savedWatched.
            if (savedWatched.add(key)) queueWatch("progress", key, -1);
        }
    }

    /**
     * Capped at 300 keys, evicting the earliest inserted. Updating an existing key does not move
     * it.
     */
    final java.util.LinkedHashMap<String, Long> mobileDurations = new java.util.LinkedHashMap<>();

    static class Item {
        String title, group, url, kind;
        String art, backdrop, browseSearch, duration, year, rating, plot;
        String externalSeriesArt;
        String seriesId;
        ArrayList<String> seriesAlternates;
        Item parentSeries;
        String metadataSeriesId;
        ArrayList<Item> episodes;
        String genre, movieId;
        /**
         * -1 is the default for season and episode.
         */
        int season=-1, episode=-1;
        String sharedSeriesArt; int categoryRank = Integer.MAX_VALUE; boolean externalCoverLoading = false;
        boolean sharedSeriesChecked = false;
        int coverState = 0;
        boolean coverDetailTried = false;
        boolean metadataLoaded = false; boolean metadataLoading = false;
        Item(String t,String g,String u,String k) {
            title=t; group=g; url=u; kind=k; } }

}
